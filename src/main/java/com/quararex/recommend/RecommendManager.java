/*
 * Coordinates the recommendation download service. start and resume prepare
 * com.quararex.recommend.data.RecommendManager and restart two self-reposting loops: syncTask on
 * syncHandler every 400 ms and checkTask on checkHandler, while wakeupWiFiDownload fires a
 * one-shot wifi pass. The static check methods compare a stored timestamp, or the calendar week,
 * against the clock and only then submit a task to RequestQueue. getInstallState and isApkReady
 * derive an app's state from PackageManager and the download list; handleInstallChanges uses them
 * to report install, uninstall and update transitions, drop finished downloads and refresh each
 * AppInfo.
 */
package com.quararex.recommend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebView;

import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.FileUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stats.StatReporter;
import com.quararex.recommend.task2.AppListTask;
import com.quararex.recommend.task2.AppNameListTask;
import com.quararex.recommend.task2.DownloadManager;
import com.quararex.recommend.task2.NotifyInfoTask;
import com.quararex.recommend.task.ReportDownloadInfoTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.ui.AppHtmlActivity;
import com.quararex.recommend.ui.DownloadActivity;

import java.util.ArrayList;

public class RecommendManager {

	/**
	 * The singleton is built in a static initializer, so both handlers take the Looper of the
	 * thread that first loads this class, and posted runnables run on that thread.
	 */
	Handler syncHandler = new Handler();
	Handler checkHandler = new Handler();
	DownloadManager downloadManager = DownloadManager.getInstance();
	
	private static RecommendManager instance = new RecommendManager();
	
	public static RecommendManager getInstance() {
		return instance;
	}
	
	private RecommendManager() {
		
	}
	
	/**
	 * syncTask and checkTask repost themselves, so removing callbacks before posting keeps one
	 * copy of each loop; a second start without it would double their rate. The sync loop starts
	 * after 400 ms and the check loop after 120000 ms (two minutes).
	 */
	public void start(Context context) {
		
		com.quararex.recommend.data.RecommendManager.getInstance().init(context);
		syncHandler.removeCallbacks(syncTask);
		checkHandler.removeCallbacks(checkTask);
		syncHandler.postDelayed(syncTask, 400L);
		checkHandler.postDelayed(checkTask, 120000L);
		
	}
	
	/**
	 * Same restart as start, but the data-layer manager only has its context swapped instead of
	 * being initialized.
	 */
	public void resume(Context parent) {
		com.quararex.recommend.data.RecommendManager.getInstance().setupContext(parent);
		syncHandler.removeCallbacks(syncTask);
		checkHandler.removeCallbacks(checkTask);
		syncHandler.postDelayed(syncTask, 400L);
		checkHandler.postDelayed(checkTask, 120000L);
	}

	public void scheduleCheck() {
		checkHandler.removeCallbacks(checkTask);
		checkHandler.postDelayed(checkTask, 120000L);
	}
	
	/**
	 * Posts the wifi pass once after 20000 ms without removing earlier posts, so several calls
	 * queue several passes; WiFiDownloadRunnable does not repost itself.
	 */
	public void wakeupWiFiDownload() {
		syncHandler.postDelayed(wifiDownloadTask, 20000L);
		
		scheduleCheck();
	}
	
	
	/**
	 * These field initializers run after the handlers and downloadManager above, which the runnables
	 * reach through this manager.
	 */
	Runnable syncTask = new SyncRunnable(this);
	Runnable checkTask = new CheckRunnable(this);
	private Runnable wifiDownloadTask = new WiFiDownloadRunnable(this);
	


	/**
	 * JS caller method 
	 * @param pkgName
	 * @param status
	 */
	public static void notifyWebView(String pkgName, int status) {
		// Does nothing unless the HTML5 view is chosen, or while no html activity instance exists.
		if (!com.quararex.recommend.data.RecommendManager.getInstance().isHtml5) {
			return;
		}
		
		if (AppHtmlActivity.getInstance() == null) {
			return;
		}
		
		WebView webView = AppHtmlActivity.getInstance().getWebView();
		if (webView != null) {
			// status is an int and goes in raw; only pkgName needs escaping to sit inside the
			// single-quoted literal.
			webView.loadUrl("javascript:WebJS.setAppStatus('" + escapeJsString(pkgName) + "'," + status + ")");
		}
	}
	
	private static String escapeJsString(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * refresh the app's status and pass it on to the web page
	 * @param info
	 */
	public static void reportInstallStatus(AppInfo info) {
		// installStatus is refreshed through setInstallStatus and then mapped to the page's codes:
		// INSTALLED 0, UNINSTALL 1, UNUPDATE 2, DOWNLOADED or UPDATEDOWNLOADED 3, anything else 1.
		if (info == null)
			return;
		
		Context context = com.quararex.recommend.data.RecommendManager.getInstance().getContext();
		if (context == null)
			return;
		
		info.setInstallStatus(context);
		int status = info.installStatus;
		if (status == AppInfo.INSTALL_STATUS_INSTALLED) {
			notifyWebView(info.pkgName, 0);
		} else if ( status == AppInfo.INSTALL_STATUS_UNINSTALL) {						
			notifyWebView(info.pkgName, 1);
		} else if (status == AppInfo.INSTALL_STATUS_UNUPDATE) {
			notifyWebView(info.pkgName, 2);
		} else if (status == AppInfo.INSTALL_STATUS_DOWNLOADED || status == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
			notifyWebView(info.pkgName, 3);
		} else {
			notifyWebView(info.pkgName, 1);
		}
		
	}
	
	/**
	 * on application install state changed
	 */
	public void handleInstallChanges() {
		// Each listed app compares a fresh getInstallState with its cached installStatus. The
		// refresh at the end of the loop means the next call compares against the new state, so
		// each change is reported once.
		Context context = com.quararex.recommend.data.RecommendManager.getInstance().getContext();
		if (context == null)
			return;
		
		AppInfoList appInfoList = com.quararex.recommend.data.RecommendManager.getInstance().getAppInfoList();
		if (appInfoList == null)
			return;
		
		ArrayList<AppInfo> appInfos = appInfoList.getListArrayData();
		for (AppInfo info : appInfos) {
			if (info == null)
				continue;
			
			int installState = getInstallState(context, info.pkgName, info.pkgVersionCode);
			
			
			// A report task and bundle are built for every app, but one is submitted only on a
			// transition below and only when buildAppBundle returns non-null.
			ReportDownloadInfoTask report = new ReportDownloadInfoTask(context, null);
			Bundle bundle = RequestParams.buildAppBundle(info, true);
			boolean deleteDownloadInfo = false;
			
			// UNINSTALL after INSTALLED or UNUPDATE is an uninstall; INSTALLED after DOWNLOADED is
			// an install, and after UNUPDATE or UPDATEDOWNLOADED an update. Any other pair reports
			// nothing.
			if (installState == AppInfo.INSTALL_STATUS_UNINSTALL && (info.installStatus == AppInfo.INSTALL_STATUS_INSTALLED || info.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)) {
				// app uninstalled
				StatReporter.recordStat("uninstall_success", info.appId);
				reportInstallStatus(info);
				if (bundle != null) {
					bundle.putString("status", "uninstall");
					RequestQueue.submit(report, bundle, false);
				}
			} else if (installState == AppInfo.INSTALL_STATUS_INSTALLED && info.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED) {
				// app installed
				StatReporter.recordStat("install_success", info.appId);
				reportInstallStatus(info);
				if (bundle != null) {
					bundle.putString("status", "install");
					RequestQueue.submit(report, bundle, false);
				}
				deleteDownloadInfo = true;
			} else if (installState == AppInfo.INSTALL_STATUS_INSTALLED && (info.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE || info.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED)) {
				// app updated
				StatReporter.recordStat("install_success", info.appId);
				reportInstallStatus(info);
				if (bundle != null) {
					bundle.putString("status", "update_install");
					RequestQueue.submit(report, bundle, false);
				}
				deleteDownloadInfo = true;
			}
			
			if (deleteDownloadInfo) {
				DownloadInfoList tasks = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
				DownloadInfo task = tasks.getDownloadInfo(info.appId);
				if (task != null) {
					NotificationHelper.getInstance().cancelNotification(task.nCookie);
					
					// While a download screen instance exists, removal goes through its
					// removeTaskByKey; otherwise the task is dropped here from both the in-memory
					// list and the database.
					if (DownloadActivity.getInstance() != null) {
						DownloadActivity.getInstance().removeTaskByKey(info.appId);
					} else {
						tasks.deleteDownloadInfo(info.appId);
						com.quararex.recommend.data.RecommendManager.getInstance().getDatabase().deleteDownloadByKey(info.appId);
					}
				}
			}
			
			info.setInstallStatus(context);
		}
	}

	/**
	 * check if the specified application package file is downloaded
	 * 
	 * @param packageName
	 * @param versionCode
	 * @return
	 */
	public static boolean isApkReady(String packageName, int versionCode) {
		// Ready only when a task exists for the package, its versionCode matches, the file exists,
		// and its size equals nFileSize and is nonzero. A partial or empty file is never ready.
		DownloadInfoList tasks = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		DownloadInfo task = tasks.getDownloadInfoByPkgName(packageName);
		if (task == null) {
			return false;
		} else {
			if (task.nPkgVersionCode != versionCode)
				return false;
			
			long len = task.nFileSize;
			String path = task.strLocalPath;
			
			if (!FileUtil.fileExists(path)) {
				return false;
			} else {
				long fileLen = FileUtil.getFileSize(path);
				if (fileLen == len && fileLen != 0) {
					return true;
				} else {
					Log.d("Rmd1.0.6h", "not equal");
					return false;
				}
			}
		}
	}
	
	/**
	 * get package installation state:
	 * 4 installed, 2 older version installed, 0 older version installed and new apk downloaded,
	 * 1 not installed but apk downloaded, 3 not installed
	 * @param context
	 * @param packageName
	 * @param versionCode
	 * @return
	 */
	public static int getInstallState(Context context, String packageName, int versionCode) {
		// A null context or PackageManager gives UNINSTALL. Example: installed versionCode 5 and
		// offered 7 gives UPDATEDOWNLOADED when isApkReady holds, else UNUPDATE, while an offer of
		// 5 or lower gives INSTALLED. For a missing package the catch returns DOWNLOADED when the
		// apk is ready; otherwise pInfo stays null and the else branch yields UNINSTALL.
		if (context == null)
			return AppInfo.INSTALL_STATUS_UNINSTALL;
		
		PackageManager pm = context.getPackageManager();
		if (pm == null)
			return AppInfo.INSTALL_STATUS_UNINSTALL;
		
		int status = AppInfo.INSTALL_STATUS_UNINSTALL;
		
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			
			if (isApkReady(packageName, versionCode)) {
				status = AppInfo.INSTALL_STATUS_DOWNLOADED;
				return status;
			}
		}
		
		if (pInfo != null) {
			if (versionCode > pInfo.versionCode) {
				if (isApkReady(packageName, versionCode)) {
					status = AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED;
				} else {
					status = AppInfo.INSTALL_STATUS_UNUPDATE;
				}
			} else 
				status = AppInfo.INSTALL_STATUS_INSTALLED;
		} else {
			if (isApkReady(packageName, versionCode)) {
				status = AppInfo.INSTALL_STATUS_DOWNLOADED;
			} else {
				status = AppInfo.INSTALL_STATUS_UNINSTALL;
			}
		}
		
		return status;
	}
	

	
	
	
	/**
	 * check if AppNameList is outofdate
	 * @param context
	 * @param listener
	 * @return if send request
	 */
	public static boolean checkAppName(Context context, ResultListener listener) {
		// Milliseconds elapsed since the stored l_time_getappname stamp decide the request; this
		// method never writes that stamp. A stamp ahead of the clock gives a negative distance and
		// so no request while GET_APP_NAME is positive.
		long lastSyncTime = PrefsUtil.readTimestamp(context, "l_time_getappname");
		long l_current = System.currentTimeMillis();
		
		long dis =  (l_current - lastSyncTime);//ms
		if (dis >= Const.Intervals.GET_APP_NAME) {
			Log.d("Rmd1.0.6h", "AppNameList is outofdate , Distance is " + dis);
			 
			AppNameListTask nameListTask = new AppNameListTask(context, listener);
			Bundle nameListParam = RequestParams.buildBaseBundle();
			RequestQueue.submit(nameListTask, nameListParam, true);
			
			return true;
		} else {
			Log.d("Rmd1.0.6h", "AppNameList is not outofdate, Distance is " + dis);
			
			return false;
		}
	}
	
	/**
	 * check if AppList is outofdate
	 * @param context
	 * @param listener
	 * @return has send request
	 */
	public static boolean checkAppList(Context context, ResultListener listener) {
		// Requests once GET_APP_LIST has elapsed, and also when the cached list is null or empty
		// even if still fresh. Each request records and sends the into_listActivity stat.
		if (context == null)
			return false;
		
		long lastListTimepoint = PrefsUtil.getAppListTime(context);
		long l_current = System.currentTimeMillis();
		long delta = l_current  - lastListTimepoint;
		
		if (delta >= Const.Intervals.GET_APP_LIST) {
			Log.d("Rmd1.0.6h", "AppList is outofdate , Distance is " + delta);
			
			StatReporter.recordStat("into_listActivity");
			StatReporter.sendStatus("into_listActivity");
			
			AppListTask listTask = new AppListTask(context, listener);
			Bundle listParam = RequestParams.buildInstalledBundle(context);
			RequestQueue.submit(listTask, listParam, true);
			return true;
		} else {
			AppInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().getAppInfoList();
			if (list == null || list.getSize() == 0) {
				Log.d("Rmd1.0.6h", "AppList is null , force to request " + delta);
				
				StatReporter.recordStat("into_listActivity");
				StatReporter.sendStatus("into_listActivity");
				
				AppListTask listTask = new AppListTask(context, listener);
				Bundle listParam = RequestParams.buildInstalledBundle(context);
				RequestQueue.submit(listTask, listParam, true);
				return true;
			}
			Log.d("Rmd1.0.6h", "AppList is not outofdate, Distance is " + delta);
			return false;
		}
	}
	
	/**
	 * application list task
	 * @param context
	 * @param listener
	 * @return should update?
	 */
	public static boolean requestAppList(Context context, ResultListener listener) {
		// Unconditional form of checkAppList's request: it always submits and always returns true.
		AppListTask listTask = new AppListTask(context, listener);
		Bundle listParam = RequestParams.buildInstalledBundle(context);
		RequestQueue.submit(listTask, listParam, true);
		
		StatReporter.recordStat("into_listActivity");
		StatReporter.sendStatus("into_listActivity");
		
		return true;
	}
	
	/**
	 * check if ActionLog is outofdate
	 * @param context
	 * @param listener
	 * @return
	 */
	public static boolean checkActionLog(Context context, ResultListener listener) {
		// Returns true once UPLOAD_ACTION_LOG has elapsed even when getStatLogData gives null and
		// nothing is submitted, so the result tells whether the interval passed, not whether an
		// upload started.
		if (context == null)
			return false;
		
		long lastUploadLogTime = PrefsUtil.getUploadLogTime(context);
		long l_current = System.currentTimeMillis();
		long dis = l_current - lastUploadLogTime;
		if ( dis >= Const.Intervals.UPLOAD_ACTION_LOG) {
			Log.d("Rmd1.0.6h", "ActionLog is outofdate , Distance is " + dis);
			UploadActionLogTask uploadTask = new UploadActionLogTask(context, listener);
			byte[] data = uploadTask.getStatLogData();
			if (data != null) {
				uploadTask.setFileData(data);
				RequestQueue.submit(uploadTask, null, true);
			} else {
				Log.d("Rmd1.0.6h", "UploadActionLogTask data is null");
			}
			return true;
		} else {
			Log.d("Rmd1.0.6h", "ActionLog is not outofdate, Distance is " + dis);
			return false;
		}
	}
	
	/**
	 * check if AppInfo is outofdate , if outofdate, begin to upload
	 * @param context
	 * @param listener
	 * @return if begin upload
	 */
	public static boolean checkAppInfo(Context context, ResultListener listener) {
		// Decides by calendar week. The last time comes from the file tj.rc read as a decimal
		// number, and an upload is due when its year or week number differs from now's. E.g. a
		// last upload in week 10 and now week 11 of the same year triggers one. A missing or empty
		// file leaves 0, the epoch, whose year differs from now.
		if (context == null)
			return false;
		
		long lastUploadTime = 0;
		
		String str = MiscUtil.readFile("tj.rc");
		if (str != null && str.length() > 0) {
			lastUploadTime = Long.valueOf(str);
			
			Log.d("Rmd1.0.6h", "last upload app info time: " + lastUploadTime);
		} else {
			Log.d("Rmd1.0.6h", "last upload app info time: " + 0);
		}
		
		long l_current = System.currentTimeMillis();
		
		boolean shouldUpload = false;
		Time t1 = new Time();
		t1.set(l_current);
		int year = t1.year;
		int currentWeek = t1.getWeekNumber();
		
		Time t2 = new Time();
		t2.set(lastUploadTime);
		if (t2.year != year || t2.getWeekNumber() != currentWeek) {
			shouldUpload = true;
		}
		
		if (shouldUpload) {
			Log.d("Rmd1.0.6h", "AppInfo is outofdate , begin to upload");
			UploadAppInfoTask uploadTask = new UploadAppInfoTask(context, listener);
			byte[] data = uploadTask.getAppInfoData();
			if (data != null) {
				uploadTask.setFileData(data);
                RequestQueue.submit(uploadTask, null, true);
			} else {
				Log.d("Rmd1.0.6h", "UploadAppInfoTask data is null");
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * check if notification need sync
	 * @param context
	 * @param listener
	 * @return
	 */
	public static boolean checkNotify(Context context, ResultListener listener) {
		// Merges two notify cursors, the file nt.rc (used only when numeric) and the
		// l_timestamp_notify pref, by taking the larger; e.g. file 500 and pref 300 give 500. That
		// value goes to PrefsUtil.setNotifyTime and nt.rc and is sent as timestamp. The request
		// goes out only when more than 21600000 ms (six hours) have passed since l_time_notifyad,
		// and the method always returns true.
		if (context == null)
			return false;
		
		long sdTimestamp = 0;
		long prefTimestamp = PrefsUtil.readTimestamp(context, "l_timestamp_notify");
		String str = MiscUtil.readFile("nt.rc");
		if (!TextUtils.isEmpty(str) && StringUtil.isNumeric(str)) {
			sdTimestamp = Long.parseLong(str);
		}
		
		long notiCursor = Math.max(sdTimestamp, prefTimestamp);
		PrefsUtil.setNotifyTime(context, notiCursor);
		MiscUtil.writeFile(String.valueOf(notiCursor), "nt.rc");
		
		long lastNotifyTimepoint = PrefsUtil.readTimestamp(context, "l_time_notifyad");
		long l_current = System.currentTimeMillis();
		long delta = (l_current - lastNotifyTimepoint);
		
		if (delta > 21600000L) {
			Log.d("Rmd1.0.6h", "begin to check notify, distance is " + delta);
			

			NotifyInfoTask notify = new NotifyInfoTask(context, listener);
			Bundle notifyParam = RequestParams.buildBaseBundle();
			notifyParam.putString("v", "6.0");
			notifyParam.putString("timestamp", String.valueOf(notiCursor));
			RequestQueue.submit(notify, notifyParam, true);
		} else {
			Log.d("Rmd1.0.6h", "notify is not outofdate, distance is " + delta);
		}
		
		return true;
	}
	
	/**
	 * persist local app list 
	 * @param context
	 * @param list
	 */
	public static void saveAppList(Context context, AppInfoList list) {
		// A null or empty list returns early and leaves stored data as it was. When apps were
		// shown before, all old rows are deleted, then apps already shown get isNew false and
		// others are judged by createTime in either direction of now. Each saved id is removed
		// from oldIds, so a duplicate appId later in the list is judged by createTime instead.
		if (context == null || list == null || list.getSize() == 0) {
			return;
		}
		Log.d("Rmd1.0.6h", "begin to saveAppList");
		
		AppDatabase db = com.quararex.recommend.data.RecommendManager.getInstance().getDatabase();
		if (db == null)
			return;
		
		ArrayList<String> oldIds = db.getShownAppIds();
		// clear old appinfo
		if (oldIds != null && oldIds.size() != 0) {
			for (int i = 0; i < oldIds.size(); i++) {
				db.deleteAppInfo(oldIds.get(i));
			}
			
			// apply new appinfo
			for (int i = 0; i < list.getSize(); i++) {
				AppInfo info = list.getAt(i);
				if (info == null)
					continue;
				
				if (oldIds.contains(info.appId)) {
					info.isNew = false;
				} else { 
					long l_current = System.currentTimeMillis();
					long delta = l_current - info.createTime;
					
					// apps newer than 14 days are marked as new
					if (Math.abs(delta) < 1209600000L) {
						info.isNew = true;
					} else {
						info.isNew = false;
					}
				}
				db.saveAppInfoFull(info);
				db.updateAppIsNew(info.appId, info.isNew);
				oldIds.remove(info.appId);
			}
		} else {
			// With no earlier ids nothing is marked new and each app's install status is refreshed
			// before saving; the other branch leaves installStatus untouched.
			for (int i = 0; i < list.getSize(); i++) {
				AppInfo info = list.getAt(i);
				if (info == null)
					continue;
				
				info.isNew = false;
				// update status
				info.setInstallStatus(context);
				
				db.saveAppInfoFull(info);
			}
		}
		
		// Both branches end by making this list the in-memory one.
		com.quararex.recommend.data.RecommendManager.getInstance().setAppInfoList(list);
	}


	/**
	 * save the app info and replace its list entry
	 * @param info
	 */
	public static void saveAppInfo(AppInfo info) {
		// Persists the info, then replaces its entry in the in-memory list.
		if (info == null)
			return;
		AppDatabase db = com.quararex.recommend.data.RecommendManager.getInstance().getDatabase();
		
		if (db != null) {
			db.saveAppInfo(info);
		}
		

		AppInfoList appInfoList = com.quararex.recommend.data.RecommendManager.getInstance().appInfoList;
		appInfoList.updateAppInfo(info);
	}
	
	/**
	 * queue an update download for every listed app whose installed version is older
	 */
	public void updateAllApp(ResultListener listener) {
		// Decides from the cached installStatus without refreshing it; only UNUPDATE matches, so
		// UPDATEDOWNLOADED apps are not queued again, and each match gets its own addTask with the
		// same listener.
		AppInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().getAppInfoList();
		if (list == null)
			return;
		for (int i = 0; i < list.getSize(); i++) {
			AppInfo info = list.getAt(i);
			if (info != null && info.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)
				downloadManager.addTask(info, listener);
		}
	}
}
