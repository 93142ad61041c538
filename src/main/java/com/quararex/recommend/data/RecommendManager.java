/*
 * Holds the recommendation state for the whole process in one lazily created instance: the
 * context, an AppDatabase, the in-memory app list and the download list. init or setupContext must
 * run before calls that use the database, because they create it and fill the download list from
 * r_downloaded while that list is empty. reloadAppInfoList fills the app list from shown rows only
 * while it is empty, and AppDatabase.getShownAppInfos reads the context back from this instance.
 */
package com.quararex.recommend.data;

import android.app.Activity;
import android.content.Context;

import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.PrefsUtil;

import java.util.Collections;

public class RecommendManager{
	public Context appContext;
	public ScreenInfo config = null;
	public String appId = "";
	public String phoneNum = "";
	public String appKey = "";
	public String sdid = "";
	public boolean isHtml5 = false;
	public String htmlVersion = "";
	public  AppInfoList appInfoList = new AppInfoList();
	public  DownloadInfoList downloadList = new DownloadInfoList();
	public  AppDatabase database = null;
	private static RecommendManager instance = null;

	/**
	 * Creates the instance on the first call; every caller then shares the same lists and
	 * database.
	 */
	public static RecommendManager getInstance() {
		if (instance == null)
			instance = new RecommendManager();
		return instance;
	}

	private RecommendManager() {

	}

	public Context getContext() {
		return appContext;
	}

	public AppDatabase getDatabase() {
		return database;
	}

	public void init(Context context) {
		if(context == null) return;
		
		// ScreenInfo is set up only for an Activity context; other contexts leave config
		// unchanged.
		if (context instanceof Activity)
			config = ScreenInfo.getInstance((Activity) context);
		
		setupContext(context);
	}
	
	public void setupContext(Context context){
		// The database is created only once; later calls just replace the stored context.
		if (database == null)
			database = new AppDatabase(context);
		appContext = context;
		// Stored downloads replace the list only when it is null or empty, so entries already in
		// memory are never overwritten.
		if (downloadList == null || (downloadList.getSize() == 0 && database != null && database.isOpen())) {
			downloadList = database.getAllDownloads();
		}
        // A saved upload-log time of 0 marks the first setup; saving the time and writing the
        // current time to a file makes this run only once.
        if(PrefsUtil.getUploadLogTime(getContext()) == 0){
        	PrefsUtil.saveUploadLogTime(getContext());
        	MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
        }
	}

	public  void closeDatabase() {
		if (database != null && database.isOpen())
			database.close();
	}
	
	public String getAppId(){
			if(!StringUtil.isEmpty(appId))
				return appId;
		return "";
	}

	public AppInfo getAppInfo(String appId) {
		return getInstance().appInfoList.getAppInfo(appId);
	}
	
	public AppInfoList getAppInfoList(){
		if(appInfoList != null){
		    // Sorts the shared list in place on every call, using AppInfo's natural order.
		    Collections.sort(appInfoList.getListArrayData());
		    return appInfoList;
		}
		return null;
	}
	
	public void setAppInfoList(AppInfoList appInfoList){
		this.appInfoList = appInfoList;
	}
	
	public void addAppInfo(AppInfo appInfo){
		appInfoList.addAppInfo(appInfo);
	}
	
	public void reloadAppInfoList(){
		if((appInfoList == null || appInfoList.getSize() == 0) && database != null && database.isOpen()){
			appInfoList = database.getShownAppInfos();
		}
	}
	
	public DownloadInfo getDownloadInfo(String key){
		return getInstance().downloadList.getDownloadInfo(key);
	}

}
