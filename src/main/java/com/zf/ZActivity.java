package com.zf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zf.pushes.ZPushes;
import com.zf3.core.GameContext;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.threads.ThreadManager;

/**
 * The game activity: full screen, one GameView, and every platform event handed on to the
 * renderer, the view's listeners and the game bus. The engine's lifecycle calls run on the GL
 * thread.
 */
public abstract class ZActivity extends FragmentActivity implements SensorEventListener {

	public GameView gameView;
	private Runnable fullScreen;
	private SensorManager sensorManager;

	protected abstract GameView createView(RelativeLayout parentView);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameContext.getInstance().setActivity(this);
		// Before setContentView: below API 16 this requests a window feature.
		fullScreen = ZActivities.makeFullScreen(this);
		RelativeLayout layout = new RelativeLayout(this);
		gameView = createView(layout);
		gameView.renderer.assetManager = getAssets();
		setContentView(layout);
		GameContext.getInstance().putService(ThreadManager.class, new ThreadManager(gameView));
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		readPushExtras(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readPushExtras(intent);
	}

	/**
	 * Takes the data ZPushes.sendNotification put on the launch intent; an intent without it sets
	 * no push.
	 */
	private static void readPushExtras(Intent intent) {
		ZPushes.pushType = intent.getIntExtra("pushType", ZPushes.PushType.None.ordinal());
		ZPushes.pushId = intent.getIntExtra("requestCode", 0);
		CharSequence title = intent.getCharSequenceExtra("title");
		ZPushes.pushTitle = title != null ? title.toString() : "";
		CharSequence message = intent.getCharSequenceExtra("message");
		ZPushes.pushMessage = message != null ? message.toString() : "";
	}

	/**
	 * Applies the full screen flags again, e.g. after a dialog brought the system bars back.
	 */
	public void restoreFullScreen() {
		if (fullScreen != null) {
			fullScreen.run();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		gameView.onResume();
		final ZRenderer renderer = gameView.renderer;
		gameView.queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnResume();
			}
		});
		for (LifecycleListener l : gameView.lifecycleListeners) {
			l.zOnResume();
		}
		GameContext.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		final ZRenderer renderer = gameView.renderer;
		gameView.queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnPause();
			}
		});
		gameView.onPause();
		for (LifecycleListener l : gameView.lifecycleListeners) {
			l.zOnPause();
		}
		GameContext.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
	}

	@Override
	protected void onDestroy() {
		final ZRenderer renderer = gameView.renderer;
		final ConditionVariable told = new ConditionVariable();
		gameView.queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnDestroy();
				told.open();
			}
		});
		// The GL thread ends, dropping what is still queued, once the view leaves the window after
		// this call; so the engine is told first.
		told.block();
		for (LifecycleListener l : gameView.lifecycleListeners) {
			l.zOnDestroy();
		}
		GameContext.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		gameView.renderer.nativeSaveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		gameView.renderer.nativeRestoreState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		if (!gameView.renderer.nativeBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && gameView.renderer.nativeMenuPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityResultListener l : gameView.activityResultListeners) {
			l.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Touches no view took, e.g. while the game view has no size yet.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gameView.renderer.onTouchEvent(event);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		gameView.renderer.onSensorChanged(event, getWindowManager().getDefaultDisplay().getRotation());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
