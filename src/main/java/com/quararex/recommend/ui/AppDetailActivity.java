/*
 * Shows the detail screen for the app whose id arrives in the "appid" extra, looking it up first
 * in RecommendManager's memory and then in the database. A full entry is drawn at once; a brief
 * one shows a loading view while an AppDetailTask fetches details, and onTaskSuccess draws the
 * screen when result type 103 arrives. Download results (type 104) arrive through the same
 * listener, either installing the apk or marking the task failed. The static instance lets other
 * code, such as the package event handler, reach the open screen and refresh its download button.
 */
package com.quararex.recommend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.DateFormatUtils;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.helper.StatsReporter;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stats.StatReporter;
import com.quararex.recommend.task2.AppDetailTask;

import java.util.Map;

public class AppDetailActivity extends RecmdAppActivity implements ResultListener{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the closing screen,
	 * so an older screen's destroy cannot wipe a newer one.
	 */
	private static AppDetailActivity instance = null;
	/**
	 * Set only when a detail fetch starts; onTaskSuccess measures the load time from it.
	 */
	private long openTime = 0;
	public static AppDetailActivity getInstance() {
		return instance;
	}
	private String appId;
	private AppInfo appInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_soft_detail"));

		// Assigned before the extras check, so a screen that finishes right away is still
		// reachable until onDestroy.
		instance = this;
		
		Intent intent = getIntent();
		if (intent == null || intent.getExtras() == null) {
			finish();
			return;
		}

		appId = getIntent().getStringExtra("appid");
		// 先从内存中取
		AppInfo app = RecommendManager.getInstance().getAppInfo(appId);

		if (app == null) {
			// 再从数据库中取
			AppDatabase adb = RecommendManager.getInstance().getDatabase();
			if (adb != null) {
				// The database entry is handed to the manager and then read back, so appInfo is
				// whatever the manager now holds for appId.
				app = adb.getAppInfo(appId);
				RecommendManager.getInstance().addAppInfo(app);
				app = RecommendManager.getInstance().getAppInfo(appId);
			}
		}
		appInfo = app;

		// With no entry in memory or the database, or no database, the screen closes.
		if (appInfo == null) {
			finish();
			return;
		} 

		AppDetailActivity that = this;
		String titleText = that.getIntent().getStringExtra("appname");
		
		if (titleText != null) {
			TextView titleNameView = (TextView) that.findViewById(MiscUtil.getIdResIDByName(that, "titleNameView"));
			if (titleNameView != null) {
				titleNameView.setText(titleText);
			}	
		}
		
		Button backBtn = (Button) that.findViewById(MiscUtil.getIdResIDByName(that, "back"));
		if (backBtn != null) { //回退
			backBtn.setOnClickListener(new AppDetailCloseListener(this));
		}

		// Only a brief entry is fetched from the server; the request carries the base bundle plus
		// the app id under "dappid".
		if (!appInfo.isBrief) {
			showAppInfo(appInfo);
		} else {
			openTime = System.currentTimeMillis();
			// 显示加载对话框

			setLoading(true);
			// 创建并绑定异步完成的监听器
			AppDetailTask appDetailTask = new AppDetailTask(this.getApplicationContext(), this);

			Bundle params = RequestParams.buildBaseBundle();
			params.putString("dappid", appInfo.appId);

			RequestQueue.submit(appDetailTask, params, false);
		}
		if (appInfo != null){
			StatReporter.recordStat("into_whichDetail", appInfo.appId);
			StatReporter.sendStatus("into_detailActivity" + "|" + appInfo.appId);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Install status is recomputed each time the screen returns to the foreground.
		refreshDownloadButton();
	}
	/**
	 * Switches between the loading layout and the scrolling detail layout; one is always hidden
	 * while the other shows.
	 */
	private void setLoading(boolean isLoading) {
		LinearLayout loadingView = (LinearLayout) findViewById(MiscUtil.getIdResIDByName(
				getApplicationContext(), "loading_layout"));
		ScrollView detailView = (ScrollView) findViewById(MiscUtil.getIdResIDByName(
				getApplicationContext(), "detail_layout"));
		if (isLoading) {
			loadingView.setVisibility(View.VISIBLE);
			detailView.setVisibility(View.GONE);
			String text = "正在加载详情..."; 
			TextView textView = (TextView) findViewById(MiscUtil.getIdResIDByName(
					getApplicationContext(), "loadingTextView"));
			if (textView != null) {
				textView.setText(text);
			}
		} else {
			loadingView.setVisibility(View.GONE);
			detailView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showAppInfo(AppInfo appInfo) {
		if (appInfo == null) {
			return;
		}
		
    	// 将数据填充到控件里
		TextView name = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appNameTextView"));
		if (name != null) {
			name.setText(appInfo.name);	
		}
    	
		TextView authorname = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appauthorTextView"));
		if (authorname != null) {
			authorname.setText(appInfo.author);
		}
		
    	TextView downloadNum = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appDownNumTextView"));
    	if (downloadNum != null) {
    		downloadNum.setText("下载数量:" + appInfo.downloadNum);	
		}
		
    	TextView description = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appDescTextView"));
    	if (description != null) {
    		// Carriage returns and newlines are removed, so the description shows as one run of
    		// text.
    		description.setText(appInfo.desc.replaceAll("\r", "").replaceAll("\n", ""));
		}

    	TextView createTime = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appCreateTimeTextView"));
		if (createTime != null) {
    		String str = DateFormatUtils.format(DateFormatUtils.toDate(appInfo.createTime), "yyyy年MM月dd日 HH点");
    		createTime.setText(str);		
		}
		
    	TextView version = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appVersionTextView"));
    	if (version != null) {
			version.setText(appInfo.pkgVersionName);	
    	}
		
    	TextView size = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appSizeTextView"));
    	if (size != null) {
    		size.setText(appInfo.pkgSize);
		}
		
    	TextView language = (TextView) this.findViewById(MiscUtil.getIdResIDByName(this, "appLanguageTextView"));
    	if (language != null) {
    		language.setText(appInfo.language);
		}
		
    	
    	ImageView icon = (ImageView) this.findViewById(MiscUtil.getIdResIDByName(this, "appIconImageView"));
    	// The default background shows only when no bitmap is cached; ImageLoader is still asked
    	// to load the icon url over it.
    	if (appInfo.iconBitmap == null) { //默认图标
    		if (icon != null) {
				icon.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_recommend_icon_backimg"));
    		}
		}
    	if (icon != null) {
    		ImageLoader.display(getApplicationContext(), icon, 
   				 "http://res.m.recommend.example" + appInfo.iconUrl, StoragePaths.getImageDir());
    	}
        
        // 绑定下载或删除事件
    	refreshDownloadButton();
        
        // 图片切换效果
		Gallery gallery = (Gallery) findViewById(MiscUtil.getIdResIDByName(this, "gallery"));
		if (gallery != null && appInfo.screenShotUrl != null) {
			// Screenshot urls are separated by ';'; the middle one is selected first, e.g. 5
			// images give index 2 and 4 images give index 2.
			String[] images = appInfo.screenShotUrl.split(";"); 
			
			ScreenshotGalleryAdapter adapter = new ScreenshotGalleryAdapter(this, this, images);
			gallery.setAdapter(adapter);
			
			int position = (images.length) / 2;
			gallery.setSelection(position);
		}

     }

	@Override
	public void onTaskSuccess(Map inMap) {
		Integer taskType = (Integer) inMap.get("tasktype");
		// 103: 详情加载
		if (taskType.intValue() == 103) {
    		// Redraws from the appInfo field rather than from the result map.
    		this.showAppInfo(appInfo);
    		
    		// 隐藏加载中对话框
    		setLoading(false);
    		
    		long openEndTime = System.currentTimeMillis();
    		// Milliseconds from the start of the fetch to its result.
    		long openDeltaTime = openEndTime - openTime;
    		StatReporter.recordStat("detail_loadtime", String.valueOf(openDeltaTime));
    		
		} else if (taskType.intValue() == 104) { // 104: 下载
			
			String path = (String)inMap.get("path");
			// A null or blank path is logged and no install is attempted.
			if (path == null || path.trim().equalsIgnoreCase("")) {
				Log.d("Rmd1.0.6h", "invalid download path");
				return ;
			}
			
			AppDetailActivity that = this;
			MiscUtil.installApk(this, that, path, false);
		}
	}

	@Override
	public void onTaskError(Map map) {
		Integer taskType = (Integer) map.get("tasktype");
		// Only download (type 104) errors are handled; other task types are ignored here.
		if (taskType.intValue() == 104) {
			AppDetailActivity that = this;
			Map inMap = map;
			Integer errcode = (Integer)inMap.get("errcode");
			// On error 110, the task is marked finished (status 1), the install notification is
			// shown and the button is stepped down before the path goes to installApk.
			if (errcode.intValue() == 110) {
				String appkey = (String)inMap.get("appkey");
				DownloadInfo task = RecommendManager.getInstance().getDownloadInfo(appkey);
				if (task != null) {
					NotificationHelper.getInstance().showInstallNotification(task);
					// 设置下载任务状态为安装完成
					task.nStatus = DownloadInfo.DOWNLOAD_STATUS_FINISHED;
					//设置按钮状态为安装			
					if (that.appInfo != null) {
						// Only the two not-yet-downloaded states step forward; any other install
						// status is left as it is.
						if (that.appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
							that.appInfo.installStatus = AppInfo.INSTALL_STATUS_DOWNLOADED;
						} else if (that.appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
							that.appInfo.installStatus = AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED;
						}
						that.refreshDownloadButton();						
					}
				}
				String path = (String)inMap.get("path");
				// The install runs even when no matching download task was found.
				MiscUtil.installApk(that, that, path, false);
				
				StatsReporter.reportInstallDirect(appkey);
				
			} else {
				String appkey = (String)inMap.get("appkey");
				String message = "下载失败，请稍后重试";
				if (appkey != null) {
					AppInfo info = RecommendManager.getInstance().getAppInfoList()
					.getAppInfo(appkey);
					// When the app name is known, the toast names it. Either way the task is set
					// to status 2 below.
					if (info != null && info.name != null) {
						message = info.name + "下载失败，请稍后重试";
					}
				}
				DialogHelper.showToast(that, message);
				
				appkey = (String)inMap.get("appkey");
				// The task is looked up again through the manager's downloadList field.
				DownloadInfo task = RecommendManager.getInstance().downloadList.getDownloadInfo(appkey);
				if (task != null) {
					task.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
				}
			}
		}
	}
	
	/**
	 * Called from onResume, from the error path and by the package event handler; it does nothing
	 * until appInfo is set. The install status is recomputed before the button is bound to it.
	 */
	public void refreshDownloadButton() {
		if (appInfo == null) {
			return;
		}
		
		AppDetailActivity that = this;
		appInfo.setInstallStatus(that);
    	// 绑定下载或删除事件
    	Button button = (Button) that.findViewById(MiscUtil.getIdResIDByName(that, "downloadButton"));
    	MiscUtil.bindButton(that, that, button, appInfo, false);
	}
}
