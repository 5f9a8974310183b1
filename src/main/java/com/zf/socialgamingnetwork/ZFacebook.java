/*
 * Connects the Facebook Android SDK to native code for login, logout, Graph API queries about the
 * user and their friends, and app invite dialogs. Requests start on the UI thread, either through
 * runOnUiThread or through SDK calls made with the activity. Most outcomes reach the native
 * methods by queueing a Runnable on the GLSurfaceView, so native code receives them on the GL
 * thread; onLoggedOut is the exception and runs on the caller's thread. The constructor
 * initializes the SDK and creates the CallbackManager, so it must run before any other call.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.zf.ActivityResultListener;
import com.zf.utils.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZFacebook implements ActivityResultListener {
	private final static String TAG = "ZFacebook";
	protected final Activity activity;
	protected GLSurfaceView view;

	private CallbackManager callbackManager;

	public ZFacebook(Activity activity, final GLSurfaceView surfaceView) {
		DebugLog.info(TAG, "onCreate");
		this.activity = activity;

		this.view = surfaceView;

		// Turned for tokens converting
		FacebookSdk.setLegacyTokenUpgradeSupported(true);

		// The SDK is initialized before the CallbackManager and LoginManager are used, because
		// those rely on an initialized SDK.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		// Cancel and error both map to onFailedToLogin, so native code cannot tell a user cancel
		// from a failure.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {

				surfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						onLoggedIn(loginResult.getAccessToken().getToken());
					}
				});
			}

			@Override
			public void onCancel() {
				surfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						onFailedToLogin();
					}
				});
			}

			@Override
			public void onError(FacebookException exception) {
				surfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						onFailedToLogin();
					}
				});
			}
		});
	}

	/**
	 * Login and invite callbacks fire only when the host forwards activity results here. The
	 * method returns false whether or not the SDK handled the result.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.info(TAG, "onActivityResult");
		callbackManager.onActivityResult(requestCode, resultCode, data);
		return false;
	}

	private boolean isTokenCached() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null;
	}

	/**
	 * There are three cases. With a cached token, onLoggedIn is queued at once and no UI appears,
	 * even if displayUI is true. With no token and displayUI true, the login screen opens. With no
	 * token and displayUI false, onFailedToLogin is queued.
	 */
	public void login(ArrayList permissions, boolean displayUI) {
		if (isTokenCached() || displayUI) {
			if (isTokenCached()) {
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						onLoggedIn(AccessToken.getCurrentAccessToken().getToken());
					}
				});
			} else {
				DebugLog.info(TAG, "login");
				// The raw list is copied into a String array, so each element must be a String or
				// the cast throws. For example, ["public_profile","email"] becomes a two-element
				// array.
				String[] perms = new String[permissions.size()];
				for(int i=0; i<permissions.size(); i++){
					perms[i] = (String)permissions.get(i);
				}
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(perms));
			}
		} else {
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					onFailedToLogin();
				}
			});
		}
	}

	public void logout() {
		DebugLog.info(TAG, "logout");
		LoginManager.getInstance().logOut();
		// This native call runs directly on the calling thread rather than being queued on the GL
		// thread.
		onLoggedOut();
	}

	/**
	 * Reads the "name" field from the given Graph path. It reports the path itself as the userId
	 * argument together with that name.
	 */
	public void requestUserData(final String path) {
		DebugLog.info(TAG, "requestUserData");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken == null) {
					invokeUserDataLoadError();
					return;
				}

				GraphRequest requestMe = GraphRequest.newGraphPathRequest(accessToken, path,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								try {
									// A null body or a missing or non-String "name" throws here,
									// and the catch turns that into userDataLoadError.
									JSONObject userData = response.getJSONObject();
									String name = (String) userData.get("name");
									invokeUserDataLoaded(path, name);
								} catch (Exception e) {
									invokeUserDataLoadError();
								}
							}
						});
				requestMe.executeAsync();
			}
		});
	}

	/**
	 * Hops to the UI thread before building the Graph request.
	 */
	public void requestUserInfo() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fetchUserInfo();
			}
		});
	}

	public void requestUserFriendsInfo() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fetchUserFriendsInfo();
			}
		});
	}

	/**
	 * With no token this returns without notifying native code. On a Graph error it queues
	 * userDataLoadError. On success, optString yields "" for absent fields, so a profile without a
	 * birthday passes "" as the birthday. Exceptions are only logged.
	 */
	private void fetchUserInfo() {
		DebugLog.info(TAG, "fetchUserInfo");
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) return;

		final GraphRequest.GraphJSONObjectCallback callback =
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							final JSONObject object,
							GraphResponse response) {

						try {
							FacebookRequestError error = response.getError();
							if (error != null) {
								DebugLog.error(TAG, error.toString());
								invokeUserDataLoadError();
							} else {
								DebugLog.info(TAG, "Yes! I'm " + object.optString("first_name")
										+ ", id == " + object.optString("id"));

								final String birthday = object.optString("birthday");
								final String gender = object.optString("gender");

								view.queueEvent(new Runnable() {
									@Override
									public void run() {
										userInfoLoaded(object.optString("id"), object.optString("name"),
												birthday, gender);
									}
								});
							}
						} catch (Exception e) {
							DebugLog.error(TAG, "Failed to load user data", e);
						}

					}
				};

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,location,first_name,birthday,gender");

		// Wraps the JSON-object callback in a plain GraphRequest.Callback and runs it as a batch
		// of one.
		GraphRequest request = new GraphRequest(
				accessToken,
				"me",
				parameters,
				null,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						callback.onCompleted(
								response.getJSONObject(),
								response);
					}
				});

		GraphRequestBatch batch = new GraphRequestBatch(request);
		batch.executeAsync();
	}

	/**
	 * This method is public, unlike fetchUserInfo, so callers can reach it without the UI-thread
	 * hop. Graph errors are only logged, and native code gets no callback in that case.
	 */
	public void fetchUserFriendsInfo() {
		DebugLog.info(TAG, "fetchUserFriendsInfo");
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) return;

		final GraphRequest.GraphJSONArrayCallback callback =
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(
							JSONArray array,
							GraphResponse response) {

						FacebookRequestError error = response.getError();
						if (error != null) {
							DebugLog.error(TAG, error.toString());
						} else {
							DebugLog.info(TAG, "Friends list loaded!");
							final List<ZFacebookFriend> friends = new ArrayList<ZFacebookFriend>();

							// Maps each array entry to a friend holding its "id" and "name".
							// Missing fields become "".
							for (int i=0; i<array.length(); i++) {
								JSONObject obj = array.optJSONObject(i);
								ZFacebookFriend friend = new ZFacebookFriend(obj.optString("id"),
										obj.optString("name"));
								friends.add(friend);
							}

							view.queueEvent(new Runnable() {
								@Override
								public void run() {
									// Native code receives an iterator over the list built above.
									friendsListLoaded(friends.iterator());
								}
							});
						}
					}
				};

		GraphRequest request = GraphRequest.newMyFriendsRequest(
				accessToken,
				callback);

		GraphRequestBatch batch = new GraphRequestBatch(request);
		batch.executeAsync();
	}

	/**
	 * Each call registers a new callback on the shared CallbackManager, so results arrive only
	 * through onActivityResult. Success queues inviteSent, while both cancel and error queue
	 * inviteError.
	 */
	public void inviteFriends(String appLinkUrl, String previewImageUrl) {
		AppInviteDialog dialog = new AppInviteDialog(activity);

		dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
			@Override
			public void onSuccess(AppInviteDialog.Result result) {
				invokeInviteSent();
			}

			@Override
			public void onCancel() {
				invokeInviteError();
			}

			@Override
			public void onError(FacebookException e) {
				invokeInviteError();
			}
		});

		AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(appLinkUrl)
				.setPreviewImageUrl(previewImageUrl)
				.build();

		dialog.show(content);
	}

	/**
	 * Callers can check this before inviteFriends to avoid showing a dialog the SDK cannot
	 * present.
	 */
	public boolean canPresentInviteFriendDialog() {
		return AppInviteDialog.canShow();
	}

	/**
	 * These invoke helpers move SDK callbacks onto the GL thread before calling the matching
	 * native method.
	 */
	private void invokeInviteError() {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				inviteError();
			}
		});
	}

	private void invokeInviteSent() {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				inviteSent();
			}
		});
	}

	private void invokeUserDataLoaded(final String userId, final String userName) {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				userDataLoaded(userId, userName);
			}
		});
	}

	private void invokeUserDataLoadError() {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				userDataLoadError();
			}
		});
	}

	/**
	 * These methods are implemented in native code. Every caller shown queues them on the GL
	 * thread except logout, which calls onLoggedOut directly.
	 */
	native public void onFailedToLogin();

	native public void onLoggedIn(String accessToken);

	native public void onLoggedOut();

	native public void userDataLoaded(String userId, String userName);

	native public void userDataLoadError();

	native public void inviteSent();

	native public void inviteError();

	native public void userInfoLoaded(String userId, String userName, String birthday, String gender);

	native public void friendsListLoaded(Iterator<ZFacebookFriend> friends);
}
