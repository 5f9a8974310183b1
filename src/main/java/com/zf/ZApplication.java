package com.zf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.ixvotix.core.ZAdContext;
import com.zf.rewards.Rewards;
import com.zf3.core.GameContext;

/**
 * Process setup: the ad context in GameContext, the engine library, Rewards.
 */
public class ZApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		GameContext.getInstance().putService(ZAdContext.class, new ZAdContext(debuggable));
		// Before any native method runs; loading it again in the same class loader does nothing.
		System.loadLibrary("game");
		Rewards.onApplicationCreate(this);
	}
}
