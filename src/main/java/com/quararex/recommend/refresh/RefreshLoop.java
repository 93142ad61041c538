/*
 * Singleton loop on the class-loading thread's Looper: start posts a RefreshTask that dispatches
 * queued requests and reposts itself every 200 ms.
 */
package com.quararex.recommend.refresh;

import android.os.Handler;

public class RefreshLoop {

	Handler handler = new Handler();
	private static RefreshLoop instance = new RefreshLoop();

	public static RefreshLoop getInstance() {
		return instance;
	}

	private RefreshLoop() {
	}

	Runnable refreshTask = new RefreshTask(this);

	public void start() {
		handler.post(refreshTask);
	}

}
