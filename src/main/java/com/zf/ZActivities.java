/*
 * Gives native game code Android UI and system services on behalf of a ZActivity: alert, OK/cancel
 * and text-input dialogs, full-screen setup, sharing, URL and app launching, mail, vibration and
 * orientation. Dialogs are built on the UI thread through runOnUiThread, and each button or cancel
 * result is queued back with gameView.queueEvent to one of the native callbacks at the end. Shown
 * dialogs are tracked in a shared set, so hideAllPopups can dismiss them. While a text popup is
 * open, each edit is checked against native code, and the UI thread waits until that queued check
 * answers.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zf.utils.DebugLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZActivities {
	public final static String ASSERTION_TEXT = "ASSERTION_TEXT";
	protected ZActivity activity;
	/**
	 * Result of the latest nativeShouldChangeText call. It is written inside the queued event and
	 * read by shouldChangeText after mCondition opens.
	 */
	private boolean textAccepted = false;
	/**
	 * Created by the first showTextInputPopup and reused afterwards; shouldChangeText needs it to
	 * be non-null.
	 */
	private ConditionVariable mCondition = null;
	private final String OPENURL_TAG = "OPENURL";
	/**
	 * Group 1 captures the page name or ID after any #!/, pages/ and folder segments. For example,
	 * facebook.com/pages/Foo/123 gives 123, and facebook.com/somepage gives somepage.
	 */
	private final Pattern facebookPattern = Pattern
			.compile("(?:https?://)?(?:www\\.)?facebook\\.com/(?:(?:\\w)*#!/)?(?:pages/)?(?:[\\w\\-]*/)*([\\w\\-\\.]*)");
	/**
	 * Matches youtu.be/ID or youtube.com/watch?...v=ID; openUrl uses a match only to skip the
	 * Facebook and Twitter handling.
	 */
	private final Pattern youtubePattern = Pattern
			.compile("(?:https?://)?(?:youtu\\.be/|(?:www\\.)?youtube\\.com/watch(?:\\.php)?\\?.*v=)([a-zA-Z0-9\\-_]+)");
	private final Pattern twitterPattern = Pattern
			.compile("(?:https?://)?(?:www\\.)?twitter\\.com/(?:@|#!/)?([\\w\\-_]*)(?:/)?([\\w\\-_]*)?");
	/**
	 * openUrl reads URLs with this prefix as an action name followed by &-separated key=value
	 * extras.
	 */
	private final String intentPrefix = "intent://";
	/**
	 * setFacebookUrl appends the page name to one of the three Facebook prefixes, chosen by the
	 * installed app's version.
	 */
	private static final String FB_WEB_URL = "https://www.facebook.com/";
	private static final String FB_MOBILE_OLD_URL = "fb://page/";
	private static final String FB_MOBILE_NEW_URL = "fb://facewebmodal/f?href=https://www.facebook.com/";
	private static final String TWITTER_WEB_URL = "https://www.twitter.com/";
	private static final String TWITTER_MOBILE_URL = "twitter://user?screen_name=";

    /**
     * Values for the popupType argument of showTextInputPopup.
     */
    public static final int POPUP_NORMAL = 0;
    public static final int POPUP_UNCANCELABLE = 1;
	public static final int POPUP_PHONE_INPUT = 2;
	public static final int POPUP_EMAIL_INPUT = 3;

	public static final Class<?> VIDEO_ACTIVITY = ZVideoActivity.class;

    private final static String TAG = ZActivities.class.getSimpleName();
	/**
	 * Dialogs currently on screen: showListener adds them, dismissListener removes them and
	 * hideAllPopups empties the set. The concurrent backing map means copying the set never throws
	 * ConcurrentModificationException, even if a listener changes it at the same time.
	 */
	private Set<AlertDialog> dialogs = Collections.newSetFromMap(new ConcurrentHashMap<AlertDialog, Boolean>());

	/**
	 * Attached to each dialog built by the three popup methods, so a closed dialog leaves the set;
	 * on KitKat and later it also calls activity.restoreFullScreen.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface di) {
			dialogs.remove(di);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				activity.restoreFullScreen();
			}
		}
	};
	/**
	 * Registers a dialog only once it actually appears, so a dialog that is created but never
	 * shown is not tracked.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface di) {
			dialogs.add((AlertDialog) di);
		}
	};

	/**
	 * The activity must be a ZActivity or the cast throws ClassCastException; gameView and
	 * restoreFullScreen are read from it.
	 */
	public ZActivities(Activity activity) {
		this.activity = (ZActivity) activity;
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	public static Runnable makeFullScreen(final Activity activity) {
		Runnable fullScreenRunnable = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int val = activity.getWindow().getDecorView()
					.getSystemUiVisibility();
			val |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				val |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				val |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				val |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				val |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				val |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				val |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}

			// Captured as final, so the runnable always reapplies the flags computed now, not the
			// visibility at the time it runs.
			final int flags = val;
			fullScreenRunnable =  new Runnable() {
				@Override
				public void run() {
					activity.getWindow().getDecorView().setSystemUiVisibility(flags);
				}
			};

			// Applied once immediately; callers keep the returned runnable to reapply it later.
			fullScreenRunnable.run();
		} else {
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
		// Reapplies the flags whenever the system reports the plain visible state (value 0).
		// Between Honeycomb and Jelly Bean the captured runnable is null, so the listener does
		// nothing there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final Runnable capturedRunnable = fullScreenRunnable;
			activity.getWindow()
					.getDecorView()
					.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(
										int visibility) {
									if (visibility == View.SYSTEM_UI_FLAG_VISIBLE
											&& capturedRunnable != null) {
										capturedRunnable.run();
									}
								}
							});

		}
		return fullScreenRunnable;
	}

	/**
	 * Starts activityClass on the UI thread. A failure, such as ActivityNotFoundException, is only
	 * printed, and the caller gets no result.
	 */
	public void start(final Class<?> activityClass) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivity(new Intent(activity, activityClass));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static SharedPreferences getSharedPreferences(final Activity activity,
			final String name, final int option) {
		return activity.getSharedPreferences(name, option);
	}

	public SharedPreferences getSharedPreferences(String name, int option) {
		return getSharedPreferences(activity, name, option);
	}

	@SuppressLint("NewApi")
	public static Builder newAlertDialogBuilder(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(context);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new AlertDialog.Builder(context,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		}else {
			return new AlertDialog.Builder(context,
					AlertDialog.THEME_HOLO_DARK);
		}
	}

	/**
	 * Shows a one-button alert on the UI thread. Pressing OK reports true and cancelling reports
	 * false, both through systemOKCancelPopupFinished on the queued-event path, so native code
	 * gets one answer per dialog.
	 */
	public void showPopup(final String title, final String message){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Builder builder = newAlertDialogBuilder(activity);

					builder.setTitle(title);
					builder.setMessage(message);
					builder.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.gameView.queueEvent(new Runnable() {
										@Override
										public void run() {
											systemOKCancelPopupFinished(true);
										}
									});
								}
							});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							activity.gameView.queueEvent(new Runnable() {
								@Override
								public void run() {
									systemOKCancelPopupFinished(false);
								}
							});

						}
					});
					AlertDialog dlg = builder.create();
					// Both listeners go on every dialog, so hideAllPopups can reach it while it is
					// open and the set drops it once it closes.
					dlg.setOnShowListener(showListener);
					dlg.setOnDismissListener(dismissListener);

					dlg.show();
				}

			});

		}

	/**
	 * Reports the same way as showPopup but with two buttons: the positive button sends true,
	 * while the negative button and cancelling both send false, so native code cannot tell those
	 * two apart.
	 */
	public void showOKCancelPopup(final String title, final String message,
			final String okButtonTitle, final String cancelButtonTitle) {

		Runnable showDialog = new Runnable() {
			@Override
			public void run() {
				Builder builder = newAlertDialogBuilder(activity);

				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(okButtonTitle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.gameView.queueEvent(new Runnable() {
									@Override
									public void run() {
										systemOKCancelPopupFinished(true);
									}
								});

							}
						});
				builder.setNegativeButton(cancelButtonTitle,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.gameView.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemOKCancelPopupFinished(false);
							}
						});
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							activity.gameView.queueEvent(new Runnable() {
								@Override
								public void run() {
									systemOKCancelPopupFinished(false);
								}
							});
						}
					});
				AlertDialog dlg = builder.create();
				dlg.setOnShowListener(showListener);
				dlg.setOnDismissListener(dismissListener);

				dlg.show();
			}

		};

		activity.runOnUiThread(showDialog);

	}
	
	/**
	 * Shows a dialog with a single-line text field. popupType picks the keyboard (phone, email or
	 * plain text), and POPUP_UNCANCELABLE also stops back-button cancelling. OK sends the typed
	 * text to systemTextPopupFinished; the optional cancel button calls systemTextPopupCancelled,
	 * while cancelling calls the separate systemPopupCanceled.
	 */
	public void showTextInputPopup(final String title, final String hint,
			final String message, final int popupType, final String okButtonTitle, final String cancelButtonTitle) {

		Runnable showDialog = new Runnable() {
			@Override
			public void run() {
				Builder builder = newAlertDialogBuilder(activity);
				builder.setTitle(title);
				// A null or empty message leaves the dialog without a message area.
				if (message != null && !message.isEmpty())
					builder.setMessage(message);
				
				final EditText text = new EditText(activity);
				if(hint != null)
					text.setHint(hint);
				switch (popupType) {
				case POPUP_PHONE_INPUT:
					text.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					break;
				case POPUP_EMAIL_INPUT:
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					break;
				// POPUP_NORMAL, POPUP_UNCANCELABLE and any unknown value get plain text without
				// suggestions.
				default:
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					break;
				}

				// Keeps editing inside the dialog rather than in a full-screen extracted editor.
				text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				text.setMaxLines(1);
				builder.setView(text);

				
			    if (popupType == POPUP_UNCANCELABLE) {
			    	builder.setCancelable(false);
			    }
				
			    // Must exist before the filter below can call shouldChangeText.
			    if (mCondition == null)
			    	mCondition = new ConditionVariable();

				// Each edit asks native code first. Returning null keeps the proposed change,
				// while returning the replaced slice of the old text leaves the field unchanged.
				// For example, typing "a" at the end of "ab" gives source "a", dest "ab", dstart 2
				// and dend 2, so shouldChangeText gets ("ab", "a", 2, 0), and a refusal returns
				// the empty slice.
				text.setFilters(new InputFilter[] {new InputFilter() {
				   @Override
				   public CharSequence filter(CharSequence source,
				     int start, int end, Spanned dest, int dstart, int dend) {
					   String char_ = source.subSequence(start, end).toString();
					   if (shouldChangeText(dest.toString(), char_, dstart, (dend - dstart))) {
						   return null;
					   }
					   return dest.subSequence(dstart, dend);
			   	}
				}});

				
				// A null okButtonTitle falls back to "Ok". The text is read at click time and
				// handed to the queued call as a String.
				builder.setPositiveButton(okButtonTitle != null ? okButtonTitle : "Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String input = text.getText().toString();
								DebugLog.info(TAG, input);
								activity.gameView.queueEvent(new Runnable() {
									@Override
									public void run() {
										systemTextPopupFinished(input);
									}
								});

							}
						});

				// With a null title no negative button is added, and the dialog closes only
				// through OK, cancelling (when allowed) or hideAllPopups.
				if (cancelButtonTitle != null) {
					builder.setNegativeButton(cancelButtonTitle,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.gameView.queueEvent(new Runnable() {
										@Override
										public void run() {
											systemTextPopupCancelled();
										}
									});

								}
							});
				}

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DebugLog.info(TAG, "OnCancel");
						activity.gameView.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemPopupCanceled();
							}
						});

					}
				});


				AlertDialog dlg = builder.create();
				dlg.setOnShowListener(showListener);
				dlg.setOnDismissListener(dismissListener);
				dlg.show();

				// Posted to the field, so the keyboard is requested only after the dialog's views
				// are attached; SHOW_IMPLICIT marks it as an implicit request.
				text.post(new Runnable() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
					}

				});
			}
		};

		activity.runOnUiThread(showDialog);

	}

	/**
	 * Copies and clears the set before dismissing, so the loop runs over a fixed copy and the
	 * dismiss listener's removals hit an already empty set.
	 */
	public void hideAllPopups() {
		Set<AlertDialog> aDialogs = new HashSet<AlertDialog>();
		aDialogs.addAll(dialogs);
		dialogs.clear();

		for (AlertDialog dlg : aDialogs) {
			dlg.dismiss();
		}
	}

	public void exit() {
    	activity.finish();
    }

	/**
	 * Uses a plain builder with no tracking listeners, so hideAllPopups never closes this dialog
	 * and native code gets no result from it.
	 */
	public void showAssert(final String text) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setCancelable(true)
			    .setTitle("Assertion Failed!")
			    .setMessage(text)
				.setPositiveButton("Ok", null)
				.create().show();
			}
		});
		
	}

	public void share(String title, String subject, String text, String file) {

			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			share.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			share.setType("text/plain");
			if (subject != null) {
				share.putExtra(Intent.EXTRA_SUBJECT, subject);
			}

			if (text != null) {
				share.putExtra(Intent.EXTRA_TEXT, text);
			}

			if (file != null) {
				Uri uri = Uri.parse("file:///" + file );
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.setType("image/jpeg");
			}

			activity.startActivity(Intent.createChooser(share, title));
	}

	/**
	 * Returns true if any running process has exactly this name; any exception, such as a null
	 * process list, gives false.
	 */
	public boolean isRunning(String processName) {
		boolean isRunning = false;
		try {
			ActivityManager am = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
			Iterator<RunningAppProcessInfo> i = l.iterator();
			while (i.hasNext()) {
				RunningAppProcessInfo info = i.next();
				if (info.processName.equals(processName)) {
					isRunning = true;
					break;
				}
			}
		} catch (Exception e) {

		}
		return isRunning;
	}

	/**
	 * True when at least one activity can handle the intent as a default-category match; openUrl
	 * checks this before starting anything.
	 */
	public boolean isCallable(Intent intent) {
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Returns the installed versionCode, or -1 when the package is not installed; setFacebookUrl
	 * branches on this value.
	 */
	public int getPackageVersion(String packageName) {
		int packageVersion = -1;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
			packageVersion = info.versionCode;
		} catch (NameNotFoundException e) {
		}
		return packageVersion;
	}

	private void setFacebookUrl(String url, Intent intent) {
		String fbUrl = ZActivities.FB_MOBILE_OLD_URL + url;
		String webUrl = ZActivities.FB_WEB_URL + url;

		int version = getPackageVersion("com.facebook.katana");
		if (version < 0) {
			fbUrl = webUrl;
			DebugLog.debug(TAG, "FB App not found");
		} else if (version >= 3002850) {
			fbUrl = ZActivities.FB_MOBILE_NEW_URL + url;
			DebugLog.debug(TAG, "Found new version of FB App");
		} else {
			DebugLog.debug(TAG, "Found old version of FB App");
		}

		if (intent != null) {
			intent.setData(Uri.parse(fbUrl));
			if (!isCallable(intent)) {
				intent.setData(Uri.parse(webUrl));
			}
		}
	}

	private void setTwitterUrl(String url, Intent intent) {
		PackageManager pm = activity.getPackageManager();
		String appUrl = ZActivities.TWITTER_WEB_URL + url;

		try {
			pm.getPackageInfo("com.twitter.android", 0);
			appUrl = ZActivities.TWITTER_MOBILE_URL + url;
			DebugLog.debug(TAG, "Found Twitter App");
		} catch (NameNotFoundException e) {
			DebugLog.debug(TAG, "Twitter App not found");
		}

		if (intent != null) {
			intent.setData(Uri.parse(appUrl));
			if (!isCallable(intent)) {
				intent.setData(Uri.parse(ZActivities.TWITTER_WEB_URL + url));
			}
		}
	}

	public boolean openUrl(String url) {
		boolean callable = true;

		try {
			Matcher facebookMatcher = facebookPattern.matcher(url);
			Matcher youtubeMatcher = youtubePattern.matcher(url);
			Matcher twitterMatcher = twitterPattern.matcher(url);

			Intent intent = null;

			DebugLog.debug(TAG, "Trying to open URL: " + url);

			// An empty group, as for a bare facebook.com/, still goes to setFacebookUrl as an
			// empty page name.
			if (facebookMatcher.find()) {
				String path = facebookMatcher.group(1);
				intent = new Intent(Intent.ACTION_VIEW);
				setFacebookUrl(path, intent);
			} else if (youtubeMatcher.find()) {
				// YouTube links fall through to the default VIEW intent below
			} else if (twitterMatcher.find()) {
				String path = twitterMatcher.group(1);
				intent = new Intent(Intent.ACTION_VIEW);
				setTwitterUrl(path, intent);
			} else if (url.startsWith(intentPrefix)) {
				intent = new Intent();
				int questionMark = url.indexOf('?');
				// A link with no '?' has an action and no extras.
				if (questionMark < 0)
					questionMark = url.length();
				intent.setAction(url.substring(intentPrefix.length(), questionMark));
				// Math.min keeps the start index at the string's end when there is no '?', which
				// gives one empty piece that the pair check skips. A piece such as a=1=2 splits
				// into three parts and is skipped too.
				String[] extras = url.substring(Math.min(questionMark + 1, url.length())).split("&");
				for (String extra : extras) {
					String[] pair = extra.split("=");
					if (pair.length == 2)
						intent.putExtra(pair[0], pair[1]);
				}
			}

			if (intent == null)
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			if (isCallable(intent))
				activity.startActivity(intent);
			else {
				DebugLog.info(OPENURL_TAG, "Url " + url + " is not callable");
				callable = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.info(OPENURL_TAG, "Exception: " + url);
			callable = false;
		}

		return callable;
	}
	
	/**
	 * Returns true as soon as a launch intent exists. The start happens later on the UI thread,
	 * and an ActivityNotFoundException there is only printed, not reported to the caller.
	 */
	public boolean launchApp(String packageName){
		final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if(launchIntent == null)	
			return false;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivity(launchIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		return true;
	}

	/**
	 * Uri.fromParts builds the mailto URI from the address. The chooser has no title, and failures
	 * are only logged.
	 */
	public void openMailComposer(String email, String subject) {
		try {

			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			activity.startActivity(Intent.createChooser(intent, null));

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.info(OPENURL_TAG, "openMailComposer failure: " + email + ", " + subject);
		}
	}
	
	/**
	 * Vibrates for Integer.MAX_VALUE milliseconds, about 24.8 days, so in practice it runs until
	 * disableVibrator cancels it.
	 */
	public void enableVibrator() {
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(Integer.MAX_VALUE);
	}
	
	public void disableVibrator(){
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.cancel();
	}
	
	/**
	 * Asks native code, through a queued event, whether an edit is allowed, and blocks the calling
	 * thread until the answer arrives. It needs mCondition, which only showTextInputPopup creates.
	 * text is the current field text, char_ the inserted text, dest the start offset and len the
	 * length being replaced.
	 */
	public boolean shouldChangeText(final String text, final String char_, final int dest, final int len) {
		// Closed before queuing, so block() waits for this call's answer instead of passing
		// straight through on an earlier open().
		textAccepted = false;
		mCondition.close();
		activity.gameView.queueEvent(new Runnable() {
			@Override
			public void run() {
				textAccepted = nativeShouldChangeText(text, char_, dest, len);
				mCondition.open();
			}
		});
		mCondition.block();
		return textAccepted;
	}
	
	public void setOrientation(int orientation) {
		activity.setRequestedOrientation(orientation);
	}

    // native methods
    native void systemOKCancelPopupFinished(boolean isOK);
	/**
	 * Implemented in native code; every call from this class to these methods goes through
	 * gameView.queueEvent.
	 */
	native void systemTextPopupFinished(String text);
	native void systemTextPopupCancelled();
	native void systemPopupCanceled();
	native boolean nativeShouldChangeText(String text, String char_, int dest, int len);
	
}
