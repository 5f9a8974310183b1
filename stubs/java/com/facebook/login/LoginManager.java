// Stand-in for the Facebook SDK's LoginManager: login is an activity result that signs in GraphServer's login user.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final int REQUEST_CODE = 0xFB01;

	private static LoginManager instance;

	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.Registration<LoginResult>(callback) {
			@Override
			protected LoginResult onOk(Intent data) {
				AccessToken token = new AccessToken(UUID.randomUUID().toString(), GraphServer.getLoginUser());
				AccessToken.setCurrentAccessToken(token);
				return new LoginResult(token);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Only the current token is cleared here, whereas the SDK's logOut also clears the current
	 * Profile.
	 */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
