package com.quararex.recommend;

import com.quararex.recommend.core.RecommendCore;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadTask;
import com.quararex.recommend.model.network.NetworkInfo2;

/**
 * queue tasks waiting for wifi again once wifi is connected
 *
 */
class ExpireRunnable implements Runnable {
	final RecommendManager manager;
	
	ExpireRunnable(RecommendManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		// Runs once and never reschedules. It changes nothing unless wifi is connected.
		if(!NetworkInfo2.isNetworkAvailable()) {
			return;
		}
		
		if(!NetworkInfo2.isWifiConnected()) {
			return;
		}
		
		DownloadInfoList list = RecommendCore.getInstance().downloadList;
		if (list == null || list.size() == 0 || list.countWifiWaiting() == 0) {		
			return;
		} else {
			
			for (int i = 0; i < list.size(); i++) {
				DownloadTask task = list.get(i);
				if (task == null)
					continue;
				
				// Wifi-waiting tasks (3) move to 5 with only resumeOnRetry set. restartOnRetry is
				// left as it is, unlike on the failed-retry path.
				if (task.state == 3) {
					task.resumeOnRetry = true;
					task.state = 5;
				}
			}
			
		}
	}
}
