/*
 * Periodic retry pass for failed downloads that runs on the manager's checkHandler and reposts
 * itself on every path. It waits Const.Times.HOUR in three cases: there is no network, wifi-only
 * downloads are set while off wifi, or the shared download list holds no failed task. Otherwise it
 * marks each failed task as waiting with resume and silent set, and clears the download
 * notification.
 */
package com.quararex.recommend;

import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;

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
		if (!NetInfo.isHasNetwork()) {
			manager.checkHandler.postDelayed(manager.checkTask, Const.Times.HOUR);
			return;
		}
		
		if (!NetInfo.isWifi() && PrefsUtil.isWifiDownloadOnly()) {
			manager.checkHandler.postDelayed(manager.checkTask, Const.Times.HOUR);
			return;
		}
		
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		if (list == null || list.getSize() == 0 || list.getFailedSize() == 0) {		
			manager.checkHandler.postDelayed(manager.checkTask, Const.Times.HOUR);
		} else {
			
			for (int i = 0; i < list.getSize(); i++) {
				DownloadInfo task = list.getAt(i);
				if (task == null)
					continue;
				
				// failed tasks are queued again
				if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED) {
					task.resume = true;
					task.silent = true;
					task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
				}
			}
			
			NotificationHelper.getInstance().cancelDownloadNotification();
			// After a retry pass the next check comes after 120000 ms (two minutes), sooner than
			// the Const.Times.HOUR used on every other path.
			manager.checkHandler.postDelayed(manager.checkTask, 120000L);
		}
	}
}
