package com.zf;

import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zf.pushes.ZPushes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The GLES 2 surface the engine draws on. Subclasses set renderer and call setRenderer. The
 * listener lists may grow from the GL thread while the UI thread walks them.
 */
public class GameView extends GLSurfaceView {

	public ZRenderer renderer;
	public final ZJNIManager jniManager = new ZJNIManager();
	public final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
	public final List<ActivityResultListener> activityResultListeners = new CopyOnWriteArrayList<ActivityResultListener>();

	public GameView(FragmentActivity activity, RelativeLayout parent) {
		super(activity);
		setEGLContextClientVersion(2);
		// No push notification is posted between zOnResume and zOnPause.
		lifecycleListeners.add(new ZPushes());
		parent.addView(this, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}
}
