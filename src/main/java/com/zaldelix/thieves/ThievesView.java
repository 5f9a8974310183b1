/*
 * Sets up the game view. The constructor installs a GameRenderer that shares the view's jniManager
 * and registers it there under "renderer". On Honeycomb or later it also builds an
 * IronSourceOfferwall and hands it to native code through a queued event. addCallback and
 * addListener append to the inherited lifecycle and activity-result listener lists.
 */
package com.zaldelix.thieves;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.zf.ActivityResultListener;
import com.zf.GameView;
import com.zf.LifecycleListener;
import com.zf.ads.offerwall.IronSourceOfferwall;

public class ThievesView extends GameView {

	public ThievesView(FragmentActivity activity, RelativeLayout parent) {
		super(activity, parent);
		renderer = new GameRenderer();
		renderer.jniManager = jniManager;
		setRenderer(renderer);
		jniManager.put("renderer", renderer);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			final IronSourceOfferwall offerwall = new IronSourceOfferwall(activity, this);

			queueEvent(new Runnable() {
				public void run() {
					if (offerwall != null) {
						ThievesView.this.nativeIronSourceOfferwallCreated(offerwall);
					}

				}
			});

		}
	}

	public void addCallback(LifecycleListener l) {
		lifecycleListeners.add(l);
	}

	public void addListener(ActivityResultListener l) {
		activityResultListeners.add(l);
	}

	native void nativeIronSourceOfferwallCreated(IronSourceOfferwall offerwall);

}
