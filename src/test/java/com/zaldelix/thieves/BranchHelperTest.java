/*
 * Checks the game's Branch link handling. Launching with a view intent for the example link
 * delivers the link's query parameters to the engine as JSON, after the engine hears that Branch
 * was created. A start without a link delivers an empty object. The first test also makes its own
 * BranchHelper and checks that its user id, a completed action and a purchase are recorded on the
 * Branch instance.
 */
package com.zaldelix.thieves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.branch.referral.Branch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BranchHelperTest {

	@Test
	public void linkParamsReachTheEngineThenUserAndPurchaseAreTracked() {
		EngineLog engine = new EngineLog();
		ThievesActivity activity = Robolectric.buildActivity(ThievesActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(StartExample.LINK))).create().start().resume().get();
		// await also idles the main looper, so posted link handling runs while the test waits.
		String params = engine.await("BranchHelper.onBranchParams(");
		assertEquals("BranchHelper.onBranchParams({\"campaign\":\"spring\",\"level\":\"3\"})", params);
		List<String> lines = engine.lines();
		assertTrue(lines.indexOf("BranchHelper.onBranchCreated()") < lines.indexOf(params));

		BranchHelper helper = new BranchHelper(activity);
		helper.setUserId("u7");
		helper.trackPurchase(0.99f);
		Branch branch = Branch.f();
		assertEquals("u7", branch.identity);
		assertEquals("UserIdObtained", branch.completedActions.get(branch.completedActions.size() - 1));
		// The expected value is the float widened to double, 0.9900000095367432, not the double
		// 0.99, which matches the float revenue passed in.
		assertEquals(Double.valueOf(0.99f), branch.revenues.get(branch.revenues.size() - 1));
	}

	@Test
	public void aStartWithoutALinkGivesNoParams() {
		EngineLog engine = new EngineLog();
		// Only create and start are run here, and the empty params still reach the engine.
		Robolectric.buildActivity(ThievesActivity.class).create().start();
		assertEquals("BranchHelper.onBranchParams({})", engine.await("BranchHelper.onBranchParams("));
	}
}
