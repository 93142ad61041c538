package com.quararex.recommend;

import com.quararex.recommend.core.RecommendCore;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadTask;
import com.quararex.recommend.model.network.NetworkInfo2;

/**
 * auto restart download task when download failed
 *
 */
class CheckRunnable implements Runnable {
	final RecommendManager manager;

	CheckRunnable(RecommendManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// With no network, or off wifi while downloads are wifi-only, the next check is in an hour
		// (3600000 ms).
		if (!NetworkInfo2.isNetworkAvailable()) {
			manager.checkHandler.postDelayed(manager.checkTask, 3600000L);
			return;
		}
		
		if (!NetworkInfo2.isWifiConnected() && PrefsUtil.isWifiDownloadOnly()) {
			manager.checkHandler.postDelayed(manager.checkTask, 3600000L);
			return;
		}
		
		DownloadInfoList list = RecommendCore.getInstance().downloadList;
		// With no failed tasks, checks hourly. Otherwise, failed tasks (2) move to 5 with both
		// retry flags set, and the next check comes in 2 minutes.
		if (list == null || list.size() == 0 || list.countFailed() == 0) {		
			manager.checkHandler.postDelayed(manager.checkTask, 3600000L);
		} else {
			
			for (int i = 0; i < list.size(); i++) {
				DownloadTask task = list.get(i);
				if (task == null)
					continue;
				
				// failed tasks are queued again
				if (task.state == 2) {
					task.resumeOnRetry = true;
					task.restartOnRetry = true;
					task.state = 5;
				}
			}
			
			NotificationHelper.getInstance().cancelDownloadNotification();
			manager.checkHandler.postDelayed(manager.checkTask, 120000L);
		}
	}
}
