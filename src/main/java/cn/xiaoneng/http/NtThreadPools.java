/*
 * Supplies one shared cached thread pool and new scheduled executors. getThread creates the pool
 * on first use and returns that same pool until closeThread shuts it down and clears the field;
 * the next getThread then builds a fresh pool.
 */
package cn.xiaoneng.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 线程池
 */
public class NtThreadPools {
	private NtThreadPools() {
	}

	private static class NtThreadPoolsFactory {
		private static NtThreadPools instance = new NtThreadPools();
	}

	public static NtThreadPools getInstance() {
		return NtThreadPoolsFactory.instance;
	}

	public Object readResolve() {
		return getInstance();
	}

	ExecutorService mES = null;

	/**
	 * 获取线程池
	 */
	public ExecutorService getThread() {
		if (mES == null)
			mES = Executors.newCachedThreadPool();
		return mES;
	}

	public ScheduledExecutorService getThreadDelay() {
		// Each call returns a new single-thread scheduler that this class neither keeps nor shuts
		// down.
		return Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * 关闭线程
	 */
	public void closeThread() {
		if (mES != null) {
			mES.shutdown();
			mES = null;
		}
	}

}
