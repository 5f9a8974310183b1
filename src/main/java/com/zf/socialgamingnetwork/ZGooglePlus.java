/*
 * Bridges Google+ profile lookups from a Google API client into native code. The constructor
 * registers connection callbacks on the client supplied by the provider. Once connected, the
 * current person is sent as the local player and the visible people list is requested, while
 * loadPlayer requests one person by id. Results are copied into PlusPlayer objects, and each
 * native callback is queued onto the GL surface's thread through queueEvent, so native handlers
 * run there rather than on the thread that delivered the result.
 */
package com.zf.socialgamingnetwork;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.zf.utils.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;

public class ZGooglePlus {
	private static final String TAG = "ZGooglePlus";
	private final GLSurfaceView surfaceView;
	private final GoogleClientProvider provider;
	private int playServicesStatus;

	/**
	 * Runs each time the shared client connects. A missing current person skips the local-player
	 * callback, but the friends load still starts.
	 */
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			Person player = Plus.PeopleApi.getCurrentPerson(provider.getClient());
			if (player != null) invokeOnLocalPlayerReceived(surfaceView, new PlusLocalPlayer(player));
			Plus.PeopleApi.loadVisible(provider.getClient(), null).setResultCallback(new LoadFriendsCallback(surfaceView));
		}

		@Override
		public void onConnectionSuspended(int i) {
		}
	};

	public ZGooglePlus(Context context, GLSurfaceView surfaceView, GoogleClientProvider provider) {
		this.surfaceView = surfaceView;
		this.provider = provider;
		// The availability status is read only once, here. An unavailable result is just logged,
		// and construction still goes on to register the callbacks.
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (!isPlayServicesAvailable()) {
			DebugLog.debug(TAG, "Google play services are unavailable");
		}

		// Nothing here connects the client. onConnected fires only after whoever owns the
		// provider's client connects it.
		provider.getClient().registerConnectionCallbacks(connectionCallbacks);
	}

	private boolean isPlayServicesAvailable() {
		return playServicesStatus == ConnectionResult.SUCCESS;
	}

	public boolean isConnected() {
		return provider.getClient().isConnected();
	}

	/**
	 * Starts an asynchronous lookup. The id is carried into the callback so that a failure can be
	 * reported against it.
	 */
	public void loadPlayer(String id) {
		Plus.PeopleApi.load(provider.getClient(), id).setResultCallback(new LoadPlayerCallback(surfaceView, id));
	}


	/**
	 * Each invoke helper captures its arguments in a Runnable and hands it to the surface view, so
	 * the native method is called later on the GL thread.
	 */
	private static void invokeOnPlayerReceived(GLSurfaceView surfaceView, final PlusPlayer player) {
		surfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "invokeOnPlayerReceived");
				onPlayerReceived(player);
			}
		});
	}

	private static void invokeOnLocalPlayerReceived(GLSurfaceView surfaceView, final PlusLocalPlayer player) {
		surfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "invokeOnLocalPlayerReceived");
				onLocalPlayerReceived(player);
			}
		});
	}

	private static void invokeOnFriendsReceived(GLSurfaceView surfaceView, final Iterator<PlusPlayer> friends) {
		surfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "invokeOnFriendsReceived");
				onFriendsReceived(friends);
			}
		});
	}

	private static void invokeOnLoadError(GLSurfaceView surfaceView, final String playerId, final String error) {
		surfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "invokeOnLoadError");
				onLoadError(playerId, error);
			}
		});
	}

	public native static void onLocalPlayerReceived(PlusLocalPlayer player);

	public native static void onPlayerReceived(PlusPlayer player);

	public native static void onFriendsReceived(Iterator<PlusPlayer> iterator);

	public native static void onLoadError(String playerId, String error);

	/**
	 * Holds only strings copied out of a Person, so it stays usable after the person buffer it
	 * came from is closed.
	 */
	static class PlusPlayer {
		private final String id;
		private final String displayName;
		private final String imageUrl;

		static String imageUrlOf(Person player) {
			Person.Image image = player.getImage();
			// A person without an image yields a null URL instead of failing.
			return image != null ? image.getUrl() : null;
		}

		public PlusPlayer(Person player) {
			this(player.getId(), player.getDisplayName(), imageUrlOf(player));
		}

		public PlusPlayer(String id, String displayName, String imageUrl) {
			this.id = id;
			this.displayName = displayName;
			this.imageUrl = imageUrl;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}


	static class PlusLocalPlayer extends PlusPlayer {
		private final String birthday;
		private final String gender;

		/**
		 * Gender code 0 maps to "male" and 1 to "female". Every other value, for example 2, falls
		 * through to "other".
		 */
		private static String genderOf(Person player) {
			int key = player.getGender();
			switch (key) {
				case 0:
					return "male";
				case 1:
					return "female";
			}
			return "other";

		}

		public PlusLocalPlayer(Person player) {
			this(player.getId(), player.getDisplayName(), imageUrlOf(player), player.getBirthday(), genderOf(player));
		}

		public PlusLocalPlayer(String id, String displayName, String imageUrl, String birthday, String gender) {
			super(id, displayName, imageUrl);
			this.birthday = birthday;
			this.gender = gender;
		}

		public String getGender() {
			return gender;
		}

		public String getBirthday() {
			return birthday;
		}
	}

	private static class LoadPlayerCallback implements ResultCallback {
		private final String playerId;
		private final GLSurfaceView surfaceView;

		@Override
		public void onResult(Result result) {
			handleResult((People.LoadPeopleResult) result);
		}

		public LoadPlayerCallback(GLSurfaceView surfaceView, String playerId) {
			this.playerId = playerId;
			this.surfaceView = surfaceView;
		}

		public void handleResult(People.LoadPeopleResult peopleData) {
			// Only a single matching person counts as success; anything else reports a load error
			boolean found = false;
			String errorMessage;
			switch (peopleData.getStatus().getStatusCode()) {
				case CommonStatusCodes.SUCCESS:
					PersonBuffer personBuffer = peopleData.getPersonBuffer();

					try {
						int count = personBuffer.getCount();
						// A count of 0 or 2 leaves found false with an empty message, so native
						// code still gets onLoadError for this id.
						if (count == 1) {
							found = true;
							invokeOnPlayerReceived(surfaceView, new PlusPlayer(personBuffer.get(0)));
						}
						else
							found = false;

					} finally {
						// Closing in finally releases the buffer even if building the player
						// throws. The player has already copied its fields by this point.
						personBuffer.close();
					}
					errorMessage = "";
					break;

				case CommonStatusCodes.SIGN_IN_REQUIRED:
					Log.e(TAG, "SIGN_IN_REQUIRED");
					// Sign-in failures report the fixed code "sign_in_required", while other
					// statuses send the status's string form.
					errorMessage = "sign_in_required";
					break;
				default:
					Log.e(TAG, "Error when listing people: " + peopleData.getStatus());
					errorMessage = peopleData.getStatus().toString();
					break;
			}
			if (!found) {
				invokeOnLoadError(surfaceView, playerId, errorMessage);
			}
		}
	}

	private static class LoadFriendsCallback implements ResultCallback {
		private final GLSurfaceView surfaceView;

		@Override
		public void onResult(Result result) {
			handleResult((People.LoadPeopleResult) result);
		}

		public LoadFriendsCallback(GLSurfaceView surfaceView) {
			this.surfaceView = surfaceView;
		}

		public void handleResult(People.LoadPeopleResult peopleData) {


			switch (peopleData.getStatus().getStatusCode()) {
				case CommonStatusCodes.SUCCESS:
					//Az list. buffer lekérése
					PersonBuffer personBuffer = peopleData.getPersonBuffer();

					try {
						// Every person is copied into a list before the buffer closes, because the
						// queued Runnable runs after this method returns and reads the iterator
						// only then.
						ArrayList<PlusPlayer> friends = new ArrayList<>();
						for (Person friend : personBuffer) {
							friends.add(new PlusPlayer(friend));
						}
						Log.d(TAG, friends.toString());
						invokeOnFriendsReceived(surfaceView, friends.iterator());
					} finally {
						personBuffer.close();
					}

					break;
				// Unlike a single-player load, a failed friends load is only logged, and no native
				// callback is made.
				case CommonStatusCodes.SIGN_IN_REQUIRED:
					Log.e(TAG, "SIGN_IN_REQUIRED");
					break;
				default:
					Log.e(TAG, "Error when listing people: " + peopleData.getStatus());
					break;
			}
		}
	}
}
