/*
 * Hosts the game: it supplies a ThievesView as the game view, starts a new BranchHelper on each
 * onStart, and keeps a TimeTickReceiver registered for the system time-tick broadcast from
 * onCreate until onDestroy.
 */
package com.zaldelix.thieves;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.vqswesdk.vqswesdk.TimeTickReceiver;
import com.zf.GameView;
import com.zf.ZActivity;

public class ThievesActivity extends ZActivity {

	private BranchHelper branchHelper = null;
	private TimeTickReceiver receiver = null;

	@Override
	protected GameView createView(RelativeLayout parentView) {
		return new ThievesView(this, parentView);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
		}
		branchHelper = new BranchHelper(this);
		branchHelper.onStart();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so the next onStart's BranchHelper reads the new intent's
		// data instead of the one the activity was first launched with.
		this.setIntent(intent);
	}

	private void registerReceiver() {
		receiver = new TimeTickReceiver();
		this.registerReceiver(receiver, new IntentFilter("android.intent.action.TIME_TICK"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerReceiver();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
