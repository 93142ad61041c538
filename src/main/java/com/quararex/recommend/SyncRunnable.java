package com.quararex.recommend;

/**
 * starts the next queued download and reschedules itself
 *
 */
class SyncRunnable implements Runnable {
	final RecommendManager manager;
	
	SyncRunnable(RecommendManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		// Reposts unconditionally, so once started this loop never stops.
		manager.downloadManager.startNextTask();
		
		manager.syncHandler.postDelayed(manager.syncTask, 400L);
	}
}
