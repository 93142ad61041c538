/*
 * Turns an app's install status, read from RecommendManager's list, into named StatAgent events.
 * Apps not yet installed are counted under download names, and apps with a pending update under
 * update names. The success and failure paths also write an integer flag to one preferences file.
 * Its key combines the current hour, a download or update prefix and the app id, so within one
 * hour the last outcome for an app overwrites the earlier one. recordState turns numeric error
 * codes into reason events and is called only from stateDownloadFailed.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.stat.StatAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reports download and install events to StatAgent and keeps hour-stamped outcome flags in the
 * "recommend_stat_prefs" preferences. Every entry point returns silently on a null id or on an app
 * that RecommendManager does not list.
 */
public final class StateUtil {
	/**
	 * Only the downloaded and update-downloaded statuses produce an event. Any other status ends
	 * the call after the lookup without sending anything.
	 */
	public static void stateInstallDirect(String strAppId) {
		if (strAppId == null) {
			return;
		}
		
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(strAppId);
		if (appInfo == null) {
			return;
		}
		
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED) {
			StatAgent.onEvent("download_install_direct", strAppId);
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
			StatAgent.onEvent("update_install_direct", strAppId);
		}
	}
	
	/**
	 * Sends the click event first. When part of the file already exists, it then sends a resume
	 * event, which carries no app id. For example, a size of 2048 on an uninstalled app gives
	 * click_download followed by download_continue, and a size of 0 gives only click_download.
	 */
	public static void stateClickDownload(String strAppId, long nFinishedSize) {
		if (strAppId == null) {
			return;
		}
		
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(strAppId);
		if (appInfo == null) {
			return;
		}
		
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
			StatAgent.onEvent("click_download", strAppId);
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			StatAgent.onEvent("click_update", strAppId);
		}
		
		// Zero or negative sizes count as a fresh start. Statuses other than the two below send
		// nothing here, even with a positive size.
		if (nFinishedSize > 0) {
			if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
				StatAgent.onEvent("download_continue");
			} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
				StatAgent.onEvent("update_continue");
			}
		}
	}
	
	/**
	 * Mirrors stateClickDownload step for step, using the silent event names for both the start
	 * event and the resume event.
	 */
	public static void stateSlienceDownload(String strAppId, long nFinishedSize) {
		if (strAppId == null) {
			return;
		}
		
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(strAppId);
		if (appInfo == null) {
			return;
		}
		
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
			StatAgent.onEvent("silence_download", strAppId);
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			StatAgent.onEvent("silence_update", strAppId);
		}
		
		if (nFinishedSize > 0) {
			if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
				StatAgent.onEvent("sliencedownload_continue");
			} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
				StatAgent.onEvent("silenceupdate_continue");
			}
		}
	}
	
	public static void stateDownloadSuccess(String strAppId) {
		if (strAppId == null) {
			return;
		}
		
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(strAppId);
		if (appInfo == null) {
			return;
		}
		
		// The context is needed only for preferences, but a null context returns before the
		// StatAgent event too, so nothing at all is recorded.
		Context ctx = RecommendManager.getInstance().appContext;
		if (ctx == null) {
			return;
		}
		
		// The stamp is cut to the hour in the device's default time zone. An event at 14:30 gives
		// a key prefix of the day followed by "-14|", so each hour gets its own key per app.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		Date now = new Date();  
		String strTime = sdf.format(now) + '|';
		
		SharedPreferences prefs = ctx.getSharedPreferences(
				"recommend_stat_prefs",
				Context.MODE_PRIVATE);
		
		// Writes 1 under the same key that stateDownloadFailed overwrites with 0. commit writes
		// synchronously, so the calling thread waits for the disk write.
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {// 下载
			StatAgent.onEvent("download_success", strAppId);
			
			int count = 1;
			prefs.edit().putInt(
					strTime + "download_app_success-" + appInfo.appId, 
					count)
					.commit();
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {// 更新
			StatAgent.onEvent("update_success", strAppId);
			
			int count = 1;
			prefs.edit().putInt(
					strTime + "update_app_success-" + appInfo.appId, 
					count)
					.commit();
		}
	}
	
	/**
	 * bDownload picks the download_ or update_ event names, and both branches group the codes the
	 * same way. For example, 104 with bDownload false sends update_failed_no_space. Codes other
	 * than 2, 103, 104, 105, 107, 109 and 202 send no reason event.
	 */
	private static void recordState(boolean bDownload, int nErrorCode) {
		if (bDownload) {// 下载
			if (nErrorCode == 103 || 
					nErrorCode == 105) {
				StatAgent.onEvent("download_failed_no_network");
			} else if (nErrorCode == 109 ||
					nErrorCode == 104) {
				StatAgent.onEvent("download_failed_no_space");
			} else if (nErrorCode == 2) {
				StatAgent.onEvent("download_failed_cancel");
			} else if (nErrorCode == 107) {
				StatAgent.onEvent("download_no_file");
			} else if (nErrorCode == 202) {
				StatAgent.onEvent("download_server_error");
			}
		} else {// 更新
			if (nErrorCode == 103 || 
					nErrorCode == 105) {
				StatAgent.onEvent("update_failed_no_network");
			} else if (nErrorCode == 109 ||
					nErrorCode == 104) {
				StatAgent.onEvent("update_failed_no_space");
			} else if (nErrorCode == 2) {
				StatAgent.onEvent("update_failed_cancel");
			} else if (nErrorCode == 107) {
				StatAgent.onEvent("update_no_file");
			} else if (nErrorCode == 202) {
				StatAgent.onEvent("update_server_error");
			}
		}
	}
	
	/**
	 * Records the generic failure event, then the reason event from recordState, then a 0 under
	 * the hourly key that stateDownloadSuccess sets to 1.
	 */
	public static void stateDownloadFailed(String strAppId, int nErrorCode) {
		if (strAppId == null) {
			return;
		}
		
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(strAppId);
		if (appInfo == null) {
			return;
		}
		
		Context ctx = RecommendManager.getInstance().appContext;
		if (ctx == null) {
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		Date now = new Date();  
		String strTime = sdf.format(now) + '|';
		// Logged for every status, including statuses that go on to record nothing.
		Log.d("Rmd1.0.5", "download failed, appname:" + appInfo.name);
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {// 下载
			StatAgent.onEvent("download_fail", strAppId);
			
			recordState(true, nErrorCode);
			
			SharedPreferences prefs = ctx.getSharedPreferences(
					"recommend_stat_prefs",
					Context.MODE_PRIVATE);
			
			int count = 0;
			prefs.edit().putInt(
					strTime + "download_app_success-" + appInfo.appId, 
					count)
					.commit();
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {// 更新
			StatAgent.onEvent("update_fail", strAppId);
			
			recordState(false, nErrorCode);
			
			SharedPreferences prefs = ctx.getSharedPreferences(
					"recommend_stat_prefs",
					Context.MODE_PRIVATE);
			
			int count = 0;
			prefs.edit().putInt(
					strTime + "update_app_success-" + appInfo.appId, 
					count)
					.commit();
		}
	}
}
