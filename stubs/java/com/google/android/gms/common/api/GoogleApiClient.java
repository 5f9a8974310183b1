// Stand-in for Google Play services' GoogleApiClient: connects at once to the in-memory PlayServer, callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/** The stand-in's client serves every API, so the choice (and its options) is not kept. */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addApi(Api api, Object options) {
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient();
			client.callbacks.add(callbacks);
			client.failedListeners.add(failedListener);
			return client;
		}
	}

	private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>();
	private volatile boolean connected;
	private volatile boolean connecting;

	/**
	 * Signs in on the main looper: fails with SIGN_IN_REQUIRED while PlayServer.signInRefused is set,
	 * else connects. A disconnect before then cancels it.
	 */
	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				if (PlayServer.signInRefused) {
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
					for (OnConnectionFailedListener listener : failedListeners)
						listener.onConnectionFailed(result);
				} else {
					connected = true;
					for (ConnectionCallbacks callback : callbacks)
						callback.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** A callback registered on a connected client hears onConnected at once (on the main looper). */
	public void registerConnectionCallbacks(final ConnectionCallbacks callback) {
		callbacks.add(callback);
		if (connected)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onConnected(null);
				}
			});
	}
}
