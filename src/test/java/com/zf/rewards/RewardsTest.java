/*
 * Checks that a Rewards built on the running ThievesActivity and its view writes each reported
 * event to the REWARDS log tag, and that it never allows an interstitial.
 */
package com.zf.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.zaldelix.thieves.ThievesActivity;
import com.zaldelix.thieves.ThievesView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	@Test
	public void eventsAreLoggedAndNoInterstitialShows() {
		// Rewards.app must already be the test application before any Rewards is built; assertSame
		// checks that it is the same object, not an equal one.
		assertSame(RuntimeEnvironment.getApplication(), Rewards.app);
		ThievesActivity activity = Robolectric.buildActivity(ThievesActivity.class).create().start().resume().get();
		Rewards rewards = new Rewards(activity, activity.gameView);
		((ThievesView) activity.gameView).addCallback(rewards);
		rewards.event("heist_done", true);
		rewards.eventWithValue("coins", 40, false);
		rewards.showInterstitial();
		assertFalse(rewards.canShowInterstitial());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("REWARDS");
		// Log entries come in call order, and a valued event gets VALUE and its number appended,
		// so coins with 40 becomes EVENT coins VALUE 40.
		assertEquals("EVENT heist_done", logs.get(0).msg);
		assertEquals("EVENT coins VALUE 40", logs.get(1).msg);
	}
}
