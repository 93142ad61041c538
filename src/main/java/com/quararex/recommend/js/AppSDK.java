/*
 * Serves as the JavaScript bridge for an HTML page: each @JavascriptInterface method is callable
 * from the page's script. Page lifecycle calls go to the AppHtmlActivity singleton and stat calls
 * go to StatReporter. Key/value storage with an expiry time goes through the AppDatabase. List and
 * detail JSON is served from preference caches or fetched over HTTP, parsed with AppListTask and
 * merged into the RecommendManager's in-memory app list, which isNew and downloadApk read. Most
 * methods reach shared state through RecommendManager.getInstance() or
 * AppHtmlActivity.getInstance() and return a fallback value when it is missing.
 */
package com.quararex.recommend.js;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.quararex.recommend.Const;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.helper.StatsReporter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.KeyValue;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stats.StatReporter;
import com.quararex.recommend.task2.AppListTask;
import com.quararex.recommend.ui.AppHtmlActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class AppSDK {

	/**
	 * Held weakly, so this bridge does not keep the listener alive; getCallBack returns null once
	 * it has been collected.
	 */
	protected WeakReference callback = null;

	public AppSDK(ResultListener cb) {
		callback = new WeakReference(cb);
	}

	/**
	 * Comes from the RecommendManager singleton and may be null, so methods that need a context
	 * check it first.
	 */
	private Context getApplicationContext() {
		return RecommendManager.getInstance().getContext();
	}

	/**
	 * 返回给 javascript 的 SDK 版本号
	 */
	@JavascriptInterface
	public int getVersion() {
		return 2;
	}
	@JavascriptInterface
	public String getVersionString() {
		return "1.0.6h";
	}
	@JavascriptInterface
	public String getSubVersionString() {
		return "";
	}

	/**
	 * Returns null both when no listener was given and when the weak reference has been cleared.
	 */
	private ResultListener getCallBack() {
		if (callback != null && callback.get() != null) {
			return (ResultListener) callback.get();
		}
		return null;
	}
	
	/**
	 * js 通知 当前的js版本，java发送对应的统计
	 */
	@JavascriptInterface
	public void setJsVersion(String version){
		StatReporter.recordStat("jsversion", version);
	}
	
	/**
	 * h5 页面 加载完毕 可以在此初始化，获得数据等
	 */
	@JavascriptInterface
	public void onReady(){
		// The page can report ready after the activity is gone, so a missing instance makes this a
		// no-op.
		if(null == AppHtmlActivity.getInstance()){
			return;
		}
		// Marks the page loaded before the JS version is loaded.
		AppHtmlActivity.getInstance().markLoadDone();
		//每次加载加载 js，需要在 onReady 后执行
		AppHtmlActivity.getInstance().loadJsVersion();
	}


	/**
	 * 取得当前的 app id
	 */
	@JavascriptInterface
	public String getAppId() {
		String res = RecommendManager.getInstance().getAppId();
		return res;
	}

	/**
	 * 判断当前app 是不是新的
	 */
	@JavascriptInterface
	public int isNew(String appId) {
		// Returns 1 only when the id is in the in-memory list and flagged new; an unknown id gives
		// 0.
		int ret = 0;
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(appId);
		if(appInfo != null && appInfo.isNew){
			ret = 1;
		}
		return ret;
	}

	/**
	 * h5页面返回
	 */
	@JavascriptInterface
	public void back(int code) { 
		// Without a live activity the page's result code is dropped.
		if(AppHtmlActivity.getInstance() == null){
			return;
		}
		AppHtmlActivity.getInstance().onResultCode(code);
	}

	/**
	 * 对某个app的安装，打开，更新状态监控
	 */
	@JavascriptInterface
	public int notifyStatus(String packageName, int versionCode) {
		// Maps the install state to the codes the page reads: INSTALLED gives 0, UNINSTALL gives
		// 1, UNUPDATE gives 2, DOWNLOADED or UPDATEDOWNLOADED gives 3, and any other state gives
		// 1. A missing context also gives 1.
		int ret = 1;
		Context context = this.getApplicationContext();
		if(context == null){
			return ret ;
		}
		int st = com.quararex.recommend.RecommendManager.getInstallState(context, packageName, versionCode);
		if (st == AppInfo.INSTALL_STATUS_INSTALLED) {
			ret = 0;
		} else if (st == AppInfo.INSTALL_STATUS_UNINSTALL) {
			ret = 1;
		} else if (st == AppInfo.INSTALL_STATUS_UNUPDATE) {
			ret = 2;
		} else if (st == AppInfo.INSTALL_STATUS_DOWNLOADED || st == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
			ret = 3;
		}else{
			ret  = 1;
		}
		return ret;
	}

	/**
	 * 返回当前主app被安装的版本
	 *
	 * @return 当前app安装版本
	 */
	@JavascriptInterface
	public int getCurrentVersionCode() {
		// Reports the host app's own versionCode, or 0 when there is no context or the package
		// lookup throws.
		Context context = this.getApplicationContext();
		if(context == null){
			return 0;
		}
	    PackageManager pm = context.getPackageManager();
	    PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(),
			          PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	    return pi.versionCode;
	}

	/**
	 * 统计带有value 的事件
	 */
	@JavascriptInterface
	public void notifyAction(String key, String value) {
		StatReporter.recordStat(key, value);
	}
	/**
	 * 统计 没有value 的事件
	 */
	@JavascriptInterface
	public void notifyAction(String key) {
		StatReporter.recordStat(key);
	}

	/**
	 * 实时统计带有value 的事件
	 */
	@JavascriptInterface
	public void notifyRealTimeAction(String key, String value) {
		// Same key/value shape as notifyAction, but it goes through sendStatEvent rather than
		// recordStat; the key-only overload uses sendStatus.
		StatReporter.sendStatEvent(key, value);
	}
	/**
	 * 实时统计 没有value 的事件
	 */
	@JavascriptInterface
	public void notifyRealTimeAction(String key) {
		StatReporter.sendStatus(key);
	}

	/**
	 * 给h5 提供的存储接口
	 */
	@JavascriptInterface
	public void setData(String key, String value, String time) {
		// Nothing is stored while the database is unavailable.
		AppDatabase db = RecommendManager.getInstance().getDatabase();
		if (db == null) {
			return;
		}
		KeyValue item = new KeyValue();
		item.key = key;
		item.value = value;
		// A time of "0", after trimming, leaves expire at KeyValue's default. Any other value must
		// be a millisecond timestamp, because getData compares it with System.currentTimeMillis().
		// A non-numeric value throws NumberFormatException before anything is saved.
		if (!time.trim().equalsIgnoreCase("0")) {
			long ts = Long.parseLong(time);
			item.expire = ts;
		}
		db.saveKeyValue(item);
	}

	/**
	 * 给h5 提供存储接口
	 */
	@JavascriptInterface
	public String getData(String key) {
		Log.d("Rmd1.0.6h", "begin to get data from memory of :" + key);
		AppDatabase db = RecommendManager.getInstance().getDatabase();
		if (db == null) {
			return null;
		}
		KeyValue item = db.getKeyValue(key);
		if (item == null) {
			Log.d("Rmd1.0.6h", "Can't find :" + key + " in db");
			return null;
		}else{
			// The value is returned only while the current time is at or before expire. For
			// example, expire 1000 with the clock at 1001 returns null, the same result as a
			// missing key.
			long expires = item.expire;
			long cur = System.currentTimeMillis();
			if(cur > expires){ // 过期
				return null;
			}else{
				Log.d("Rmd1.0.6h", "listview is not outdate!");
				return item.value;
			}
		}
	}

	/**
	 * h5 get list data, return null on failure
	 */
	@JavascriptInterface
	public String getListData(){
		// Reads the cached list first. On a miss it builds the request from the installed-apps
		// bundle, fetches and parses the list, rewrites the cache and its timestamp, saves the
		// list, and reloads the in-memory list.
		String prefKey = "s_list_data";
		//1. read from cache
		String list_data = PrefsUtil.readHtml5Pref(getApplicationContext(), prefKey);
		// A cache hit needs three things: non-empty cached text, an age within
		// Const.Intervals.GET_APP_LIST, and a non-empty in-memory list. Failing any of them falls
		// through to a fresh request.
		if(list_data != null && !list_data.equalsIgnoreCase("")){
			// 24 小时过期
			long lastTime = PrefsUtil.getAppListTime(getApplicationContext());
			long curTime = System.currentTimeMillis();
			if(curTime - lastTime <= Const.Intervals.GET_APP_LIST){
				AppInfoList appList = RecommendManager.getInstance().appInfoList;
				if(appList!=null && appList.getSize()>0){
					Log.d("Rmd1.0.6h", "listview is not outdate!");
					return list_data;
				}
			}
		}

		// Every entry with a non-empty key becomes "key=value&" in the Bundle's key order. For
		// example, {a:1, b:2} gives "a=1&b=2&", with the trailing ampersand kept.
		String param = "";
		Bundle currentBundle = RequestParams.buildInstalledBundle(getApplicationContext());
		if (currentBundle != null) {
			Set<String> keys = currentBundle.keySet();
			for (String key : keys) {
				String value = currentBundle.getString(key);
				if (StringUtil.isEmpty(key)) {
					continue;
				}
				param += (key + "=" + value + "&");
			}
		}
		String reqUrl = "http://r.recommend.example/api/applist?";
		String url = reqUrl + param;
		String result =  MiscUtil.readFromUrl(url);
		// A failed fetch returns null and leaves the cache and its timestamp as they were.
		if(result == null){
			return null;
		}
		Log.d("Rmd1.0.6h", "listview is outdate, begin to request!");
		Log.d("Rmd1.0.6h", "ListView Data: " + result);	
		
		JSONObject jobj = null;
		// An unparsable response returns null before anything is cached.
		try{
			jobj = new JSONObject(result);
		}catch(Exception e){
			return null;
		}
		AppInfoList list =  AppListTask.parseAppList(jobj,getApplicationContext());
        
		// The cache and its timestamp are written before the size check. An empty list is
		// therefore cached and timestamped but still returns null.
		PrefsUtil.saveHtml5Pref(getApplicationContext(),prefKey,result);
		//保存更新时间
		PrefsUtil.saveAppListTime(getApplicationContext());
		//check the install status
		com.quararex.recommend.RecommendManager.saveAppList(getApplicationContext(),list);
		if(list.getSize() == 0){
			return null;
		}
		// Reloading lets isNew and downloadApk see the entries that were just saved.
		RecommendManager.getInstance().reloadAppInfoList();
		return result;
	}


	/**
	 * h5 获得详情页面数据方法
	 */
	@JavascriptInterface
	public String getDetailData(String dappId){
		// Unlike getListData, every failure path here returns an empty string rather than null.
		if(dappId == null){
			return "";
		}
		String detail_data = null;
		String prefName = "recommend_html5_detail_data";
		//read from cache
		detail_data = PrefUtil.get(getApplicationContext(), prefName, dappId);
		if(!StringUtil.isEmpty(detail_data)){
			return detail_data;
		}

		// The query is the base parameters plus the requested id under "dappid", joined the same
		// way as in getListData.
		Bundle bundle =  RequestParams.buildBaseBundle();
		//specify the query appid in the param list
		bundle.putString("dappid", dappId);

		String param = "";
		Iterator<String> iter = bundle.keySet().iterator();
		while(iter.hasNext()) {
		    String key = iter.next();
		    String value = bundle.getString(key);
		    if (StringUtil.isEmpty(key)) {
		       continue;
		    }
		    param += (key + "=" + value + "&");
		 }
		String reqUrl = "http://r.recommend.example/api/appdetail?";
		String url = reqUrl + param;		
		String result = MiscUtil.readFromUrl(url);
		if(result == null){
			return "";
		}

		JSONObject jobj = null;
		JSONObject appDetailObj = null;
		// The response must contain an "AppDataDetail" object; bad JSON or a missing object
		// returns an empty string.
		try{
			jobj = new JSONObject(result);
			appDetailObj = jobj.getJSONObject("AppDataDetail");
		}catch(Exception e){
			return "";
		}
		AppInfo appInfo = AppListTask.parseAppItem(appDetailObj);
		if(appInfo == null){
			return "";
		}
		//检测安装状态
		com.quararex.recommend.RecommendManager.reportInstallStatus(appInfo);
		
		// An app not yet in the manager's list is appended as a full (non-brief) entry and
		// persisted, so downloadApk can find it by id. Apps already present are left unchanged.
		AppInfo tmpinfo = RecommendManager.getInstance().getAppInfo(appInfo.appId);
		if(tmpinfo == null){ // no such app in list, append it
			appInfo.isBrief=false;
			RecommendManager.getInstance().appInfoList.addAppInfo(appInfo);
			AppDatabase db = RecommendManager.getInstance().getDatabase();
			if (db != null) {
				db.saveAppInfo(appInfo);
			}
		}

		// The response is cached only after it has parsed into an AppInfo.
		PrefUtil.put(getApplicationContext(),prefName, dappId, result);
		return result;
	}


	/**
	 * h5 页面调用下载方法，需要把任务加入下载队列
	 */
	@JavascriptInterface
	public void downloadApk(String dappId, int code) {
		if (dappId == null) {
			return;
		}
		// Only apps already in the in-memory list, loaded through getListData or getDetailData,
		// can be downloaded; unknown ids are logged and ignored.
		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(dappId);
		if (appInfo == null) {
			Log.d("Rmd1.0.6h", "Can't find app:" + dappId);
			return;
		}

		AppHtmlActivity activity = AppHtmlActivity.getInstance();
		// An already downloaded APK is installed from its local path instead of being downloaded
		// again. This needs both a download record and a live activity; otherwise it falls through
		// to a new download.
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED || appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) { 
			DownloadInfo dinfo = RecommendManager.getInstance().getDownloadInfo(appInfo.appId);
			if (dinfo != null && activity != null) {
				MiscUtil.installApk(activity, activity, dinfo.strLocalPath);
				//to report the direct install behavior
				StatsReporter.reportInstallDirect(appInfo.appId);
				
				return;
			}
		}

		// The download is queued with the manager's appContext. The activity passed along may be
		// null.
		Context context = RecommendManager.getInstance().appContext;
		if (context == null) {
			return;
		}

		MiscUtil.addDownload(context, appInfo, activity);
	}

}
