/*
 * Connects the Branch library to native game code. onStart passes a callback, the activity's
 * current intent data and the activity to the Branch object, then calls native onBranchCreated at
 * once, without waiting for that callback. When the callback gets a null error, it queues the
 * parameters as JSON text to native onBranchParams through gameView.queueEvent. setUserId and
 * trackPurchase forward a user ID and a price.
 */
package com.zaldelix.thieves;

import com.zf.utils.DebugLog;

import io.branch.referral.Branch;
import io.branch.referral.f;
import io.branch.referral.util.b;

import org.json.JSONObject;

public class BranchHelper {

	private ThievesActivity mThievesActivity = null;
	final private String TAG = "BranchHelper";

	public void onStart()
	{
		Branch branch = Branch.a(mThievesActivity.getApplicationContext());

		branch.a(new Branch.f() {
			@Override
			public void a(JSONObject referringParams, f error) {
				if (error == null) {
					try {
						DebugLog.info(TAG, referringParams.toString());
						// The JSON is turned into a String here, so the queued runnable carries
						// plain text rather than the JSONObject.
						final String params = referringParams.toString();
						mThievesActivity.gameView.queueEvent(new Runnable() {
							public void run() {onBranchParams(params);}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					DebugLog.info(TAG, error.a());
				}
		    }
		}, mThievesActivity.getIntent().getData(), mThievesActivity);

		onBranchCreated();
	}

	public void setUserId(String userId) {
		Branch branch = Branch.a(mThievesActivity.getApplicationContext());
		branch.d(userId);
		branch.f("UserIdObtained");
		DebugLog.info(TAG, "BranchHelper::SetUserId: " + userId);
	}

	public void trackPurchase(float price){
		b buo = new b();
		buo.a(Double.valueOf(price));
		Branch.f().a(buo, null, null);
	}

	public BranchHelper(ThievesActivity iThievesActivity) {
		mThievesActivity = iThievesActivity;
	}

	public native void onBranchCreated();
	public native void onBranchParams(String params);
}
