package com.quararex.recommend;

import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;

/**
 * queue tasks waiting for wifi again once wifi is connected
 *
 */
class WiFiDownloadRunnable implements Runnable {
	final RecommendManager manager;
	
	WiFiDownloadRunnable(RecommendManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		// Runs once and never reschedules. It changes nothing unless wifi is connected.
		if(!NetInfo.isHasNetwork()) {
			return;
		}
		
		if(!NetInfo.isWifi()) {
			return;
		}
		
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		if (list == null || list.getSize() == 0 || list.getWiFiDownloadSize() == 0) {		
			return;
		} else {
			
			for (int i = 0; i < list.getSize(); i++) {
				DownloadInfo task = list.getAt(i);
				if (task == null)
					continue;
				
				// Wifi-waiting tasks (3) move to 5 with only resume set. silent is
				// left as it is, unlike on the failed-retry path.
				if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
					task.resume = true;
					task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
				}
			}
			
		}
	}
}
