/*
 * Shows recommended apps in a pull-to-refresh list backed by SoftListAdapter, taking its data from
 * the shared app info list. onCreate wires the buttons, shows a loading view and schedules a
 * 10-second check task. It then shows the cached list at once, or asks for a reload and shows the
 * list if that already yields data. Results arrive through ResultListener: task 102 refreshes the
 * list, 104 handles downloads and installs, and 115 redraws the rows. Tapping a row clears its new
 * flag in memory and in the database, then opens AppDetailActivity for that app.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.refresh.request.RequestClient;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.StatsReporter;
import com.quararex.recommend.listview.DragRefreshListView;
import com.quararex.recommend.listview.SoftListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.receiver.WiFiReceiver;
import com.quararex.recommend.stats.StatReporter;

import java.util.Map;

/**
 * list列表界面
 *
 */
public class AppListActivity extends RecmdAppActivity implements
        OnItemClickListener, ResultListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no list screen is
	 * alive.
	 */
	private static AppListActivity instance = null;
	
	
	public static AppListActivity getInstance() {
		return instance;
	}
	
	DragRefreshListView listView = null;
	private View loadingView;
	
	/**
	 * The list last read by showList or by the reload path in onCreate; onItemClick reads rows
	 * from it, so taps are ignored while it is null.
	 */
	private AppInfoList currentList = null;
	
	private SoftListAdapter adapter = null;
	
	/**
	 * Taken in onCreate; showList reports elapsed milliseconds once, so a list shown 1200 ms later
	 * records "1200" as list_loadtime.
	 */
	private long startTime = 0;
	
	/**
	 * True when a cached list existed at creation or after showList has reported; it limits the
	 * load-time and open-success stats to one report, and none when the cache was used.
	 */
	private boolean hasCachedList = false;
	
	private WiFiReceiver wifiReceiver = null;
	
	
	/**
	 * Runs the timeout task on the thread that constructed the activity.
	 */
	private Handler handler = new Handler();
    
	/**
	 * 10秒后执行的超时任务
	 */
	private Runnable timeoutTask = new AppListCheckTask(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_list"));
		startTime = System.currentTimeMillis();
		instance = this;
		Button btn = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_back"));
		if(btn != null){
			btn.setOnClickListener(new AppListCloseListener(this));
		}
		Button downlist = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_download_list"));
		if(downlist != null){
			downlist.setOnClickListener(new AppListOpenDownloadClickListener(this));
		}
		Button reloadbtn = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_update_all"));
		if(reloadbtn != null){
			reloadbtn.setOnClickListener(new AppListUpdateAllClickListener(this));
		}
		// The loading view stays visible until showList finds a non-empty list.
		loadingView = findViewById(MiscUtil.getIdResIDByName(this, "loading"));
		if(loadingView != null){
			loadingView.setVisibility(View.VISIBLE);
		}
		adapter = new SoftListAdapter(this, this);
		listView = (DragRefreshListView) findViewById(MiscUtil.getIdResIDByName(this, "app_list"));
		if(listView != null) {
			// The footer is added before the adapter is set, which older ListView versions
			// require.
			LinearLayout footer = (LinearLayout)LayoutInflater.from(this).inflate(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_list_footer"), null);
			listView.addFooterView(footer);
			listView.setAdapterAndUpdateTime(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnRefreshListener(new AppListRefreshListener(this));
		}
		// Cancelled only in onDestroy, so the check runs 10 seconds in even when the list has
		// already loaded.
		handler.postDelayed(timeoutTask, 10000);
		PackageInfoReceiver.register(this, null);
		wifiReceiver = new WiFiReceiver();
		wifiReceiver.register(getApplicationContext());
		StatReporter.recordStat("into_listActivity");
		StatReporter.sendStatus("into_listActivity");
		Context context = RecommendManager.getInstance().getContext();
		AppInfoList appList = RecommendManager.getInstance().appInfoList;
		// hasCachedList is set before showList here, so a cached start records no load-time or
		// success stats.
		if(appList != null && appList.getSize() > 0) {
			hasCachedList = true;
			showList();
		} else {
			// Without cached data a reload is requested, and the list is shown now only if the
			// reload has already filled it; otherwise a later task 102 result shows it.
			RecommendManager.getInstance().reloadAppInfoList();
			currentList = RecommendManager.getInstance().getAppInfoList();
			if(currentList != null && currentList.getSize() > 0){
				showList();
			}
		}
		// Passed this activity, which implements ResultListener.
		com.quararex.recommend.RecommendManager.checkAppList(context, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-reads the shared list on every resume so changes made while another screen was in
        // front appear on return.
        AppInfoList appList = RecommendManager.getInstance().getAppInfoList();
        adapter.setAppList(appList);
        adapter.notifyDataSetChanged();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		handler.removeCallbacks(timeoutTask);
		PackageInfoReceiver.unregister(this, null);
		wifiReceiver.unregister(getApplicationContext());
	}

	/**
	 * Only a non-empty list hides the loading view and goes to the adapter, but the first call
	 * records stats regardless of size.
	 */
	public void showList(){
		currentList = RecommendManager.getInstance().getAppInfoList();
		if(currentList != null && currentList.getSize() > 0) {
			if(loadingView != null){
				loadingView.setVisibility(View.GONE);
			}
			if(listView != null){
				listView.setVisibility(View.VISIBLE);
			}
			adapter.setAppList(currentList);
		}
		if(!hasCachedList) {
			StatReporter.recordStat("list_loadtime", String.valueOf(System.currentTimeMillis() - startTime));
			StatReporter.recordStat("open_listSuccess");
			hasCachedList = true;
		}
	}

	@Override
	public void onTaskError(Map result) {
		int reqType = (Integer)result.get("tasktype");
		// Task 102 is the list load: its error text replaces the loading message, the
		// pull-to-refresh state ends, a toast appears when the description is non-empty, and
		// open_listFailed is recorded.
		if(reqType == 102){
			int errorCode = (Integer)result.get("errcode");
			TextView textView = (TextView)findViewById(MiscUtil.getIdResIDByName(this, "loadingTextView"));
			if(textView != null){
				textView.setText(RequestClient.describeError(errorCode));
			}
			listView.onRefreshComplete();
			
			String errorMessage = RequestClient.describeError(errorCode);
			if(!StringUtil.isEmpty(errorMessage)){
				DialogHelper.showToast(this, errorMessage);
			}
			StatReporter.recordStat("open_listFailed");
		} else if(reqType == 104){

			int resultCode = (Integer)result.get("errcode");
			// Code 110 is handled like a completed download, updating download and install state
			// and then installing the file at path; there is no separate 205 case, so every other
			// code is reported as a failure.
			if(resultCode == 110){
				String appId = (String)result.get("appkey");
				DownloadInfo download = RecommendManager.getInstance().getDownloadInfo(appId);
				if(download != null) {
					NotificationHelper.getInstance().showInstallNotification(download);
					download.nStatus = DownloadInfo.DOWNLOAD_STATUS_FINISHED;
					AppInfo app = RecommendManager.getInstance().getAppInfo(appId);
					if(app != null) {
						if(app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
							app.installStatus = AppInfo.INSTALL_STATUS_DOWNLOADED;
						} else if(app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
							app.installStatus = AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED;
						}
					}
				}
				String filePath = (String)result.get("path");
				MiscUtil.installApk(this, this, filePath, false);
				StatsReporter.reportInstallDirect(appId);
			} else {
				String appId = (String)result.get("appkey");
				String message = "下载失败，请稍后重试";
				if(appId != null) {
					AppInfo app = RecommendManager.getInstance().getAppInfoList().getAppInfo(appId);
					if(app != null && app.name != null) {
						message = app.name+"下载失败:"+RequestClient.describeError(resultCode);
					}
				}
				DialogHelper.showToast(this, message);
				DownloadInfo download = RecommendManager.getInstance().downloadList.getDownloadInfo(appId);
				if(download != null) {
					download.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
				}
			}
		}
	}

	@Override
	public void onTaskSuccess(Map result) {
		int reqType = (Integer)result.get("tasktype");
		// Task 102 shows the refreshed list and ends the pull-to-refresh state, 104 installs a
		// non-empty path, and 115 only redraws rows from the current data.
		if(reqType == 102){
			showList();
			listView.onRefreshComplete();
		} else if(reqType == 104){
			String filePath = (String)result.get("path");
			if(TextUtils.isEmpty(filePath)){
				return;
			}
			MiscUtil.installApk(this, this, filePath, false);
		} else if(reqType == 115) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(currentList == null) {
			return;
		}
        // With five apps, position 1 maps to index 0 and position 5 to index 4; the footer at
        // position 6 gives 5 and is rejected below.
        position -= 1;//减去header
		if(position > currentList.getSize() - 1) {
			return;
		}
		AppInfo appInfo = currentList.getAt(position);
		if(appInfo == null) {
			return;
		}
		
		// The new flag is cleared in memory and also saved when a database is available.
		appInfo.isNew = false;
        AppDatabase db = RecommendManager.getInstance().getDatabase();
        if(db != null) {
            db.updateAppIsNew(appInfo.appId, false);
        }
		
		// The detail screen receives the app id and name as the appid and appname extras.
		Intent intent = new Intent(this, AppDetailActivity.class);
		intent.putExtra("appid", appInfo.appId);
		intent.putExtra("appname", appInfo.name);
		this.startActivity(intent);
	}
}
