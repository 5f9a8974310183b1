// Stand-in for the Facebook SDK's AppInviteDialog: the invite is an activity result, OK meaning sent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	public static final String ACTION_INVITE = "com.facebook.APP_INVITE";
	public static final String EXTRA_APPLINK_URL = "applink_url";
	public static final String EXTRA_PREVIEW_IMAGE_URL = "preview_image_url";
	public static final int REQUEST_CODE = 0xFB02;

	private final Activity activity;

	public static final class Result {
	}

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Here this only tells whether FacebookSdk was initialised, whereas the SDK checks whether a
	 * native or web invite dialog is available.
	 */
	public static boolean canShow() {
		return FacebookSdk.isInitialized();
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.Registration<Result>(callback) {
			@Override
			protected Result onOk(Intent data) {
				return new Result();
			}
		});
	}

	public void show(AppInviteContent content) {
		Intent intent = new Intent(ACTION_INVITE);
		intent.putExtra(EXTRA_APPLINK_URL, content.getApplinkUrl());
		intent.putExtra(EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
