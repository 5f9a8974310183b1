package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cloud saving in numbered slots. Writes run one after another on exe; the delegate is called on the GL thread.
 */
public abstract class ZCloudStorage {
	protected static final int SLOT_COUNT = 2;

	protected final GLSurfaceView view;
	protected final CloudStorageDelegate delegate;
	protected final ExecutorService exe = Executors.newSingleThreadExecutor();

	public ZCloudStorage(GLSurfaceView view, CloudStorageDelegate delegate) {
		this.view = view;
		this.delegate = delegate;
	}

	public abstract boolean isAvailable();

	public abstract void refresh(int slot);

	public abstract String getMetaData();

	/**
	 * Stores the state in the slot and answers whether it did; a storage without slots stores nothing.
	 */
	protected boolean writeToSlot(int slot, Map<String, Object> data) {
		return false;
	}

	/**
	 * The slot's last known state, or null when it has none.
	 */
	protected Map<String, Object> readFromSlot(int slot) {
		return null;
	}

	/**
	 * The state is copied at once, so the caller may change its map while the write is pending.
	 */
	public void backup(Map<String, Object> state, final int slot) {
		final Map<String, Object> copy = new HashMap<String, Object>(state);
		exe.execute(new Runnable() {
			@Override
			public void run() {
				writeToSlot(slot, copy);
			}
		});
	}

	/**
	 * Iterates the slot's last known state; an empty slot gives an empty iterator.
	 */
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		Map<String, Object> state = readFromSlot(slot);
		if (state == null)
			state = Collections.emptyMap();
		return state.entrySet().iterator();
	}

	/**
	 * Blocks until every write queued before this call is done.
	 */
	public void flush() {
		try {
			exe.submit(new Runnable() {
				@Override
				public void run() {}
			}).get();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes an empty state to every slot, then tells the delegate.
	 */
	public void resetCloudData() {
		exe.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < SLOT_COUNT; ++i)
					writeToSlot(i, new HashMap<String, Object>());
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						delegate.reset();
					}
				});
			}
		});
	}
}
