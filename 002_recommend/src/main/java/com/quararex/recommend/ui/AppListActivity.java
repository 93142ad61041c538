/*
 * Shows the list of recommended apps, filling it from the in-memory list in DataCenter, then from
 * the database, then from a GetAppListTask request, in that order. Task results come back through
 * onSuccessCallBack and onFailedCallBack, which dispatch on the "tasktype" entry: 102 for the app
 * list, 104 for an apk download, and, on success only, 115 to redraw the rows. The static instance
 * and both package and WiFi receivers are set up in onCreate and released in onDestroy. Load-time
 * statistics rely on nBeginTime and bHasCached, which onCreate, loadCacheListView and
 * refreshListView share.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.ui.MessageBox;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.NotifyManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.AppListAdapter;
import com.quararex.recommend.listview.DragRefreshListView;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.receiver.WiFiReceiver;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.ParamsUtil;
import com.quararex.recommend.util.StateUtil;

import java.util.Map;

public class AppListActivity extends RecmdAppActivity implements ICallBack,
		OnItemClickListener {

	/**
	 * Holds the most recently created activity and is cleared in onDestroy, so getInstance returns
	 * null once it is destroyed.
	 */
	private static AppListActivity mInstance = null;
	private DragRefreshListView mAppListView = null;
	private AppInfoList mAppInfoList = null;
	private AppListAdapter mAppListAdapter = null;
	/**
	 * Set in onCreate; every list_loadtime event measures from this moment.
	 */
	private long nBeginTime = 0;
	/**
	 * Becomes true once a list has been shown or the load time has been reported, so list_loadtime
	 * is sent at most once per activity.
	 */
	private boolean bHasCached = false;
	/**
	 * Created in onCreate, and onDestroy relies on it being non-null.
	 */
	private WiFiReceiver wifiListener = null;
	private View mLoadingView ;
	public static AppListActivity getInstance() {
		return mInstance;
	}

	/**
	 * Each view is looked up by resource name and may be absent from the layout, so each one is
	 * null-checked before use.
	 */
	private void initView() {
		Button btnBack = (Button) findViewById(MiscUtil.getIdResIDByName(this, "btn_back"));
		if(btnBack != null){
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		Button btnDownloadList = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_download_list"));
		if(btnDownloadList != null){
			btnDownloadList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AppListActivity.this, DownloadActivity.class);
					startActivity(intent);
				}
			});
		}
		Button btnUpdateAll = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_update_all"));
		if(btnUpdateAll != null){
			btnUpdateAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Counts updateable apps from the shared DataCenter list, not from
					// mAppInfoList, so the button also works before this screen has loaded any
					// rows.
					int nUpdateNum = DataCenter.getInstance().getAppInfoList().getUpdateableAppNum();
					if(nUpdateNum == 0){
						MessageBox msgBox = new MessageBox(AppListActivity.this);
						msgBox.showDialog("提示", "没有可更新的应用");
					}else{
						DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppManager.getInstance().updateAllApp(AppListActivity.this);
							}
						};
						MessageBox msgBox = new MessageBox(AppListActivity.this);
						msgBox.showDialog("提示", "确定要更新所有的应用？", confirmListener);
					}
				}
			});
		}
		// The loading view stays visible, and the list stays hidden, until loadCacheListView or
		// refreshListView finds a non-empty list.
		mLoadingView = findViewById(MiscUtil.getIdResIDByName(this, "loading"));
		if(mLoadingView != null){
			mLoadingView.setVisibility(View.VISIBLE);
		}
        
		// The adapter is created even when the list view is missing, because onResume and
		// refreshListView use it unconditionally.
		mAppListAdapter = new AppListAdapter(this, this);
		mAppListView = (DragRefreshListView) findViewById(MiscUtil
				.getIdResIDByName(this, "app_list"));
		if (mAppListView != null) {
			mAppListView.setAdapter(mAppListAdapter);
			mAppListView.setVisibility(View.GONE);
			mAppListView.setOnItemClickListener(this);
			// A pull-to-refresh passes this activity as the callback; the result arrives in
			// onSuccessCallBack or onFailedCallBack, and both call onRefreshComplete to close the
			// header.
			mAppListView.setOnRefreshListener(new DragRefreshListView.OnRefreshListener(){

				@Override
				public void onRefresh() {
	        		AppManager.updateAppListNow(getApplicationContext(), AppListActivity.this);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_list"));
		
		nBeginTime = System.currentTimeMillis();
		
		// set instance
		mInstance = this;
		
		// The views and adapter must exist before loading starts, because refreshListView and
		// loadCacheListView both use them.
		initView();
        Context context = DataCenter.getInstance().getApplicationContext();
        // A false return leads, further down, to an explicit list request when neither memory nor
        // the database holds any apps.
        boolean bUpdate = AppManager.updateAppListCache(context, this);
        //更新appName表
        AppManager.updateAppNameCache(context, this);
        //get统计上传
        AppManager.uploadActionLog(context, this);
        //应用信息上传
        AppManager.uploadAppInfo(context, this);
        //检查通知
        AppManager.checkNotify(context, this);
        //广播监听
        PackageInfoReceiver.registerReceiver(this, null);
        //wifi监听
		wifiListener = new WiFiReceiver();
		wifiListener.registerReceiver(getApplicationContext());
		
		StatAgent.onEvent("into_listActivity");
		
		// A non-empty in-memory list is shown at once and marked cached, so no load time is
		// reported for it.
		AppInfoList listAppInfo = DataCenter.getInstance().listAppInfo;
        if(listAppInfo != null && listAppInfo.getSize() > 0){
        	bHasCached = true;
        	refreshListView();
        }else{
    		//load from db
    		DataCenter.getInstance().loadAppInfoListFromDB();
    		// The list read from the database is kept in mAppInfoList, which loadCacheListView
    		// then shows.
    		mAppInfoList = DataCenter.getInstance().getAppInfoList();
    		if(mAppInfoList != null && mAppInfoList.getSize() > 0){
    			loadCacheListView();
    		}else{
    			//send request
    	        if(!bUpdate){
    	        	//没有cache
    	        	GetAppListTask getAppListTask = new GetAppListTask(context, this);
    	        	// The request parameters are built from the application context rather than
    	        	// from the activity.
    	        	Bundle params = ParamsUtil.getAppListParams(context);
    	        	TaskManager.addTask(getAppListTask, params, true);
    	        }   			
    		}
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Rmd1.0.5", "Resume");
		// Rebinding on every resume picks up changes made to the shared list while another screen
		// was in front.
		AppInfoList appList = DataCenter.getInstance().getAppInfoList();
		mAppListAdapter.setAppList(appList);
		mAppListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// free instance
		mInstance = null;
		//注销广播
		PackageInfoReceiver.unregisterReceiver(this, null);
		// The receiver was registered on the application context, so it is unregistered on that
		// same context.
		wifiListener.unregisterReceiver(getApplicationContext());
		System.gc();
    }
	
	/**
	 * Shows a list read from the database. The adapter is already attached by initView, so setting
	 * the data is enough. It reports list_loadtime itself and sets bHasCached, which keeps
	 * refreshListView from later sending open_listSuccess.
	 */
	private void loadCacheListView(){
		if(mAppInfoList != null && mAppInfoList.getSize() > 0){
			if(mLoadingView != null){
				mLoadingView.setVisibility(View.GONE);
			}
			if(mAppListView != null){
				mAppListView.setVisibility(View.VISIBLE);
				mAppListAdapter.setAppList(mAppInfoList);
			}
			bHasCached = true;
			
			long nLoadingTime = System.currentTimeMillis() - nBeginTime;
			StatAgent.onEvent("list_loadtime", String.valueOf(nLoadingTime));
		}
	}
	
	/**
	 * Always re-reads the shared list. If that list is empty the views are left alone, so the
	 * loading view stays up.
	 */
	public void refreshListView() {
		mAppInfoList = DataCenter.getInstance().getAppInfoList();
		if (mAppInfoList != null && mAppInfoList.getSize() > 0){
			if(mLoadingView != null){
				mLoadingView.setVisibility(View.GONE);
			}
			mAppListAdapter.setAppList(mAppInfoList);
			if(mAppListView != null){
				mAppListView.setAdapter(mAppListAdapter);
				mAppListView.setVisibility(View.VISIBLE);
			}
		}
		
		// Load time and open_listSuccess are reported only for a list that came from neither
		// cache, and only once. The time counts from onCreate, so a list shown 1200 ms after
		// creation reports "1200".
		if(!bHasCached){
			long nLoadingTime = System.currentTimeMillis() - nBeginTime;
			StatAgent.onEvent("list_loadtime", String.valueOf(nLoadingTime));
			StatAgent.onEvent("open_listSuccess");
			bHasCached = true;
		}
	}

	/**
	 * The error text from the code is shown in the loading view, and also as a toast when the text
	 * is non-empty. The refresh header is closed so a failed pull does not leave it open.
	 */
	private void onFailedGetAppList(Map<String, Object> mapData) {
		Integer nErrorCode = (Integer) mapData.get("errcode");

        TextView loadingTx = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "loadingTextView"));
        if (loadingTx != null) {
        	loadingTx.setText(HttpUtil.getErrorDesc(nErrorCode));
        }
		mAppListView.onRefreshComplete();
		String strMsg = HttpUtil.getErrorDesc(nErrorCode);
		if (!MiscHelper.isEmpty(strMsg)) {
			MessageBox.showToast(this, strMsg);
		}
		StatAgent.onEvent("open_listFailed");
	}

	/**
	 * For code 110 the download record is marked status 1, a finish notification is posted, and
	 * the app's installStatus moves from 3 to 1 or from 2 to 0. After that, the apk at "path" is
	 * installed straight away. Code 205 only shows a toast that the app will download once WiFi is
	 * connected. Any other code counts as a failure.
	 */
	private void onFailedDownloadApkFile(Map<String, Object> mapData) {
		Integer nError = (Integer) mapData.get("errcode");
		if (nError == 110) {
			// 直接安装apk
			String strAppId = (String) mapData.get("appkey");
			DownloadInfo downloadInfo = DataCenter.getInstance().getDownloadInfo(strAppId);
			if (downloadInfo != null) {
				NotifyManager.getInstance().notifyDownloadFinish(downloadInfo);
				downloadInfo.nStatus = 1;
				AppInfo appInfo = DataCenter.getInstance().getAppInfo(strAppId);
				if (appInfo != null) {
					if (appInfo.installStatus == 3) {
						appInfo.installStatus = 1;
					} else if (appInfo.installStatus == 2) {
						appInfo.installStatus = 0;
					}
				}
			}
			MiscUtil.installApk(this, this, (String) mapData.get("path"), false);
			StateUtil.stateInstallDirect(strAppId);
		} else if (nError == 205) {
			// wifi联网后应用自动下载
			MessageBox.showToast(this, "WiFi联网后该应用将自动下载");
		} else {
			String strAppId = (String)mapData.get("appkey");
			// When the app name is known the toast names it; either way the download status below
			// is set to 2.
			String strMessage = "下载失败，请稍后重试";
			if(strAppId != null){
				AppInfo info = DataCenter.getInstance().getAppInfoList().getAppInfo(strAppId);				
				if (info != null && info.name != null) {
					strMessage = info.name + "下载失败，请稍后重试";
				}
			}
			MessageBox.showToast(this, strMessage);

			String strAppKey = (String)mapData.get("appkey");
			// Looks the key up in listDownload directly, while the 110 branch uses getDownloadInfo
			// on DataCenter.
			DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
			if( dInfo != null)
			{
				dInfo.nStatus = 2;
			}
		}
	}
	
	/**
	 * Task types other than 102 and 104 are ignored.
	 */
	@Override
	public void onFailedCallBack(Map<String, Object> mapData) {
		Integer msgType = (Integer) mapData.get("tasktype");
		if (msgType == 102) {
			onFailedGetAppList(mapData);
		} else if (msgType == 104) {
			onFailedDownloadApkFile(mapData);
		}
	}
	
	private void onSuccessGetAppList(Map<String, Object> mapData) {
        //显示applist
		refreshListView();
		// Closes the pull-to-refresh header after a successful list load, whether or not the load
		// was started by a pull.
		mAppListView.onRefreshComplete();
	}
	
	private void onSuccessDownloadApkFile(Map<String, Object> mapData) {
		String strPath = (String)mapData.get("path");
		// A null, empty or all-blank path is logged and skipped, so the installer is never started
		// without a file.
		if(strPath == null || strPath.trim().equalsIgnoreCase("")){
			Log.d("Rmd1.0.5", "invalid download path");
			return;
		}
		//start install apk
		MiscUtil.installApk(this, this, strPath, false);
	}

	@Override
	public void onSuccessCallBack(Map<String, Object> mapData) {
		Integer msgType = (Integer) mapData.get("tasktype");
		if (msgType == 102) {
			onSuccessGetAppList(mapData);
		} else if (msgType == 104) {
			onSuccessDownloadApkFile(mapData);
		} else if (msgType == 115){
			// Type 115 changes no data here; it only redraws the rows from the adapter's current
			// list.
			mAppListAdapter.notifyDataSetChanged();
		}
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// List positions are shifted by one, so a click at position 3 opens entry 2; positions
		// past the last entry return early.
		int nIndex = arg2 - 1; //转换成相对于list0的坐标
		if(nIndex > mAppInfoList.getSize() - 1) return;
		AppInfo appInfo = mAppInfoList.getAt(nIndex);
		if(appInfo == null) return;
		
        // The detail screen receives the app id and name as the "appid" and "appname" extras.
        Intent intent = new Intent(this, AppDetailActivity.class);
        intent.putExtra("appid", appInfo.appId);
        intent.putExtra("appname", appInfo.name);
        startActivity(intent);
	}
}
