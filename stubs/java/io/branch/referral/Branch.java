// Stand-in for the Branch SDK's Branch: an in-memory link server that answers sessions with the link's query parameters and keeps identity, actions and revenue.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.util.b;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Branch {
	/** Answers a session start with the referring params, or with an error. */
	public interface f {
		void a(JSONObject referringParams, io.branch.referral.f error);
	}

	private static Branch instance;

	/** False for the stand-in handed out before c(Context) made the instance: its sessions fail. */
	private final boolean created;
	public volatile String identity;
	public final List<String> completedActions = Collections.synchronizedList(new ArrayList<String>());
	public final List<Double> revenues = Collections.synchronizedList(new ArrayList<Double>());

	private Branch(boolean created) {
		this.created = created;
	}

	/** Creates the process's instance once and returns it. */
	public static synchronized Branch c(Context context) {
		if (instance == null) {
			instance = new Branch(true);
		}
		return instance;
	}

	/** The instance; before c(Context) made it, one whose sessions answer with an error. */
	public static synchronized Branch a(Context context) {
		return instance != null ? instance : new Branch(false);
	}

	/** The current instance, null before c(Context). */
	public static synchronized Branch f() {
		return instance;
	}

	/** Forgets the instance, for tests. */
	public static synchronized void reset() {
		instance = null;
	}

	/** Starts a session: the listener gets the link's query parameters (empty without a link). */
	public void a(final f listener, Uri data, Activity activity) {
		final JSONObject params = new JSONObject();
		final io.branch.referral.f error = created ? null
				: new io.branch.referral.f("Branch instance not created: call Branch.c(Context) first.");
		if (data != null && data.isHierarchical()) {
			for (String name : data.getQueryParameterNames()) {
				try {
					params.put(name, data.getQueryParameter(name));
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		answer(listener, error == null ? params : null, error);
	}

	/** Sets the user's identity. */
	public void d(String userId) {
		identity = userId;
	}

	/** Records a completed action. */
	public void f(String action) {
		completedActions.add(action);
	}

	/** Sends a commerce event: its revenue is kept; the callback gets an empty answer. */
	public void a(b event, JSONObject metadata, f callback) {
		revenues.add(event.getRevenue());
		answer(callback, new JSONObject(), null);
	}

	private static void answer(final f listener, final JSONObject params, final io.branch.referral.f error) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.a(params, error);
				}
			});
		}
	}
}
