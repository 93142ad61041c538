/*
 * Hosts a recommendation web page in a WebView built at runtime inside the layout_webview
 * container, with a JavaScript bridge registered as AppSDK. onCreate shows a loading panel, loads
 * the page with the app id appended after '#', and schedules a 25-second timeout task on the
 * handler. markLoadDone sets loadDone, sends message 3 to the handler and cancels that task. The
 * back key and loadJsVersion call into the page's WebJS object, and the back key does so only
 * after loadDone is set. Results for task type 104 arrive through the ResultListener callbacks,
 * which update the shared download and app state and start APK installs.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.refresh.request.RequestClient;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.StatsReporter;
import com.quararex.recommend.js.AppSDK;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.receiver.WiFiReceiver;

import java.util.Map;

/**
 * HTML Web容器类，用于加载推荐vh5页面
 * 
 *
 */
public class AppHtmlActivity extends RecmdAppActivity implements ResultListener{
	/**
	 * Base page address; onCreate appends '#', the app id and a trailing ';' before loading, so an
	 * app id of abc is passed in the fragment as abc;.
	 */
	private String homeUrl = "http://h5.appstore.example/2000/index.html";
	private LinearLayout webContainer = null;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no such
	 * screen is alive; if two exist, the latest created is returned and destroying either clears
	 * it.
	 */
	private static AppHtmlActivity instance = null;
	public static AppHtmlActivity getInstance(){
		return instance;
	}
	protected WebView webView = null;
	public WebView getWebView() {
		return webView;
	}
	
	
	/**
	 * Stays false until markLoadDone runs; onKeyDown uses it to choose between finishing the
	 * activity and handing back navigation to the page.
	 */
	public boolean loadDone = false;
	/**
	 * Created only when the web container exists; posted with a 25-second delay and removed by
	 * markLoadDone or onDestroy, whichever comes first.
	 */
	HtmlLoadTimeoutRunnable timeoutTask = null;


	private WiFiReceiver wifiReceiver = null;
	/**
	 * Receives message 3 from markLoadDone and runs the delayed timeout task.
	 */
	Handler handler = new AppHtmlHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_html_list"));
		instance = this;
	    // Hides the web container and shows the loading panel before the page exists.
	    showLoading("正在加载推荐列表，请稍候");
		webContainer = (LinearLayout) findViewById(MiscUtil.getIdResIDByName(this, "layout_webview"));
		// Everything up to the button wiring runs only when the layout provides layout_webview;
		// without it no page loads and no timeout is scheduled, but the receivers and checks below
		// still run.
		if(webContainer != null){
			webView = new WebView(getApplicationContext());
			webContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			WebSettings settings = webView.getSettings();
			settings.setLoadsImagesAutomatically(true);
			settings.setTextSize(WebSettings.TextSize.SMALLER);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setWebViewClient(new HtmlWebViewClient(this));
			webView.setWebChromeClient(new HtmlChromeClient(this));
			// Page scripts reach native code through this object under the global name AppSDK.
			webView.addJavascriptInterface(new AppSDK(this), "AppSDK");
			String loadUrl = homeUrl+"#"+RecommendManager.getInstance().appId+";";
			webView.loadUrl(loadUrl);
			timeoutTask = new HtmlLoadTimeoutRunnable(this);
			/**
			 * 启动页面加载超时检查线程
			 */
			handler.postDelayed(timeoutTask, 25000L);
			Button btn = (Button)findViewById(MiscUtil.getIdResIDByName(this, "back"));
			if(btn != null){
				btn.setOnClickListener(new HtmlBackClickListener(this));
			}
			Button downlist = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_download_list"));
			if(downlist != null){
				downlist.setOnClickListener(new HtmlOpenDownloadClickListener(this));
			}
			Button reloadbtn = (Button)findViewById(MiscUtil.getIdResIDByName(this, "btn_update_all"));
			if(reloadbtn != null){
				reloadbtn.setOnClickListener(new HtmlReloadClickListener(this));
			}
			RecommendManager.getInstance().reloadAppInfoList();
		}
		wifiReceiver = new WiFiReceiver();
		wifiReceiver.register(getApplicationContext());
		Context context = RecommendManager.getInstance().getContext();
		// Four checks run in order on the shared manager context, each passed this activity.
		com.quararex.recommend.RecommendManager.checkAppName(context, this);
		com.quararex.recommend.RecommendManager.checkActionLog(context, this);
		com.quararex.recommend.RecommendManager.checkAppInfo(context, this);
		com.quararex.recommend.RecommendManager.checkNotify(context, this);
		// Registered here and unregistered in onDestroy with the same arguments.
		PackageInfoReceiver.register(this, null);
		RecommendManager.getInstance().reloadAppInfoList();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// Cancels a still-pending timeout so it cannot run after the activity is gone.
		handler.removeCallbacks(timeoutTask);
		// The WebView is detached from its container before it is destroyed.
		webContainer.removeAllViews();
		if(webView != null){
			webView.clearCache(false);
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
		System.gc();
		PackageInfoReceiver.unregister(this, null);
		wifiReceiver.unregister(getApplicationContext());
	}

	/**
	 * Any code other than 1 closes the screen; for example 0 calls finish, while 1 leaves it open.
	 */
	public void onResultCode(int resultCode) {
		if(resultCode == 1) {
			return;
		} else {
			finish();
		}
	}
	
	/**
	 * Runs script in the loaded page to ask WebJS for its version; needs webView to be non-null,
	 * so it applies only between a successful onCreate and onDestroy.
	 */
	public void loadJsVersion(){
		webView.loadUrl("javascript:WebJS.getJsVersion()");
	}

	/**
	 * 标记界面已加载完成
	 */
	public void markLoadDone(){
		this.loadDone = true;
		// Message 3 goes to the handler and the pending timeout is cancelled, so the 25-second
		// task never fires after the page reports it has loaded.
		handler.sendEmptyMessage(3);
		handler.removeCallbacks(timeoutTask);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back is always consumed: before loadDone the activity finishes, afterwards the page's
		 // WebJS.back decides what happens, so leaving the screen is left to the page.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(loadDone){
				webView.loadUrl("javascript:WebJS.back()");
			}else{
				finish();
			}
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTaskError(Map result) {
		// Only task type 104 is handled; the casts unbox, so tasktype and errcode must be present
		// as Integers.
		int reqType = (Integer)result.get("tasktype");
		if(reqType == 104){
			int resultCode = (Integer)result.get("errcode");
			// Error code 110 is handled like a completed download: the download is marked finished
			// with an install notification, uninstalled moves to downloaded and update-pending
			// moves to update-downloaded, then the file at path is installed and reported.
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
			}else if(resultCode == 205){
				DialogHelper.showToast(this, "WiFi联网后该应用将自动下载");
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
		// For task 104 the returned path is installed; a null or whitespace-only path is logged
		// and ignored.
		if(reqType == 104){
			String filePath = (String)result.get("path");
			if(filePath == null || filePath.trim().equalsIgnoreCase("")){
				Log.d("Rmd1.0.6h", "invalid download path");
				return;
			}
			MiscUtil.installApk(this, this, filePath, false);
		}
	}

	/**
	 * 显示加载界面的文字
	 * @param loadingText
	 */
	void showLoading(String loadingText){
		// The loading panel and web container are toggled as a pair so one is shown and the other
		// hidden; a missing view is skipped.
		LinearLayout loading = (LinearLayout)findViewById(MiscUtil.getIdResIDByName(this, "layout_loading"));
		LinearLayout inner = (LinearLayout)findViewById(MiscUtil.getIdResIDByName(this, "layout_webview"));
		if(loading != null){
			loading.setVisibility(View.VISIBLE);
		}
		if(inner != null){
			inner.setVisibility(View.GONE);
		}
		
		TextView loadingMessage = (TextView)findViewById(MiscUtil.getIdResIDByName(this, "loadingTextView"));
		if(loadingMessage != null){
			loadingMessage.setText(loadingText);
		}
	}

	/**
	 * 隐藏加载界面，显示网页
	 */
	void showContent(){
		// Reverses showLoading, leaving the loading text as it was.
		LinearLayout loading = (LinearLayout)findViewById(MiscUtil.getIdResIDByName(this, "layout_loading"));
		LinearLayout inner = (LinearLayout)findViewById(MiscUtil.getIdResIDByName(this, "layout_webview"));
		if(loading != null){
			loading.setVisibility(View.GONE);
		}
		if(inner != null){
			inner.setVisibility(View.VISIBLE);
		}
	}
}
