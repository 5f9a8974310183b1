/*
 * Checks the bridge from engine requests to Android. It covers popups whose answers and text edits
 * reach the engine, links sent to an installed app or the web, and launching apps. It also covers
 * sharing, the vibrator, orientation, the video activity and exit. Each test builds a set-up
 * activity, waits until the start's calls have reached the engine, then makes a new EngineLog, so
 * only calls caused by the test are read. The helpers idle the main looper before reading the
 * latest dialog, and they read started activities from the shadow.
 */
package com.zf;

import static android.content.DialogInterface.*;
import static android.content.Intent.*;
import static android.text.InputType.*;
import static com.zf.ZActivities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.zaldelix.thieves.*;
import com.zaldelix.thieves.google.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ZActivitiesTest {
	ThievesActivity a;
	ZActivities z;
	EngineLog engine;
	ShadowPackageManager pm;

	@Before
	public void start() {
		a = Robolectric.buildActivity(ThievesActivity.class).setup().get();
		z = new ZActivities(a);
		EngineLog.sync(a.gameView); // the start's Branch params reach the engine first
		// Made after the sync, so the start's own calls stay out of this log.
		engine = new EngineLog();
		pm = shadowOf(a.getPackageManager());
	}

	AlertDialog shown() {
		// Idling first lets a dialog whose showing was posted actually exist before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(int button) {
		shown().getButton(button).performClick();
	}

	void back() {
		shown().onBackPressed();
	}

	void okCancel() {
		z.showOKCancelPopup("Quit?", "Sure?", "Yes", "No");
	}

	EditText textPopup(int input) {
		z.showTextInputPopup("Name", "hint", "Who?", input, "OK", "Cancel");
		return (EditText) shadowOf(shown()).getView();
	}

	/** An app's activity for the action (and launcher), and for links of the scheme if given. */
	ComponentName handles(String pkg, String action, String scheme) throws Exception {
		// Registers a made-up activity of the given package, with a filter for the action in the
		// default and launcher categories.
		ComponentName c = new ComponentName(pkg, pkg + ".A");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		f.addCategory(CATEGORY_DEFAULT);
		f.addCategory(CATEGORY_LAUNCHER);
		if (scheme != null)
			f.addDataScheme(scheme);
		pm.addIntentFilterForActivity(c, f);
		return c;
	}

	Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	String shared() {
		// share starts a chooser, and the share intent itself travels as the chooser's
		// EXTRA_INTENT.
		Intent i = started().getParcelableExtra(EXTRA_INTENT);
		return i.getType() + " " + i.getStringExtra(EXTRA_SUBJECT) + " " + i.getStringExtra(EXTRA_TEXT) + " "
				+ i.getParcelableExtra(EXTRA_STREAM);
	}

	String opened(String url) {
		// A false return gives "none", so no started intent is read.
		return z.openUrl(url) ? started().getDataString() : "none";
	}

	@Test
	public void popupAnswerReachesTheEngine() {
		okCancel();
		click(BUTTON_POSITIVE);
		engine.await("ZActivities.systemOKCancelPopupFinished(true)");
	}

	@Test
	public void everyButtonAndBackGiveTheirAnswer() {
		// Per the expected line, the plain popup's button gives OKCancelPopupFinished(true) and
		// its back gives false, the same as OK-cancel's negative button and back. The text popup's
		// cancel button and its back give two different calls.
		z.showPopup("Hi", "Hello");
		click(BUTTON_NEUTRAL);
		z.showPopup("Hi", "Hello");
		back();
		okCancel();
		click(BUTTON_NEGATIVE);
		okCancel();
		back();
		textPopup(POPUP_NORMAL);
		click(BUTTON_NEGATIVE);
		textPopup(POPUP_NORMAL);
		back();
		textPopup(POPUP_UNCANCELABLE);
		back();
		// Back on the uncancelable popup sends nothing and leaves it showing.
		assertTrue(shown().isShowing());
		EditText text = textPopup(POPUP_NORMAL);
		text.append("a");
		text.append("b");
		// Deleting range 1 to 2 of "ab" removes the b. As the expected calls show, each edit
		// reaches the engine as old text, inserted text, start and removed length, here ("ab", "",
		// 1, 1).
		text.getText().delete(1, 2);
		click(BUTTON_POSITIVE);
		engine.await("ZActivities.systemTextPopupFinished(");
		assertEquals("OKCancelPopupFinished(true) OKCancelPopupFinished(false) OKCancelPopupFinished(false) "
				+ "OKCancelPopupFinished(false) TextPopupCancelled() PopupCanceled() nativeShouldChangeText(, a, 0, 0) "
				+ "nativeShouldChangeText(a, b, 1, 0) nativeShouldChangeText(ab, , 1, 1) TextPopupFinished(a)",
				String.join(" ", engine.lines()).replace("ZActivities.system", "").replace("ZActivities.", ""));
	}

	@Test
	public void inputTypesAndHideAllPopups() {
		// Phone input uses the phone class without suggestions. Email input uses the email
		// variation of the text class, also without suggestions.
		assertEquals(TYPE_CLASS_PHONE | TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				textPopup(POPUP_PHONE_INPUT).getInputType());
		AlertDialog phone = shown();
		assertEquals(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				textPopup(POPUP_EMAIL_INPUT).getInputType());
		z.showPopup("Hi", "Hello");
		AlertDialog popup = shown();
		// hideAllPopups closes all three dialogs, including the two that are no longer the latest.
		z.hideAllPopups();
		assertFalse(phone.isShowing() || shown().isShowing() || popup.isShowing());
	}

	@Test
	public void linksOpenTheAppOrTheWebByWhatIsInstalled() throws Exception {
		handles("browser", ACTION_VIEW, "https");
		// With only a browser installed, the Facebook link opens as given.
		assertEquals("https://www.facebook.com/thieves", opened("https://www.facebook.com/thieves"));
		handles("com.facebook.katana", ACTION_VIEW, "fb");
		pm.getInternalMutablePackageInfo("com.facebook.katana").versionCode = 3002849;
		assertEquals("fb://page/thieves", opened("http://facebook.com/thieves"));
		pm.getInternalMutablePackageInfo("com.facebook.katana").versionCode = 3002850;
		assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/thieves", opened("facebook.com/thieves"));

		assertEquals("https://www.twitter.com/thieves", opened("https://twitter.com/thieves"));
		pm.addPackage("com.twitter.android");
		assertEquals("https://www.twitter.com/thieves", opened("https://twitter.com/thieves"));
		handles("com.twitter.android", ACTION_VIEW, "twitter");
		assertEquals("twitter://user?screen_name=thieves", opened("https://twitter.com/thieves"));
		// No installed activity handles mailto, so openUrl returns false.
		assertEquals("none", opened("mailto:nobody"));

		handles("game", "game.OPEN", null);
		// The host becomes the action and the query pairs become string extras. x, which has no
		// value, and y=1=2, which has two equals signs, add nothing, leaving 2 extras.
		assertTrue(z.openUrl("intent://game.OPEN?level=3&mode=hard&x&y=1=2"));
		Intent i = started();
		assertEquals("game.OPEN 2 3 hard", i.getAction() + " " + i.getExtras().size() + " "
				+ i.getStringExtra("level") + " " + i.getStringExtra("mode"));
	}

	@Test
	public void systemCalls() throws Exception {
		// launchApp returns false until the package has a main, launcher activity, and it then
		// starts that activity.
		assertFalse(z.launchApp("other"));
		ComponentName main = handles("other", ACTION_MAIN, null);
		assertTrue(z.launchApp("other"));
		assertEquals(main, started().getComponent());

		z.share("Share", "Subject", "Text", null);
		assertEquals("text/plain Subject Text null", shared());
		// Given an image name, the share is typed image/jpeg and carries a file URI for it as its
		// stream. The null subject stays null.
		z.share("Share", null, "Text", "shot.jpg");
		assertEquals("image/jpeg null Text file:///shot.jpg", shared());

		ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
		z.enableVibrator();
		assertTrue(vibrator.isVibrating());
		z.disableVibrator();
		assertFalse(vibrator.isVibrating());

		z.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

		z.start(VIDEO_ACTIVITY);
		Intent video = started();
		assertEquals(ZVideoActivity.class.getName(), video.getComponent().getClassName());
		ZVideoActivity player = Robolectric.buildActivity(ZVideoActivity.class, video).setup().get();
		ShadowVideoView view = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
		// The player plays the app's raw video resource as soon as it is set up.
		assertEquals("android.resource://com.zaldelix.thieves.google/" + R.raw.video + " " + ShadowVideoView.START,
				view.getVideoURIString() + " " + view.getCurrentVideoState());
		assertFalse(player.isFinishing());
		// Completion of the video finishes the player activity.
		view.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		z.exit();
		assertTrue(a.isFinishing());
	}
}
