package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.zf.utils.DebugLog;

import java.util.ArrayList;

/**
 * Owns the GoogleApiClient and its sign-in: connects on start unless the player signed out, resolves a failed
 * sign-in the player asked for through the resolution activity, and reports the outcome to the SignInListeners.
 */
public class GoogleClientProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public interface SignInListener {
		void onSignInSucceeded();

		void onSignInFailed();
	}

	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	/** Request code of the sign-in resolution activity. */
	public static final int RC_RESOLVE = 9001;
	private static final String TAG = "GoogleClientProvider";

	private Activity activity;
	private final int clientsToUse;
	private GoogleApiClient client;
	private final ArrayList<SignInListener> listeners = new ArrayList<SignInListener>();
	private boolean debugEnabled;
	private Plus.PlusOptions plusOptions;
	private int requestedFlags;
	private boolean connectOnStart = true;
	private boolean userInitiated;
	/** True while the resolution activity is showing. */
	public boolean resolving;

	public GoogleClientProvider(Activity activity, int clientsToUse) {
		this.activity = activity;
		this.clientsToUse = clientsToUse;
	}

	public void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public void setPlusOptions(Plus.PlusOptions options) {
		plusOptions = options;
	}

	public void setRequestedFlags(int flags) {
		requestedFlags = flags;
	}

	public void addSignInListener(SignInListener listener) {
		listeners.add(listener);
	}

	/** Built on first use, so the options set after construction go into it. */
	public GoogleApiClient getApiClient() {
		if (client == null) {
			debugLog("building client, clients " + clientsToUse + ", flags " + requestedFlags);
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
			if ((clientsToUse & CLIENT_GAMES) != 0)
				builder.addApi(Games.API);
			if ((clientsToUse & CLIENT_PLUS) != 0)
				builder.addApi(Plus.API, plusOptions);
			client = builder.build();
		}
		return client;
	}

	public GoogleApiClient getClient() {
		return getApiClient();
	}

	public void start(Activity activity) {
		this.activity = activity;
		if (connectOnStart) {
			debugLog("start: connecting");
			getApiClient().connect();
		}
	}

	public void stop() {
		debugLog("stop: disconnecting");
		getApiClient().disconnect();
	}

	/** The player asked to sign in: a failure may then be resolved, and later starts connect again. */
	public void beginSignIn() {
		userInitiated = true;
		connectOnStart = true;
		if (getApiClient().isConnected())
			notifyListeners(true);
		else
			getApiClient().connect();
	}

	/** Throws when the client is not connected. */
	public void signOutClient() {
		Games.signOut(getApiClient());
		resetClient();
	}

	/** Disconnects; no start connects again until the player signs in. */
	public void resetClient() {
		connectOnStart = false;
		userInitiated = false;
		resolving = false;
		getApiClient().disconnect();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != RC_RESOLVE)
			return;
		resolving = false;
		debugLog("resolution result " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			getApiClient().connect();
		} else {
			userInitiated = false;
			notifyListeners(false);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("connected");
		userInitiated = false;
		notifyListeners(true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("connection suspended, " + cause);
		getApiClient().connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("connection failed, " + result.getErrorCode());
		if (userInitiated && !resolving && result.hasResolution()) {
			resolving = true;
			result.startResolutionForResult(activity, RC_RESOLVE);
		} else {
			userInitiated = false;
			notifyListeners(false);
		}
	}

	private void notifyListeners(boolean success) {
		for (SignInListener listener : listeners) {
			if (success)
				listener.onSignInSucceeded();
			else
				listener.onSignInFailed();
		}
	}

	private void debugLog(String message) {
		if (debugEnabled)
			DebugLog.debug(TAG, message);
	}
}
