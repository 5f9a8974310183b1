package com.zf.ads.offerwall;

import android.support.v4.app.FragmentActivity;

import com.zf.GameView;

/**
 * The offerwall object the view hands to the engine.
 */
public class IronSourceOfferwall {

	protected final FragmentActivity activity;
	protected final GameView view;

	public IronSourceOfferwall(FragmentActivity activity, GameView view) {
		this.activity = activity;
		this.view = view;
	}
}
