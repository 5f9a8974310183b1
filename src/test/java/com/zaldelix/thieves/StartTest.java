/*
 * Runs the full start through StartExample.play and reads the engine log written since the test
 * began. It checks that the activity builds the game's own view and renderer and registers a
 * time-tick receiver. It also checks that the link's campaign and level reach the engine, and that
 * surface, draw, touch and pause calls reach the native side in order.
 */
package com.zaldelix.thieves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theGameStartsDrawsAndTakesTouches() throws Exception {
		EngineLog engine = new EngineLog();
		ActivityController<ThievesActivity> controller = StartExample.play();
		ThievesActivity activity = controller.get();

		assertTrue(activity.gameView instanceof ThievesView);
		assertTrue(activity.gameView.renderer instanceof GameRenderer);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent("android.intent.action.TIME_TICK")));
		engine.await("ThievesView.nativeIronSourceOfferwallCreated(object)");
		engine.await("BranchHelper.onBranchCreated()");
		String params = engine.await("BranchHelper.onBranchParams(");
		// Each key is checked with contains, so the order of keys in the JSON does not matter.
		assertTrue(params, params.contains("\"campaign\":\"spring\"") && params.contains("\"level\":\"3\""));

		List<String> gl = engine.calls("ZRenderer.native");
		int created = gl.indexOf("ZRenderer.nativeSurfaceCreated()");
		// The surface change must follow the surface creation directly, with the 1280 by 720 size
		// that play passes.
		assertEquals("ZRenderer.nativeSurfaceChanged(1280, 720)", gl.get(created + 1));
		assertEquals(1, engine.calls("ZRenderer.nativeViewCreated(object, object)").size());
		// One native draw for each of the five frames play draws, including the frames that carry
		// touches.
		assertEquals(5, engine.calls("ZRenderer.nativeDrawFrame(").size());
		List<String> touches = engine.calls("ZRenderer.nativePassTouch(");
		assertEquals(3, touches.size());
		// The three touches end in 0, 1 and 2, in the order play dispatches down, move and up.
		assertTrue(touches.get(0).endsWith(", 0, 0)"));
		assertTrue(touches.get(1).endsWith(", 0, 1)"));
		assertTrue(touches.get(2).endsWith(", 0, 2)"));
		// The last native call is the pause that play's controller.pause triggers.
		assertEquals("ZRenderer.nativeOnPause()", gl.get(gl.size() - 1));
	}
}
