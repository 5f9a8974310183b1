package com.zf.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {

	/**
	 * A pool of up to maxThreads workers; a worker idle for keepAliveSeconds ends. Tasks beyond the
	 * running workers wait in an unbounded queue, so execute never rejects a task. For example
	 * createThreadPool(18, 1) runs up to 18 tasks at once and holds no thread after a quiet second.
	 */
	public static ThreadPoolExecutor createThreadPool(int maxThreads, int keepAliveSeconds) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, keepAliveSeconds,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
}
