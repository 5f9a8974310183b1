// Stand-in for the Facebook SDK's CallbackManager: routes activity results by request code to whoever registered it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	/** A String extra of the result data; when present the registered callback gets onError with it. */
	public static final String EXTRA_ERROR = "error";

	private final Map<Integer, Registration<?>> registrations = new HashMap<Integer, Registration<?>>();

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** Turns an activity result into a call of the callback; onOk makes what a success hands over. */
	public abstract static class Registration<T> {
		private final FacebookCallback<T> callback;

		protected Registration(FacebookCallback<T> callback) {
			this.callback = callback;
		}

		protected abstract T onOk(Intent data);

		void dispatch(int resultCode, Intent data) {
			String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				callback.onError(new FacebookException(error));
			} else if (resultCode == Activity.RESULT_OK) {
				callback.onSuccess(onOk(data));
			} else {
				callback.onCancel();
			}
		}
	}

	public void register(int requestCode, Registration<?> registration) {
		registrations.put(requestCode, registration);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Registration<?> registration = registrations.get(requestCode);
		if (registration == null) {
			return false;
		}
		registration.dispatch(resultCode, data);
		return true;
	}
}
