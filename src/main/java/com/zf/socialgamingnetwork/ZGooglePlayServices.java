/*
 * Connects a native game engine to Google Play Games sign-in, achievements and leaderboards. Calls
 * from the engine check the volatile signedIn flag, turn the last dotted segment of an ID into an
 * Android string resource that holds the Play Games ID, and post the Games API call to the UI
 * thread. Completion callbacks reload the achievement list, and each change goes back to native
 * code as an event queued on the GLSurfaceView render thread. GoogleClientProvider drives sign-in
 * and reports through onSignInSucceeded and onSignInFailed, while the working flag blocks repeated
 * sign-in presses until one of those arrives. The local achievements list is read and written from
 * more than one thread and is only touched under achievementsLock.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;
import com.zaldelix.thieves.config.AppConfig;
import com.zf.ActivityResultListener;
import com.zf.LifecycleListener;
import com.zf.utils.DebugLog;
import com.zf3.core.GameContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ZGooglePlayServices implements LifecycleListener, ActivityResultListener, GoogleClientProvider.SignInListener, SocialGamingService {
	/**
	 * Request code for the achievements and leaderboards screens; onActivityResult pairs it with
	 * result code 10001 to reset the client and report a sign-out.
	 */
	private final int RC_REQUEST = 5001;
	
	public static String TAG="ZGooglePlayServices";
	
	private Activity mainActivity=null;
	private GLSurfaceView view=null;
	
	private GoogleClientProvider mHelper;
	/**
	 * The flags are volatile so that a write made on one thread, such as a callback, is seen by
	 * code running on another.
	 */
	private volatile boolean signedIn=false;
	private volatile boolean working=false;
	/**
	 * Set by onStop while a sign-in is pending and cleared by zOnResume; it lets onActivityResult
	 * swallow one RESULT_CANCELED from the resolution screen instead of handing it to the helper.
	 */
	private volatile boolean skipCancelResolution = false;
	
	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}
	
	/**
	 * Local mirror of the Play Games achievement list: loadAchievements rebuilds it,
	 * updateAchievement patches one entry, and sign-out empties it.
	 */
	private final ArrayList<ZAchievement> achievements = new ArrayList<ZAchievement>();
	private final Lock achievementsLock = new ReentrantLock();
	// Filled on the render thread and read in load callbacks on the UI thread.
	private final Map<String, String> nameToId = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Maps a Play Games ID back to its resource name, so loaded achievements can get a caption;
	 * only IDs already looked up through getStringResourceByName have an entry, and the rest get
	 * an empty name.
	 */
	private final Map<String, String> idToName = Collections.synchronizedMap(new HashMap<String, String>());
	
	public ZGooglePlayServices(Activity activity,GLSurfaceView view){
		this(activity,GoogleClientProvider.CLIENT_GAMES,view);
	}
	
	/**
	 * clientsToUse selects which Google API clients the helper builds; debug logging is on for
	 * every build type except "release", and the API client is published in GameContext for other
	 * code to share.
	 */
	public ZGooglePlayServices(Activity activity,int clientsToUse,GLSurfaceView view){
		this.mainActivity=activity;
		this.view=view;
		
		mHelper = new GoogleClientProvider(activity,clientsToUse);
		mHelper.setDebugEnabled(!AppConfig.BUILD_TYPE.equals("release"));
		
		Plus.PlusOptions plusOptions = Plus.PlusOptions.builder().build();
		mHelper.setPlusOptions(plusOptions);
		
		mHelper.addSignInListener(this);
		mHelper.setRequestedFlags(0);
		
		GameContext.getInstance().putService(GoogleApiClient.class, mHelper.getApiClient());
	}
	
	public void onStart(){
		mHelper.start(mainActivity);
	}
	
	public boolean isPlayerLoggedIn() { 
		return signedIn; 
	}

	/**
	 * Posted to the UI thread because starting an activity needs it; any exception while building
	 * the intent signs the player out, and the screen's result returns through onActivityResult
	 * with RC_REQUEST.
	 */
	public void showAchievementsView(){
		if(!signedIn)
			DebugLog.error(TAG, "showAchievements error, not signed in");
		else{
			Runnable runnable = new Runnable(){
				public void run(){
					try{
						mainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_REQUEST);
					}catch(Exception ex){
						signOut();
					}
				}
			};
			mainActivity.runOnUiThread(runnable);
		}
	}
	
	public void showLeaderboardsView(){
		if(!signedIn)
			DebugLog.error(TAG, "showAchievements error, not signed in");
		else{
			Runnable runnable = new Runnable(){
				public void run(){
					try{
						mainActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_REQUEST);
					}catch(Exception ex){
						signOut();
					}
				}
			};
			mainActivity.runOnUiThread(runnable);		
		}
	}
	
	public void resetAchievements() {
	}
	
	/**
	 * The text after the last '.' names a string resource, e.g. "game.first_win" looks up
	 * "first_win"; with no dot, lastIndexOf gives -1 and the whole string is used. value is added
	 * to the current steps, and true only means the call was posted, not that it succeeded.
	 */
	public boolean reportAchievementValue(String achievementID, final int value) {
		boolean result = false;
		if (signedIn) {
			final String achievementName=achievementID.substring(achievementID.lastIndexOf('.')+1);
			final String resourceId = getStringResourceByName(achievementName);
			if (resourceId.length() == 0){
				DebugLog.error(TAG, "Wrong achievement ID, " + achievementName);
			} else {
				Runnable runnable = new Runnable() {
					public void run() {
						DebugLog.info(TAG, "updateAchievement, " + achievementName);
						try {
							// On success loadAchievementsCallback reloads the full list, and that
							// reload pushes every named achievement to native code.
							Games.Achievements.incrementImmediate(getApiClient(), resourceId, value).setResultCallback(loadAchievementsCallback);
						} catch(Exception ex){
							DebugLog.error(TAG, "Failed to increment achievement \"" + achievementName + "\" by " + value);
						}
					}
				};
				mainActivity.runOnUiThread(runnable);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Replaces the first entry with the same name, or appends a new one, then queues the native
	 * notification; that notification runs later on the render thread, after the lock is released.
	 */
	private void updateAchievement(ZAchievement achievement){
		achievementsLock.lock();
		try{
			for(int i = 0; i < achievements.size(); ++i){
				if(achievements.get(i).getName().equals(achievement.getName())){
					achievements.remove(i);
					break;
				}
			}
			achievements.add(achievement);
			invokeUpdateAchievement(achievement);
		}finally{
			achievementsLock.unlock();
		}
	}
	
	public boolean reportAchievementUnlock(String achievementID) {
		boolean result = false;
		if(signedIn) {
			final String achievementName=achievementID.substring(achievementID.lastIndexOf('.')+1);
			final String resourceId = getStringResourceByName(achievementName);
			if(resourceId.length() == 0){
				DebugLog.error(TAG, "Wrong achievement ID, " + achievementName);
			}else{
				Runnable runnable = new Runnable() {
					public void run() {
						DebugLog.info(TAG, "updateAchievement");
						try {
							Games.Achievements.unlockImmediate(getApiClient(), resourceId).setResultCallback(loadAchievementsCallback);
						} catch(Exception ex) {
							signOut();
						}
					}
				};
				mainActivity.runOnUiThread(runnable);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Loads the current achievements first, because the step increment must be worked out from the
	 * server's present progress.
	 */
	public boolean reportAchievementPercent(String achievementID, final double percent) {
		boolean result = false;
		if (signedIn) {
			final String achievementName=achievementID.substring(achievementID.lastIndexOf('.')+1);
			final String resourceId = getStringResourceByName(achievementName);
			if (resourceId.length() == 0){
				DebugLog.error(TAG, "Wrong achievement ID, " + achievementName);
			} else {
				Runnable runnable = new Runnable(){
                    public void run() {
						try {
							ResultCallback callback = new ResultCallback() {

								@Override
								public void onResult(Result result) { handleResult((Achievements.LoadAchievementsResult)result); }

								public void handleResult(Achievements.LoadAchievementsResult result) {
									try {
										Status status = result.getStatus();
										if(status.getStatusCode()==GamesStatusCodes.STATUS_OK) {
											AchievementBuffer buffer = result.getAchievements();
											Iterator<Achievement> it = buffer.iterator();
											while (it.hasNext()) {
												Achievement achievement = it.next();
												if (achievement.getAchievementId().equals(resourceId)) {
													if (achievement.getState() == Achievement.STATE_UNLOCKED) { //it's unlocked, no sync now
														ZAchievement zAchievement = new ZAchievement(achievementName, true, 1.0f);
														updateAchievement(zAchievement);
													} else {
														if (achievement.getType() == Achievement.TYPE_STANDARD) { //standard type
															// A standard achievement can only move from locked
															// to unlocked, so any value above 99.9 percent
															// counts as complete and anything lower changes
															// nothing.
															if (percent > 99.9) {
																Games.Achievements.unlockImmediate(getApiClient(), resourceId).setResultCallback(loadAchievementsCallback);
																DebugLog.info(TAG, "unlocking achievement " + resourceId);
															} else { //it's locked, but it's not time to unlock it
																DebugLog.info(TAG, "standard achievement " + resourceId + " can not be unlocked by " + Double.toString(percent) + " percent");
															}
														} else { //incremental type
															// Example: 3 of 10 steps is 30%, and a request for
															// 55% gives inc = round(25 * 10 / 100) = round(2.5)
															// = 3 steps. A small gap rounds to 0, e.g. 30% to
															// 34% on 10 steps gives round(0.4) = 0, and then no
															// call is sent.
															double currentPercent = 100.0 * achievement.getCurrentSteps() / achievement.getTotalSteps();
															if (currentPercent < percent) {
																long inc = Math.round((percent - currentPercent)*achievement.getTotalSteps()/100);
																if (inc > 0) {
																	DebugLog.info(TAG, "updating achievement " + resourceId + " (" + Double.toString(achievement.getCurrentSteps()) + " steps) by " + Double.toString(inc) + "steps");
																	Games.Achievements.incrementImmediate(getApiClient(), resourceId, (int)inc).setResultCallback(loadAchievementsCallback);
																}
															} else {
																//already at or past the requested percent, only sync the local copy
																ZAchievement zAchievement = new ZAchievement(achievementName, false, achievement.getCurrentSteps());
																updateAchievement(zAchievement);
															}
														}
													}
													break;
												}
											}
											buffer.close();
										}
									}catch(Exception ex) {
										DebugLog.error(TAG, "Failed to reportAchievementPercent");
									}
								}
							};
							// Passing false lets Play Games answer from cached data instead of
							// forcing a fresh load from the server.
							Games.Achievements.load(getApiClient(), false).setResultCallback(callback);
						}catch(Exception ex) {
							DebugLog.error(TAG, "Failed to reportAchievementPercent");
						}
                    }
				};
				mainActivity.runOnUiThread(runnable);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The ID is parsed as in the achievement methods; submitScore has no result callback, so only
	 * an exception thrown on the call itself signs out, and an unknown leaderboard name is only
	 * logged.
	 */
	public void reportScoreForCategory(final int score,String id) {
		if(signedIn) {
			final String leaderboardName=id.substring(id.lastIndexOf('.')+1);
			final String leaderboardKey=getStringResourceByName(leaderboardName);
			if(leaderboardKey.length() == 0){
				DebugLog.error(TAG, "Wrong leaderboard ID, " + id);
			}else{
				Runnable runnable = new Runnable(){
					public void run() {
						try{
							Games.Leaderboards.submitScore(getApiClient(), leaderboardKey, score);
						}catch(Exception ex){
							signOut();
						}
					}
				};
				mainActivity.runOnUiThread(runnable);
			}
		}
	}
	
	/**
	 * Returns -1 when the lock is not taken within 500 ms, when the wait is interrupted, or when
	 * the list is empty, as before the first load or after a sign-out; otherwise it returns the
	 * number of entries that are not unlocked.
	 */
	public int getLockedAchievementsCount() {
		int result = -1;
		try {
			if (achievementsLock.tryLock(500, TimeUnit.MILLISECONDS)) {
				try {
					if(achievements.size() > 0){
						result = 0;
						for(ZAchievement achievement : achievements){
							if(!achievement.isUnlocked())
								++result;
						}
					}
				} finally {
					achievementsLock.unlock();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fixed capability answers given to the engine; no state changes them.
	 */
	public boolean isPercentTypeAvailable() { return false; }

	public boolean isIncremental(){ return true; }

	public boolean isSyncModeAvailable(){ return false; }

	public boolean areAchievementNotificationsDisabled(){ return false;	}
	public void disableAchievementNotifications(){}

	/**
	 * Native methods of the engine, each called here only through view.queueEvent, so they run on
	 * the GL render thread.
	 */
	public native void nativeScorerSignedIn();
	public native void nativeScorerSignedOut();
	public native void nativeUpdateAchievement(ZAchievement achievement);

	/**
	 * Clearing working lets the next press of the sign-in button start a new attempt.
	 */
	public void onSignInFailed() {
		DebugLog.warn(TAG, "onSignInFailed");
		signedIn = false;
		working = false;
		view.queueEvent(new Runnable() {
			public void run() {
				nativeScorerSignedOut();
			}
		});
	}

	/**
	 * Rebuilds the list from a full load, where non-incremental achievements get 0 steps; with
	 * resetUnlocked true, each achievement whose name is known is pushed to native code. Every
	 * caller shown here passes true.
	 */
	private void loadAchievements(final boolean resetUnlocked) {
		ResultCallback callback = new ResultCallback() {

			@Override
			public void onResult(Result result) { handleResult((Achievements.LoadAchievementsResult)result); }

			public void handleResult(Achievements.LoadAchievementsResult result) {
				Status status = result.getStatus();
				// The result is released on both branches; the buffer is closed even if building
				// the list throws.
				if(status.getStatusCode()==GamesStatusCodes.STATUS_OK) {
					AchievementBuffer buffer = result.getAchievements();
					try {
						achievementsLock.lock();
						try {
							achievements.clear();
							int size = buffer.getCount();
							for (int i = 0; i < size; ++i) {
								Achievement achievement = buffer.get(i);
								String id = achievement.getAchievementId();
								String caption = "";
								if (idToName.containsKey(id))
									caption = idToName.get(id);
								int state = achievement.getState();
								int steps = 0;
								if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
									steps = achievement.getCurrentSteps();
								achievements.add(new ZAchievement(caption, state == Achievement.STATE_UNLOCKED, steps));
							}
							if(resetUnlocked) {
								for (ZAchievement zAchievement : achievements) {
									if (zAchievement.getName().length() > 0)
										invokeUpdateAchievement(zAchievement);
								}
							}
						} finally {
							achievementsLock.unlock();
						}
					} finally {
						buffer.close();
					}
					result.release();
				} else {
					Log.i(TAG, "unable to load achievements");
					result.release();
				}
			}
		};

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Games.Achievements.load(getApiClient(), false).setResultCallback(callback);
				} catch(Exception ex) {
					DebugLog.error(TAG, "Failed to loadAchievements");
				}
			}
		};
		mainActivity.runOnUiThread(runnable);
	}

	/**
	 * Shared by the unlock and increment calls: a successful update triggers a full reload instead
	 * of patching one entry, so native code gets the current state of every named achievement.
	 */
	private final ResultCallback<Achievements.UpdateAchievementResult> loadAchievementsCallback = new ResultCallback() {
		@Override
		public void onResult(Result result) { handleResult((Achievements.UpdateAchievementResult)result); }

		public void handleResult(Achievements.UpdateAchievementResult result) {
			if(result.getStatus().getStatusCode()==GamesStatusCodes.STATUS_OK) {
				loadAchievements(true);
			}
		}
	};

	/**
	 * Achievements reload on each success, but native code hears of sign-in only when the state
	 * changes from signed out, so a repeated success does not notify it twice.
	 */
	public void onSignInSucceeded() {
		DebugLog.warn(TAG, "onSignInSucceeded");
		loadAchievements(true);
		working = false;
		if(!signedIn) {
			signedIn = true;	
			view.queueEvent(new Runnable() {
				public void run() {
					DebugLog.info(TAG, "before nativeScorerSignedIn");
					nativeScorerSignedIn();
				}
			});
		}
	}

	private void clearAchievementsData() {
		achievementsLock.lock();
		try {
			achievements.clear();
		} finally {
			achievementsLock.unlock();
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean result = false;
		// Taken only when a sign-in is pending and onStop has run since: the cancel is consumed,
		// the helper's resolving flag is cleared, and true reports it as handled.
		if (skipCancelResolution && working && requestCode == GoogleClientProvider.RC_RESOLVE && resultCode == Activity.RESULT_CANCELED) {
			DebugLog.info(TAG, "skipCancelResolution");
			skipCancelResolution = false;
			mHelper.resolving = false;
			result = true;
		} else if (requestCode == RC_REQUEST && resultCode == 10001) {
			mHelper.resetClient();
			signedIn = false;
			clearAchievementsData();
			view.queueEvent(new Runnable() {
				public void run() {
					nativeScorerSignedOut();
				}
			});			
		} else {
			// Every other result, including sign-in resolution results, goes to the helper, and
			// false is returned.
			mHelper.handleActivityResult(requestCode, resultCode, intent);
		}
		return result;
	}

	public void zOnDestroy() { }
	/**
	 * If a sign-in is still pending when the activity stops, the cancelled resolution that may
	 * follow is skipped once.
	 */
	public void onStop(){
		mHelper.stop();
		if(working)
			skipCancelResolution = true;
	}
	
	public void zOnResume(){
		skipCancelResolution = false;
	}
	
	public void zOnPause(){ }
	
	/**
	 * Returns "" when no string resource has that name, and callers test the length for that. Each
	 * successful lookup fills both maps, so loadAchievements can only name achievements that were
	 * reported at least once since the object was created.
	 */
	private String getStringResourceByName(String name) {
		String packageName = mainActivity.getPackageName();
		int resId = mainActivity.getResources().getIdentifier(name, "string", packageName);
		String result;
		if (resId == 0){
		    result = "";
		} else {
			result = mainActivity.getString(resId);
			nameToId.put(name, result);
			idToName.put(result, name);
		}
		return result;
	}
	
	public boolean isSignInButtonNeeded() { return true; }
	
	protected void beginUserInitiatedSignIn(){
		DebugLog.warn(TAG, "signInButtonPressed, before signIn");
		working = true;
		mHelper.beginSignIn();
	}
	
	/**
	 * Ignored while a sign-in is pending; otherwise it toggles, signing out when signed in and
	 * starting sign-in when not, with either action posted to the UI thread.
	 */
	public void signInButtonPressed() {
		if(working) {
			DebugLog.warn(TAG, "signInButtonPressed, working");
		} else if(signedIn) {
			Runnable runnable = new Runnable() {
				public void run() { signOut(); }
			};
			mainActivity.runOnUiThread(runnable);
		} else {
			Runnable runnable = new Runnable() {
				public void run() { beginUserInitiatedSignIn(); }
			};
			mainActivity.runOnUiThread(runnable);
		}
	}
	
	/**
	 * If the client's sign-out throws, the client is reset instead; either way signedIn is
	 * cleared, the list is emptied and native code is told.
	 */
	private void signOut(){
		DebugLog.warn(TAG, "signInButtonPressed, before signOut");
		try {
			mHelper.signOutClient();
		} catch(Exception ex) {
			DebugLog.errorWithThrowable(TAG, "signOutButtonPressed()", ex);
			mHelper.resetClient();
		}
		signedIn = false;
		clearAchievementsData();
		view.queueEvent(new Runnable() {
			public void run() {
				DebugLog.info(TAG, "before nativeScorerSignedOut");
				nativeScorerSignedOut();
			}
		});
	}
	
	public GoogleClientProvider getServicesHelper(){ return mHelper; }
	
	/**
	 * Queued so that nativeUpdateAchievement runs on the render thread even when the caller is a
	 * UI-thread callback.
	 */
	private void invokeUpdateAchievement(final ZAchievement achievement){
		view.queueEvent(new Runnable() {
			public void run() {
				nativeUpdateAchievement(achievement);
			}
		});
	}

	public String playerId() { return Games.Players.getCurrentPlayerId(getApiClient()); }
}
