/*
 * Turns epoch milliseconds into the default zone's day of the week, 1 for Sunday to 7 for Saturday
 * (not a week number, despite the name), or into a short time string in the default locale.
 */
package com.zaldelix.thieves;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class NativeConverter {
	public static int weekNumber(long dt) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(dt);
		return date.get(Calendar.DAY_OF_WEEK);
	}

	public static String localTime(long dt) {
		Date date = new Date(dt);
		DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
		return sdf.format(date);
	}

}
