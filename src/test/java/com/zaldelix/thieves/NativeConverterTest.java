/*
 * Checks that the converter reads a millisecond instant in the default time zone and locale. With
 * Tokyo and the German locale set, it expects day 7 and the short time 08:30.
 */
package com.zaldelix.thieves;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeConverterTest {

	@Test
	public void dayOfWeekAndShortTimeInTheDefaultZoneAndLocale() {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			// Tokyo is nine hours ahead of UTC all year. Day 7 matches Calendar.SATURDAY.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			Locale.setDefault(Locale.GERMANY);
			// Friday 2021-02-26 23:30 UTC is Saturday 08:30 in Tokyo.
			assertEquals(7, NativeConverter.weekNumber(1614382200000L));
			assertEquals("08:30", NativeConverter.localTime(1614382200000L));
		} finally {
			// Restores the zone and locale so later tests in the same JVM get the real defaults
			// back.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}
}
