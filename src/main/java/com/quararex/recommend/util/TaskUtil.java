/*
 * Starts, resumes, cancels and moves download jobs. Each builds a DownloadAppFileTask or
 * SlienceDownloadAppFileTask and hands it to RequestQueue, either as a new submit or through
 * submitWithId using the entry's stored nCookie. Entry points that take an AppInfo find the
 * existing DownloadInfo by the URL from ParamsUtil. Those that take a DownloadInfo reuse its
 * stored URL and local path. The shared state is the DownloadInfo in DataCenter's listDownload:
 * its nStatus guards against duplicate starts, and its cookie decides between resuming and
 * restarting.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.task.BaseTask;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.task.SlienceDownloadAppFileTask;
import com.quararex.recommend.task.TaskConst;

import java.io.File;

/**
 * Builds download tasks, hands them to RequestQueue and keeps the nStatus of the matching
 * DownloadInfo in step. An nStatus of 0 means the entry is already queued, and new requests for it
 * are refused with a toast.
 */
public class TaskUtil {
	/**
	 * Refuses with a toast when the entry for this URL is already marked running. Otherwise it
	 * resumes through the entry's nCookie, or deletes an entry whose cookie is zero and submits
	 * anew. A result of 0 from RequestQueue gets the same toast, and only a nonzero result marks
	 * an existing entry running.
	 */
	public static void addDownloadTask(AppInfo mAppInfo, ResultListener cb) {
		if (mAppInfo == null) {
			return;
		}
		
		Context appContext = DataCenter.getInstance().getApplicationContext();
		String strDownloadUrl = ParamsUtil.getDownloadUrl(mAppInfo);
		
		//查看队列
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		// Stays null when there is no list, so the new-submit branch is taken.
		DownloadInfo dInfo = null;
		if (listDownload != null) {
			dInfo = listDownload.getDownloadInfoByUrl(strDownloadUrl);
			if (dInfo != null && (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING)) {
				DialogHelper.showToast(appContext, mAppInfo.name + "已经在下载队列中");
				return;
			}
		}
		
		Log.d("Rmd1.0.5", "Download URL:");
		Log.d("Rmd1.0.5", strDownloadUrl);
		DownloadAppFileTask downloadTask = new DownloadAppFileTask(appContext, cb);
		downloadTask.setUrl(strDownloadUrl);
		downloadTask.setSavePath(Settings.getAppDownloadPath(appContext));
		downloadTask.setAppKey(mAppInfo.appId, mAppInfo.name);
		downloadTask.setAppBitmap(mAppInfo.iconBitmap);
		
		// The -1 placeholder is always overwritten, because every branch below assigns the submit
		// result.
		int nRet = -1;
		if (dInfo != null) {
			if (dInfo.nCookie != 0) {// 继续下载
				nRet = RequestQueue.submitWithId(dInfo.nCookie, 
						downloadTask, null, false);
			} else {// 重新下载
				listDownload.deleteDownloadInfo(dInfo.strAppKey);
				nRet = RequestQueue.submit(downloadTask, null, false);
			}
		} else {
			nRet = RequestQueue.submit(downloadTask, null, false);
		}
		// Either submit call returning 0 is reported the same way as the running check, so 0 is
		// read as the job already being queued.
		if (nRet == 0) {
			DialogHelper.showToast(appContext, mAppInfo.name + "已经在下载队列中");
		} else {
			if (dInfo != null) {
				dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
			}
		}
	}
	
	/**
	 * 增加面向更新时候的下载
	 */
	public static void addUpdateDownloadTask(AppInfo mAppInfo, ResultListener cb) {
		// Same flow as addDownloadTask(AppInfo, ResultListener). The only difference is the update
		// task type set on the task before it is submitted.
		if (mAppInfo == null) {
			return;
		}
		
		Context appContext = DataCenter.getInstance().getApplicationContext();
		String strDownloadUrl = ParamsUtil.getDownloadUrl(mAppInfo);
		
		//查看队列
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		DownloadInfo dInfo = null;
		if (listDownload != null) {
			dInfo = listDownload.getDownloadInfoByUrl(strDownloadUrl);
			if (dInfo != null && (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING)) {
				DialogHelper.showToast(appContext, mAppInfo.name + "已经在下载队列中");
				return;
			}
		}
		
		Log.d("Rmd1.0.5", "Download URL:");
		Log.d("Rmd1.0.5", strDownloadUrl);
		DownloadAppFileTask downloadTask = new DownloadAppFileTask(appContext, cb);
		//设置为更新类型的任务
		downloadTask.setTaskType(TaskConst.TASKTYPE_UPDATEDOWNLOADAPKFILE);
		downloadTask.setUrl(strDownloadUrl);
		downloadTask.setSavePath(Settings.getAppDownloadPath(appContext));
		downloadTask.setAppKey(mAppInfo.appId, mAppInfo.name);
		downloadTask.setAppBitmap(mAppInfo.iconBitmap);
		
		int nRet = -1;
		if (dInfo != null) {
			if (dInfo.nCookie != 0) {// 继续下载
				nRet = RequestQueue.submitWithId(dInfo.nCookie, 
						downloadTask, null, false);
			} else {// 重新下载
				listDownload.deleteDownloadInfo(dInfo.strAppKey);
				nRet = RequestQueue.submit(downloadTask, null, false);
			}
		} else {
			nRet = RequestQueue.submit(downloadTask, null, false);
		}
		// As in addDownloadTask, 0 shows the toast, and any other result marks a found entry
		// running.
		if (nRet == 0) {
			DialogHelper.showToast(appContext, mAppInfo.name + "已经在下载队列中");
		} else {
			if (dInfo != null) {
				dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
			}
		}
	}
	
	/**
	 * Restarts the file from the beginning: the old list entry is removed and setResume(false)
	 * is set. strLocalPath must be non-null.
	 */
	public static void addDownloadTask(DownloadInfo dInfo, ResultListener cb) {
		if (dInfo == null) {
			return;
		}
		
		// The display name is used only in the toast. It falls back to the file name when the
		// title is empty.
		String strShowText = dInfo.strFileTitle;
		if (StringUtil.isEmpty(strShowText)) {
			strShowText = dInfo.strFileName;
		}
		
		//如果已经在下载队列中
		if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
			DialogHelper.showToast(DataCenter.getInstance().getApplicationContext(),
					 strShowText + "已经在下载队列中");
			return;
		}
		
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		listDownload.deleteDownloadInfo(dInfo.strAppKey);
		
		DownloadAppFileTask downloadTask = new DownloadAppFileTask(
				DataCenter.getInstance().getApplicationContext(), cb);
		downloadTask.setUrl(dInfo.strFileUrl);
		// A path containing ".apk" is treated as a file, and its parent directory becomes the save
		// path: for dir/app.apk the task saves into dir. Any other path is used as the directory
		// itself.
		if (dInfo.strLocalPath.lastIndexOf(".apk") == -1) {
			downloadTask.setSavePath(dInfo.strLocalPath);
		} else {
			File f = new File(dInfo.strLocalPath);
			downloadTask.setSavePath(f.getParent());
		}
		downloadTask.setResume(false);
		downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
		downloadTask.setAppBitmap(dInfo.bitmap);
		// The submit result is not checked here, so the entry is marked running whatever
		// RequestQueue returns.
		RequestQueue.submit(downloadTask, null, false);
		//更改状态
		dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
	}
	
	/**
	 * Delegates unchanged, so a re-download restarts from the beginning rather than resuming.
	 */
	public static void reDownloadTask(DownloadInfo dInfo, ResultListener cb) {
		addDownloadTask(dInfo, cb);
	}
	
	/**
	 * 继续下载
	 * @param dInfo 下载信息
	 * @param cb 回调
	 */
	public static void continueDownloadTask(DownloadInfo dInfo, ResultListener cb) {
		// Unlike addDownloadTask, this keeps the list entry and resumes through the cookie when
		// one exists. submit is used only for a zero cookie.
		if (dInfo == null) {
			return;
		}
		
		// Used only for the toast text, with the same title-then-file-name fallback as
		// addDownloadTask.
		String strShowText = dInfo.strFileTitle;
		if (StringUtil.isEmpty(strShowText)) {
			strShowText = dInfo.strFileName;
		}
		
		//如果已经在下载队列中
		if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
			DialogHelper.showToast(DataCenter.getInstance().getApplicationContext(),
					 strShowText + "已经在下载队列中");
			return;
		}
		
		String strDownloadUrl = dInfo.strFileUrl;
		Log.d("Rmd1.0.5", "Download URL:");
		Log.d("Rmd1.0.5", strDownloadUrl);
		DownloadAppFileTask downloadTask = new DownloadAppFileTask(
				DataCenter.getInstance().getApplicationContext(), cb);
		downloadTask.setUrl(strDownloadUrl);
		// The same save-path rule as addDownloadTask: a path containing ".apk" saves into its
		// parent directory.
		if (dInfo.strLocalPath.lastIndexOf(".apk") == -1) {
			downloadTask.setSavePath(dInfo.strLocalPath);
		} else {
			File f = new File(dInfo.strLocalPath);
			downloadTask.setSavePath(f.getParent());
		}
		downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
		downloadTask.setAppBitmap(dInfo.bitmap);
		if (dInfo.nCookie != 0) {
			RequestQueue.submitWithId(dInfo.nCookie, downloadTask, null, false);
		} else {
			RequestQueue.submit(downloadTask, null, false);
		}
		//更改状态
		dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
	}
	
	/**
	 * 取消下载任务
	 * @param dInfo 下载信息
	 */
	public static void cancelTask(DownloadInfo dInfo) {
		// Only a task that RequestQueue reports running under the entry's cookie is cancelled and
		// marked canceled. The entry is written to the database either way, so an entry that is
		// not running is stored with its status unchanged.
		if (dInfo != null) {
			BaseTask httpAsync = RequestQueue.getInstance().getRunning(dInfo.nCookie);
			if (httpAsync != null) {
				httpAsync.cancelTask();
				dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_CANCEL;
			}
			DataCenter.getInstance().getDB().addDownloadInfo(dInfo);
		}
	}
	
	/**
	 * 切换任务到Wifi网络
	 */
	public static void swithTaskToWiFi() {
		// Every non-null entry is cancelled, then flagged for WiFi and set to the waiting-for-WiFi
		// status. That overwrites the canceled status cancelTask may have just set. This method
		// itself submits nothing.
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		if (listDownload == null) {
			return;
		}
		int i = 0;
		for (i = 0; i < listDownload.getSize(); i++) {
			DownloadInfo dInfo = listDownload.getAt(i);
			if (dInfo != null) {
				//先暂停掉
				cancelTask(dInfo);
				//设置任务为允许在wifi下载
				dInfo.bWiFiDownload = true;
				dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
			}
		}
	}
	
	/**
	 * 添加后台静默下载任务
	 */
	public static void addSilenceDownloadTask(AppInfo mAppInfo, ResultListener cb) {
		// There is no nStatus 0 check here, so a queued entry is not refused up front. Only a
		// return of 0 from RequestQueue shows the toast, and nStatus is not set to queued
		// afterwards.
		if (mAppInfo == null) {
			return;
		}
		
		Context appContext = DataCenter.getInstance().getApplicationContext();
		String strDownloadUrl = ParamsUtil.getDownloadUrl(mAppInfo);

		Log.d("Rmd1.0.5", "Download URL:");
		Log.d("Rmd1.0.5", strDownloadUrl);
		// The silent task takes its id and name through setAppInfo and is given no icon bitmap,
		// unlike the interactive tasks.
		SlienceDownloadAppFileTask downloadTask = new SlienceDownloadAppFileTask(appContext, cb);
		downloadTask.setUrl(strDownloadUrl);
		downloadTask.setSavePath(Settings.getAppDownloadPath(appContext));
		downloadTask.setAppInfo(mAppInfo.appId, mAppInfo.name);
		
		//查看队列
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		DownloadInfo dInfo = null;
		if (listDownload != null) {
			dInfo = listDownload.getDownloadInfoByUrl(strDownloadUrl);
		}
		int nRet = -1;
		if (dInfo != null) {
			// Only the resume branch marks the entry as waiting for WiFi before calling
			// submitWithId. The fresh-submit branches leave any status untouched.
			if (dInfo.nCookie != 0) {// 继续下载
				//设置任务为允许在wifi下载
				dInfo.bWiFiDownload = true;
				dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
				nRet = RequestQueue.submitWithId(dInfo.nCookie, 
						downloadTask, null, false);
			} else {// 重新下载
				listDownload.deleteDownloadInfo(dInfo.strAppKey);
				nRet = RequestQueue.submit(downloadTask, null, false);
			}
		} else {
			nRet = RequestQueue.submit(downloadTask, null, false);
		}
		if (nRet == 0) {
			DialogHelper.showToast(appContext, mAppInfo.name + "已经在下载队列中");
		}
	}
	
	/**
	 * 继续后台静默下载任务
	 * @param dInfo 下载信息
	 */
	public static void continueSilenceDownloadTask(DownloadInfo dInfo) {
		// Takes no callback and shows no toast, so the submit results below are ignored.
		if (dInfo == null) {
			return;
		}
		
		// Unlike the other DownloadInfo paths, this returns early when the list is absent, because
		// the zero-cookie branch deletes from it.
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		if (listDownload == null) {
			return;
		}
		
		String strDownloadUrl = dInfo.strFileUrl;
		SlienceDownloadAppFileTask downloadTask = new SlienceDownloadAppFileTask(
				DataCenter.getInstance().getApplicationContext(), null);
		downloadTask.setUrl(strDownloadUrl);
		// The same rule as the other DownloadInfo paths: a path containing ".apk" saves into its
		// parent directory.
		if (dInfo.strLocalPath.lastIndexOf(".apk") == -1) {
			downloadTask.setSavePath(dInfo.strLocalPath);
		} else {
			File f = new File(dInfo.strLocalPath);
			downloadTask.setSavePath(f.getParent());
		}
		downloadTask.setAppInfo(dInfo.strAppKey, dInfo.strFileTitle);
		
		// Resumes through the stored cookie after flagging the entry for WiFi. A zero cookie drops
		// the entry and starts over with a new submit.
		if (dInfo.nCookie != 0) {// 继续下载
			//设置任务为允许在wifi下载
			dInfo.bWiFiDownload = true;
			dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
			RequestQueue.submitWithId(dInfo.nCookie, downloadTask, null, false);
		} else {// 重新下载
			listDownload.deleteDownloadInfo(dInfo.strAppKey);
			RequestQueue.submit(downloadTask, null, false);
		}
		
		// Logged after submission on both branches, whatever RequestQueue returned.
		Log.d("Rmd1.0.5", "Begin to silence download: " + dInfo.strFileTitle);
		Log.d("Rmd1.0.5", "URL: " + dInfo.strFileUrl);
	}
}
