package com.quararex.recommend.refresh;

import com.quararex.recommend.refresh.request.RequestQueue;

class RefreshTask implements Runnable {
	final RefreshLoop owner;

	RefreshTask(RefreshLoop refreshloop) {
		super();
		owner = refreshloop;
	}

	/**
	 * Reposts itself every 200 ms, so dispatch runs on the handler's thread with no end.
	 */
	public void run() {
		// start waiting requests, then schedule the next round
		RequestQueue.getInstance().dispatch();
		owner.handler.postDelayed(owner.refreshTask, 200L);
	}
}
