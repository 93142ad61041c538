/*
 * Coordinates the recommendation SDK's app lifecycle. One shared instance runs two download loops
 * on a Handler: one retries failed downloads and re-posts itself, the other starts downloads that
 * wait for WiFi. Static helpers compare stored timestamps with the current time to decide when to
 * submit list, name, notify and log requests to RequestQueue. Install state comes from comparing
 * the installed package version and the downloaded file on disk with each AppInfo, and every
 * member reads lists from DataCenter, which init sets up.
 */
package com.quararex.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.util.PackageUtil;
import com.quararex.recommend.util.FileUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.task.GetAppNameListTask;
import com.quararex.recommend.task.GetNotifyInfoTask;
import com.quararex.recommend.task.ReportDownloadInfoTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.ParamsUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.TaskUtil;

import java.util.ArrayList;

public class AppManager {
	/**
	 * Built with the no-arg constructor, so it posts to the Looper of the thread that first loads
	 * this class; both download runnables are scheduled and re-scheduled here.
	 */
	private Handler downloadHandler = new Handler();
	
	private static AppManager instance = new AppManager();
	public static AppManager getInstance() {
		return instance;
	}
	
	private AppManager() {
		
	}
	/**
	 * Initializes DataCenter with the activity and arms the silence-download loop to make its
	 * first pass after SILENCE_BEGIN_DOWNLOAD, which is 5 minutes.
	 */
	public void init(Activity activity)
	{
		DataCenter.getInstance().init(activity);
		downloadHandler.postDelayed(runSilenceDownloadTask, Const.Delays.SILENCE_BEGIN_DOWNLOAD);
	}
	
	/**
	 * Each call posts one more delayed run; this is how the silence loop starts again after it has
	 * stopped itself for lack of network, WiFi or entries.
	 */
	public void wakeupSilenceDownload()
	{
		downloadHandler.postDelayed(runSilenceDownloadTask, Const.Delays.SILENCE_BEGIN_DOWNLOAD);
	}

	/**
	 * Schedules a single WiFi pass 10 seconds out; the WiFi runnable never re-posts itself.
	 */
	public void wakeupWiFiDownload()
	{
		downloadHandler.postDelayed(runWiFiDownloadTask, Const.Delays.WAKEUP_WIFI);
	}
	/**
	 * Retries failed downloads in the background. It stops without re-posting when there is no
	 * network, when WiFi-only downloading is on and the link is not WiFi, or when the download
	 * list is empty; otherwise it re-arms itself.
	 */
	private Runnable runSilenceDownloadTask = new Runnable()
    {
		public void run()
        {
        	if(!NetInfo.isHasNetwork()) {
        		Log.d(Const.Tag, "Silence Download canceled: No Network");
        		return;
        	}
        	
        	// Mobile data is allowed only when the WiFi-download preference is off.
        	if(!NetInfo.isWifi() && PrefUtil.isWifiDownload()) {
        		Log.d(Const.Tag, "Silence Download canceled: No WiFi");
        		return;
        	}
        	
        	DownloadInfoList dInfoList = DataCenter.getInstance().listDownload;
        	if(dInfoList == null || dInfoList.getSize() == 0) {
        		return;
        	}

        	// Nothing has failed, so it polls slowly: 300,000 × 12 = 3,600,000 ms, one hour.
        	if(dInfoList.getFailedSize() == 0) {
        		downloadHandler.postDelayed(runSilenceDownloadTask, Const.Delays.SILENCE_PERIORD_DOWNLOAD*12);
        		return;
        	}
        	
        	for(int i=0; i < dInfoList.getSize(); i++) {
        		DownloadInfo dInfo = dInfoList.getAt(i);
        		if(dInfo == null) continue;
        		// status 2: failed download
        		if(dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED)
        			TaskUtil.continueSilenceDownloadTask(dInfo);
        	}

    		// After retrying it checks again soon: 300,000 / 5 = 60,000 ms, one minute, so retries
    		// keep coming while failures remain.
    		downloadHandler.postDelayed(runSilenceDownloadTask, Const.Delays.SILENCE_PERIORD_DOWNLOAD/5);

        }
    };
	/**
	 * Starts every download that is waiting for WiFi once a WiFi link is present; the WAITINGWIFI
	 * count lets it return before scanning when there is nothing to start.
	 */
	private Runnable runWiFiDownloadTask = new Runnable()
    {
		public void run()
        {
        	if(!NetInfo.isHasNetwork()) {
        		Log.d(Const.Tag, "WIFI Download canceled: No Network");
        		return;
        	}
        	
        	if(!NetInfo.isWifi()) {
        		Log.d(Const.Tag, "WIFI Download canceled: No WiFi");
        		return;
        	}
        	
        	DownloadInfoList dInfoList = DataCenter.getInstance().listDownload;
        	if(dInfoList == null || dInfoList.getSize() == 0) {
        		return;
        	}
        	
        	if(dInfoList.getWiFiDownloadSize() == 0) {
        		return;
        	}
        	
        	for(int i=0; i < dInfoList.getSize(); i++) {
        		DownloadInfo dInfo = dInfoList.getAt(i);
        		if(dInfo == null) continue;
        		// status 3: waiting for WiFi
        		if(dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
        			TaskUtil.continueDownloadTask(dInfo, null);
                	Log.d(Const.Tag, "Begin to WIFI download: " + dInfo.strFileTitle);
                	Log.d(Const.Tag, "URL: " + dInfo.strFileUrl);
        		}
        	}
        }
    };
	
	/**
	 * Queues an update download, sharing the caller's listener, for each app marked
	 * INSTALL_STATUS_UNUPDATE; the updateable count lets it return early without scanning.
	 */
	public void updateAllApp(ResultListener cb) {
		AppInfoList appInfoList = DataCenter.getInstance().listAppInfo;
		if(appInfoList == null || appInfoList.getSize() == 0) return;
    	
		int nUpdateableNum = appInfoList.getUpdateableAppNum();
		if(nUpdateableNum == 0) return;
		
    	for(int i=0; i < appInfoList.getSize(); i++) {
    		AppInfo appInfo = appInfoList.getAt(i);
    		if(appInfo == null) continue;
    		if(appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)
    			TaskUtil.addUpdateDownloadTask(appInfo, cb);
    	}
	}
	
	/**
	 * Recomputes each app's install state and compares it with the stored one. Installed to
	 * uninstalled reports uninstall, downloaded to installed reports install, and
	 * update-downloaded to installed reports update_install, each with a stat event and a report
	 * request. The stored state is overwritten only at the end of each iteration, so the
	 * comparison has to come first or no change would be seen.
	 */
	public void refreshAppInfoStatus() {
		Context appContext =  DataCenter.getInstance().getApplicationContext(); 
		if(appContext == null) return;
		
		AppInfoList appList = DataCenter.getInstance().getAppInfoList();
		if(appList == null) return;
		
		for(AppInfo appInfo : appList.getListArrayData()) {
			if(appInfo == null) continue;
			int nCurrentInstallStatus = getAppInstallStatus(appContext, appInfo.pkgName, appInfo.pkgVersionCode);
			ReportDownloadInfoTask task = new ReportDownloadInfoTask(appContext, null);
			Bundle params = ParamsUtil.getReportDownloadParam(appContext, appInfo, true);
			boolean bInstalled = false;
			
			if(nCurrentInstallStatus == AppInfo.INSTALL_STATUS_UNINSTALL && appInfo.installStatus == AppInfo.INSTALL_STATUS_INSTALLED) {
				StatAgent.onEvent("uninstall_success", appInfo.appId);
				
				params.putString(Const.Params.PARAM_STATUS, "uninstall");
				RequestQueue.submit(task, params, false);
			}
			else if(nCurrentInstallStatus == AppInfo.INSTALL_STATUS_INSTALLED && appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED) {
				StatAgent.onEvent("install_success", appInfo.appId);
				
				params.putString(Const.Params.PARAM_STATUS, "install");
				RequestQueue.submit(task, params, false);
				bInstalled = true;
			}
			else if(nCurrentInstallStatus == AppInfo.INSTALL_STATUS_INSTALLED && appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
				StatAgent.onEvent("install_success", appInfo.appId);
				
				params.putString(Const.Params.PARAM_STATUS, "update_install");
				RequestQueue.submit(task, params, false);
				bInstalled = true;
			}
			// After an install, the finished download entry is dropped. When DownloadActivity is
			// open it does the removal so its view stays in step; otherwise the entry is removed
			// directly from the in-memory list and from the database.
			if(bInstalled) {
				DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
				DownloadInfo dInfo = downloadList.getDownloadInfo(appInfo.appId);
				if(dInfo != null) {
					NotificationHelper.getInstance().cancelNotification(dInfo.nCookie);
					if(DownloadActivity.getInstance() != null) {
						DownloadActivity.getInstance().removeTaskByKey(appInfo.appId);
					}
					else {
						downloadList.deleteDownloadInfo(appInfo.appId);
						DataCenter.getInstance().getDB().deleteDownloadInfo(appInfo.appId);
					}
				}
			}
			
			appInfo.setInstallStatus(appContext);
		}
	}
	
	/**
	 * True only when a download record for the package has the same version code and its local
	 * file exists with a non-zero size equal to the recorded size; for example, 1,048,576 bytes
	 * recorded but 524,288 on disk gives false.
	 */
	private static boolean isAppDownload(String pkgName, int pkgVersionCode)	{
		DownloadInfoList dList = DataCenter.getInstance().listDownload;
		DownloadInfo dInfo = dList.getDownloadInfoByPkgName(pkgName);
		
		if(dInfo == null) return false;
		if(dInfo.nPkgVersionCode != pkgVersionCode) return false;
		
		long nTotalSize = dInfo.nFileSize;
		String strPath = dInfo.strLocalPath;
		if(!FileUtil.fileExists(strPath)) return false;
		long nRealSize = FileUtil.getFileSize(strPath);
		if(nRealSize == nTotalSize && nTotalSize != 0) {
			return true;
		}
		else {
			Log.d(Const.Tag,"not equal");
		}

		return false;
	}
	
	//return 0: update
	//return 1: install
	//return 2: download
	//return 3: none
	//return 4: installed
	public static int getAppInstallStatus(Context context, String pkgName, int pkgVersionCode) 
	{		
		// An installed package whose versionCode is lower than the offered one maps to an update
		// state, otherwise to installed. A NameNotFoundException leaves pkgInfo null, so an
		// uninstalled package falls through to the download check.
		PackageManager pm = context.getPackageManager();
		if(pm == null) 
		{
			return AppInfo.INSTALL_STATUS_UNINSTALL;
		}
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// installed
		if(pkgInfo != null)
		{
			//need to update
			if(pkgVersionCode > pkgInfo.versionCode)
			{
				if(isAppDownload(pkgName,pkgVersionCode))
				{
					return AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED;
				}
				else
				{
					return AppInfo.INSTALL_STATUS_UNUPDATE;
				}
			}
			else
				return AppInfo.INSTALL_STATUS_INSTALLED;
		}

    	if(isAppDownload(pkgName,pkgVersionCode))
    	{
    		return AppInfo.INSTALL_STATUS_DOWNLOADED;
    	}

    	return AppInfo.INSTALL_STATUS_UNINSTALL;
	}

    public static String getAppId(Context context) 
    {
		return PackageUtil.getMetaData(context, "RECOMMEND_APPID");
    }

	/**
	 * Queues a name-list request only when the cached time is more than GET_APP_NAME (7 days) old,
	 * and returns true exactly when it queued one. A cached time of 0 makes the distance the whole
	 * current epoch time, so that case always fetches.
	 */
	public static boolean updateAppNameCache(Context context, ResultListener cb) 
	{
		long nAppNameCachedTime = PrefUtil.getAppNameListCacheTime(context);
		
		long nDistance = System.currentTimeMillis() - nAppNameCachedTime;
		if(nDistance > Const.Intervals.GET_APP_NAME)
		{
			Log.d(Const.Tag, "AppNameList is outofdate , Distance is " + nDistance);
			
			GetAppNameListTask task = new GetAppNameListTask(context, cb);
			Bundle params = ParamsUtil.getCommonParams(context);
			RequestQueue.submit(task, params, true);
			
			return true;
		}
		else 
		{		
			Log.d(Const.Tag, "AppNameList is not outofdate, Distance is " + nDistance);
		}
		return false;
	}
	
	/**
	 * Uses the same staleness test as the name cache, but with >= and a one-day interval, so a
	 * distance of exactly 86,400,000 ms triggers a fetch.
	 */
	public static boolean updateAppListCache(Context context, ResultListener cb) 
	{
		long nTime = PrefUtil.getAppListCacheTime(context);
		
		long nDistance = System.currentTimeMillis() - nTime;
		if(nDistance >= Const.Intervals.GET_APP_LIST)
		{
			Log.d(Const.Tag, "AppList is outofdate , Distance is " + nDistance);
			GetAppListTask getAppListTask = new GetAppListTask(context, cb);
			Bundle params = ParamsUtil.getAppListParams(context);
			RequestQueue.submit(getAppListTask, params, true);
			
			return true;
		}
		else 
		{		
			Log.d(Const.Tag, "AppList is not outofdate, Distance is " + nDistance);
		}
		return false;
	}
	
	/**
	 * Skips the cache-time check, always queues a fetch and returns true.
	 */
	public static boolean updateAppListNow(Context context, ResultListener cb) 
	{
		Log.d(Const.Tag, "Update App List Now");
		
		GetAppListTask getAppListTask = new GetAppListTask(context, cb);
		Bundle params = ParamsUtil.getAppListParams(context);
		RequestQueue.submit(getAppListTask, params, true);
		
		return true;
	}
	
	/**
	 * Runs only when 6 hours (21,600,000 ms) or more have passed since the stored time. It builds
	 * the upload body before queueing: the task's log bytes are attached as file data and no
	 * Bundle params are sent.
	 */
	public static boolean uploadActionLog(Context context, ResultListener cb)
	{
		long nTime = PrefUtil.getActionLogCacheTime(context);
		
		Log.d(Const.Tag, "Last upload action log time is  " + nTime);

		long nDistance = System.currentTimeMillis() - nTime;
		if(nDistance >= Const.Intervals.UPLOAD_ACTION_LOG)
		{
			Log.d(Const.Tag, "ActionLog is outofdate , Distance is " + nDistance);
			UploadActionLogTask task = new UploadActionLogTask(context, cb);
			byte[] data = task.getStatLogData();
			task.setFileData(data);
			RequestQueue.submit(task, null, true);
			
			return true;
		}
		else 
		{		
			Log.d(Const.Tag, "ActionLog is not outofdate, Distance is " + nDistance);
		}
		return false;
	}

	/**
	 * Throttles by week rather than by interval. The last upload time comes from a file and is 0
	 * when the file is missing or empty, and an upload is queued when MiscUtil.isSameWeek says now
	 * and that time are not in the same week.
	 */
	public static boolean uploadAppInfo(Context context, ResultListener cb) {

		long lastTime = 0;
		
		String contents = MiscUtil.readFile(Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME);
		if(contents != null && contents.length() > 0) {
			// Long.valueOf throws NumberFormatException if the file holds anything but a decimal
			// number.
			lastTime = Long.valueOf(contents);
			Log.d(Const.Tag, "last upload app info time: " + lastTime);
		}
		else {
			Log.d(Const.Tag, "last upload app info time: 0");
		}
		
		boolean isSame = MiscUtil.isSameWeek(System.currentTimeMillis(), lastTime);
		if(!isSame)
		{
			Log.d(Const.Tag, "AppInfo is outofdate , begin to upload");

			UploadAppInfoTask task = new UploadAppInfoTask(context, cb);
			byte[] data = task.getAppInfoData();
			task.setFileData(data);
			RequestQueue.submit(task, null, true);
			
			return true;
		}
		return false;
	}

	/**
	 * First reconciles the notify timestamp kept in preferences with the copy in a file: it takes
	 * the larger and writes it back to both. Then, if more than a day has passed since the last
	 * notify check, it queues a request carrying that timestamp and the interface version. Returns
	 * true in every case.
	 */
	public static boolean checkNotify(Context context, ResultListener cb) {
		long prefTimestamp = PrefUtil.getNotifyCacheTimestamp(context);
		long sdTimestamp = 0;
		String fileTimestamp = MiscUtil.readFile(Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);
		if(!StringUtil.isEmpty(fileTimestamp))
		{
			sdTimestamp = Long.parseLong(fileTimestamp);
		}
		
		// For example, prefs 1000 and file 2500 give 2500, which is written to both; an empty file
		// counts as 0.
		long lLastTimestamp = Math.max(prefTimestamp, sdTimestamp);
		
		PrefUtil.setNotifyCacheTimestamp(context,String.valueOf(lLastTimestamp));
		MiscUtil.writeFile(String.valueOf(lLastTimestamp),Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);
		
	
		long lLastGetNotifyTime = PrefUtil.getNotifyCacheTime(context);
		long nDistance = System.currentTimeMillis() - lLastGetNotifyTime;
		if (nDistance > Const.Intervals.GET_NOTIFY) 
		{
			Log.d(Const.Tag, "begin to check notify, distance is " + nDistance);
			GetNotifyInfoTask task = new GetNotifyInfoTask(context, cb);
			Bundle params = ParamsUtil.getCommonParams(context);
			// add v params
			params.putString(Const.Params.PARAM_V, Const.INTERFACE_V);
			params.putString(Const.Params.PARAM_TIMESTAMP, String.valueOf(lLastTimestamp));
			RequestQueue.submit(task, params, true);
		}
		
		Log.d(Const.Tag, "notify is not outofdate, distance is " + nDistance);

		return true;
	}

	/**
	 * Replaces the stored brief app list and flags which apps are new. On the first save, when the
	 * database holds no ids, nothing is marked new. Otherwise every old row is deleted, then each
	 * incoming app is re-added and marked new only if its id was not stored before.
	 */
	public static void saveBriefAppList(Context context, AppInfoList appInfoList) 
	{
		if(appInfoList == null || appInfoList.getSize() == 0) return;
		Log.d(Const.Tag,"begin to saveAppList");
		AppDBHelper db = DataCenter.getInstance().getDB();
		ArrayList<String> oldAppList = DataCenter.getInstance().getDB().getAppInfoIdList();
		if(oldAppList.size() == 0)
		{
			for(int i=0; i < appInfoList.getSize(); i++) 
			{
				AppInfo appInfo = appInfoList.getAt(i);
				if(appInfo != null) {
					appInfo.isNew = false;
					appInfo.setInstallStatus(context);
					db.addBriefAppInfo(appInfo);
				}
			}
		}
		else
		{
			for(int i=0; i< oldAppList.size(); i++)
			{
				DataCenter.getInstance().getDB().deleteAppInfoById(oldAppList.get(i));
			}
			
			for(int i=0; i < appInfoList.getSize(); i++) 
			{
				AppInfo appInfo = appInfoList.getAt(i);
				if(appInfo != null) {
					if(oldAppList.contains(appInfo.appId)) {
						appInfo.isNew = false;
					}
					else {
						appInfo.isNew = true;
					}
					appInfo.setInstallStatus(context);
					db.addBriefAppInfo(appInfo);
					// Because each id is removed once used, a second incoming entry with the same
					// id is marked new.
					oldAppList.remove(appInfo.appId);
				}
			}
		}
		
		DataCenter.getInstance().setAppInfoList(appInfoList);
	}

	/**
	 * Persists the full record and updates the matching entry in DataCenter's in-memory list.
	 */
	public static void saveAppInfo(Context context, AppInfo appInfo)
	{
		if(appInfo == null) return;
		
		Log.d(Const.Tag,"begin to save AppInfo");
		AppDBHelper db = DataCenter.getInstance().getDB();
		db.addAppInfo(appInfo);
		
		DataCenter.getInstance().listAppInfo.updateAppInfo(appInfo);
	}
}
