/*
 * Shows the detail screen for one recommended app, chosen by the "appid" intent extra. onCreate
 * looks up the AppInfo in the in-memory DataCenter, then in the database. If the record is only
 * brief, it shows a loading panel and queues GetAppDetailTask. That task, like APK downloads,
 * reports back through onSuccessCallBack or onFailedCallBack, which route on "tasktype" (103 for
 * detail, 104 for download). fillView copies the record into the views and screenshot gallery.
 * refreshDownloadBtn recomputes install status after every fill and on every resume, then binds
 * the button to download or install.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.ui.MessageBox;
import com.quararex.lib.util.UIHelper;
import com.quararex.recommend.NotifyManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppDetailTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.ParamsUtil;
import com.quararex.recommend.util.Settings;
import com.quararex.recommend.util.StateUtil;
import com.quararex.recommend.util.TaskUtil;

import java.util.Map;

public class AppDetailActivity extends RecmdAppActivity implements ICallBack {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
	 * destroying an older screen never clears a newer one.
	 */
	private static AppDetailActivity mInstance = null;
	
	public static AppDetailActivity getInstance()
	{
		return mInstance;
	}
		
	private String strAppId;
	private AppInfo mAppInfo;
	
	/**
	 * Checks the in-memory cache first; on a miss it loads from the database, stores that record
	 * in DataCenter and reads it back, so the caller gets the object DataCenter holds, or null.
	 */
	private AppInfo getAppInfo(String strAppId){
		
		AppInfo appInfo = null;
		appInfo = DataCenter.getInstance().getAppInfo(strAppId);
		if(appInfo == null) {
			appInfo = DataCenter.getInstance().getDB().getAppInfo(strAppId);
			DataCenter.getInstance().updateAppInfo(appInfo);
			appInfo = DataCenter.getInstance().getAppInfo(strAppId);
		}
		return appInfo;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_soft_detail")); //设置布局文件	
		// Assigned before the early-exit checks, so getInstance can return a screen that is about
		// to finish until its onDestroy runs.
		mInstance = this;
		
		if(getIntent() == null || getIntent().getExtras() == null) {
			this.finish();
			return;
		}
		
		strAppId = getIntent().getStringExtra("appid");	
		// A null result means the app is in neither cache nor database, so the screen closes.
		mAppInfo = getAppInfo(strAppId);
	
		if(mAppInfo == null) {
			this.finish();
			return;
		}
		
		initDetailView();
		// Full records are drawn at once; brief ones are drawn later in onSuccessGetAppDetail.
		if(mAppInfo.isBrief == false) { //应用是详细信息
			fillView(mAppInfo);
		} else {
			//获得App的详细信息.
			nBeginTime = System.currentTimeMillis();
			showLoadingLayout(true);
			GetAppDetailTask appDetailTask = new GetAppDetailTask(getApplicationContext(), this);
			Bundle param = ParamsUtil.getCommonParams(getApplicationContext());			
			param.putString("dappid", mAppInfo.appId);
			TaskManager.addTask(appDetailTask, param, false);	
		}
		
		if(mAppInfo != null) 
		{
			// Both events fire on either path, before any detail has loaded.
			StatAgent.onEvent("into_detailActivity");
			StatAgent.onEvent("into_whichDetail", mAppInfo.appId);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mInstance == this) mInstance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Button state is re-evaluated whenever the user comes back to this screen.
		refreshDownloadBtn();
	}

	private void initDetailView() {
		String strTitle = (String)getIntent().getStringExtra("appname");
		if(strTitle != null) {
			TextView mTitleTv = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "titleNameView"));
			if(mTitleTv != null) mTitleTv.setText(strTitle);
		}
		
		Button backbutton = (Button)findViewById(MiscUtil.getIdResIDByName(this, "back"));
    	if (backbutton != null) {
    		backbutton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					AppDetailActivity.this.finish();					
				}
			});
    	}
	}
	
	private long nBeginTime = 0;
	
	private void showLoadingLayout(boolean bShow) {
		// The two panels are used without null checks, so both ids must exist in the layout.
		LinearLayout loadingLayout = (LinearLayout) findViewById(MiscUtil.getIdResIDByName(getApplicationContext(), "loading_layout"));
		ScrollView detailLayout = (ScrollView) findViewById(MiscUtil.getIdResIDByName(getApplicationContext(), "detail_layout"));
		if(bShow == true) {
			loadingLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
			TextView loadingText = (TextView) findViewById(MiscUtil.getIdResIDByName(getApplicationContext(), "loadingTextView"));
			if(loadingText != null)
			{
				loadingText.setText("正在加载详情...");
			}
		} else {
			loadingLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void fillView(AppInfo appInfo) {
		if(appInfo == null) return; 
		
		TextView appNameTV= (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appNameTextView"));
		if(appNameTV != null) appNameTV.setText(appInfo.name);
		
		TextView appauthorTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appauthorTextView"));
		if(appauthorTV != null) appauthorTV.setText(appInfo.author);
		
		TextView appDownNumTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appDownNumTextView"));
		if(appDownNumTV != null) appDownNumTV.setText("下载数量:" + appInfo.downloadNum);
		
		TextView appDescTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appDescTextView"));
		// Removes carriage returns and line feeds, so the description shows as one run of text.
		if(appDescTV != null) appDescTV.setText(appInfo.desc.replaceAll("\r", "").replaceAll("\n", ""));
		
		TextView appCreateTimeTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appCreateTimeTextView"));
		if(appCreateTimeTV != null) appCreateTimeTV.setText(appInfo.createTime);
		
		TextView appVersionTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appVersionTextView"));
		if(appVersionTV != null) appVersionTV.setText(appInfo.pkgVersionName);
		
		TextView appSizeTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appSizeTextView"));
		if(appSizeTV != null) appSizeTV.setText(appInfo.pkgSize);
		
		TextView appLanguageTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appLanguageTextView"));
		if(appLanguageTV != null) appLanguageTV.setText(appInfo.language);
		
		
		ImageView conIV = (ImageView) findViewById(MiscUtil.getIdResIDByName(this, "appIconImageView"));
		do {
			if(appInfo.iconBitmap == null) {
				if(conIV != null) {
					conIV.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_recommend_icon_backimg"));
				}
			}
		} while(false);
		
		if(conIV != null) {
			// The icon URL is the fixed host prefix followed by the relative iconUrl.
			UIHelper.setImageView(this.getApplicationContext(), conIV, new StringBuilder("http://res.example").append(appInfo.iconUrl).toString(), Settings.getAppImagePath(this.getApplicationContext()));
		}
		
		
		refreshDownloadBtn();
		
		Gallery gallery = (Gallery) findViewById(MiscUtil.getIdResIDByName(this, "gallery"));
        
        //所有应用截图url列表
        if (gallery != null && appInfo.screenShotUrl != null){
        	// Screenshot paths are separated by ";": "a;b;c" gives 3 items, and 3/2 = 1 selects
        	// the middle one.
        	String[] pathArray = appInfo.screenShotUrl.split(";");
        	gallery.setAdapter(new ImageAdapter(this, pathArray));
        	gallery.setSelection(pathArray.length/2);
        }
	}
	
	/**
	 * Also called from fillView, onResume and the download-failure path, so the listener is
	 * replaced each time and never stacked.
	 */
	public void refreshDownloadBtn() {
		if(mAppInfo == null) return; 
		mAppInfo.setInstallStatus(this);
		
		Button downloadBtn = (Button) findViewById(MiscUtil.getIdResIDByName(this, "downloadButton"));
		if(downloadBtn == null) return;
		MiscUtil.setDownloadBtnStatus(getApplicationContext(), downloadBtn, mAppInfo);
		
		// Statuses 3 and 2 bind a download; 1 and 0 bind installing the saved file; any other
		// status leaves the button with no click action.
		if(mAppInfo.installStatus == 3 || mAppInfo.installStatus == 2) {
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskUtil.addDownloadTask(mAppInfo, AppDetailActivity.this);
					
					StatAgent.onEvent("download_from_detail");
				}
			});
		} else if(mAppInfo.installStatus == 1 || mAppInfo.installStatus == 0) {
			downloadBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Does nothing if no DownloadInfo exists for the app, so the local path is
					// never null here.
					DownloadInfo dInfo = DataCenter.getInstance().getDownloadInfo(mAppInfo.appId);
					if(dInfo != null) {
						MiscUtil.installApk(AppDetailActivity.this, AppDetailActivity.this, dInfo.strLocalPath);
						StateUtil.stateInstallDirect(strAppId);
					}
				}
			});
		} else {
			downloadBtn.setOnClickListener(null);
		}
		
	}
	
	private void onSuccessGetAppDetail(Map<String, Object> mapData) {
		// Redraws from mAppInfo, not from mapData, so fetched details appear only if they reach
		// this shared object.
		fillView(mAppInfo);
		showLoadingLayout(false);
		// Elapsed milliseconds: started at 1000 and done at 3500 gives "2500".
		long nLoadingTime = System.currentTimeMillis() - nBeginTime;
		StatAgent.onEvent("detail_loadtime", String.valueOf(nLoadingTime));
	}
	
	private void onSuccessDownloadApkFile(Map<String, Object> mapData) {
		String strPath = (String) mapData.get("path");
		// Blank or whitespace-only paths are rejected, since " " trims to "".
		if(strPath == null || strPath.trim().equalsIgnoreCase("")) { //invalid path
			Log.d("Rmd1.0.5", "invalid download path");
			return; 
		}
				
		//获得了有效的路径
		MiscUtil.installApk(this, this, strPath, false);
	}
	
	
	
	public void onSuccessCallBack(Map<String, Object> mapData) {		
		// The map must carry "tasktype" as an Integer; other values are ignored.
		Integer msgType = (Integer) mapData.get("tasktype");
		if (msgType.intValue() == 103) { //获取应用详细信息成功，那么重新填充一下view
			onSuccessGetAppDetail(mapData);
		}else if (msgType.intValue() == 104){
			onSuccessDownloadApkFile(mapData);
		}
		
	}
	
	private void onFailedGetAppDetail(Map<String, Object> mapData) {
	}
	
	private void onFailedDownloadApkFile(Map<String, Object> mapData) {
		Integer nError = (Integer) mapData.get("errcode");
		// Error 110 is handled as a usable file: the download is marked finished and installation
		// starts from the given path.
		if(nError.intValue() == 110) {
			String strAppKey = (String) mapData.get("appkey");
			DownloadInfo downloadInfo = DataCenter.getInstance().getDownloadInfo(strAppKey);
			
			if(downloadInfo != null) {
				NotifyManager.getInstance().notifyDownloadFinish(downloadInfo);
				downloadInfo.nStatus = 1;
				
				if(mAppInfo != null) { 
					// Moves the download states to their install counterparts (3 to 1, 2 to 0),
					// the same pairs refreshDownloadBtn splits, so the button switches to install.
					if(mAppInfo.installStatus == 3) {
						mAppInfo.installStatus = 1;
					} else if(mAppInfo.installStatus == 2) {
						mAppInfo.installStatus = 0;
					}
					refreshDownloadBtn();
				}	
			}
			// Runs even when no DownloadInfo was found, using the path from the callback map.
			MiscUtil.installApk(this, this, (String)mapData.get("path"), false);
			StateUtil.stateInstallDirect(strAppKey);
			return;
		}
		
		
		String strAppId = (String)mapData.get("appkey");
		// Generic message, prefixed with the app name when the id resolves to a named app.
		String strMessage = "下载失败，请稍后重试";
		if(strAppId != null) {
			AppInfo appInfo = DataCenter.getInstance().getAppInfoList().getAppInfo(strAppId);
			if(appInfo != null && appInfo.name != null) {
				strMessage = appInfo.name + "下载失败，请稍后重试";
			}
		}
		MessageBox.showToast(this, strMessage);
		
		
		String strAppKey = (String) mapData.get("appkey");
		// Status 2 is recorded on the download entry for this app key, if there is one.
		DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
		if(dInfo != null) {
			dInfo.nStatus = 2;
		}
	}
		
	@Override
	public void onFailedCallBack(Map<String, Object> mapData) {		
		// Same routing as onSuccessCallBack: 103 for detail, 104 for APK download.
		Integer msgType = (Integer) mapData.get("tasktype");
		if (msgType.intValue() == 103) {
			onFailedGetAppDetail(mapData);
		}else if (msgType.intValue() == 104){
			onFailedDownloadApkFile(mapData);
		}
	}
	
	/**
	 * Builds a fresh ImageView for each position, ignoring convertView, and loads each screenshot
	 * from the host prefix plus its path.
	 */
	private class ImageAdapter extends BaseAdapter {
		private final int WIDTH = 140;
		private Context mContext;
	    private String[] mPicturePaths;
	    private float scale;
	    
	    ImageAdapter(Context context, String[] picturePaths) {
	            mContext = context;
	            mPicturePaths = picturePaths;
	            // Density converts the fixed width to pixels: 140 at density 2.0 gives 280 px.
	            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();  
	            scale = metrics.density;
	    }

	    public int getCount() {
	            return mPicturePaths.length;
	    }

	    public Object getItem(int position) {
	            return mPicturePaths[position];
	    }

	    public long getItemId(int position) {
	            return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	            ImageView pictureIv = new ImageView(mContext);
	
	            String picturePath = mPicturePaths[position];

	            // Empty entries, such as the "" from splitting an empty string, get no image but
	            // still take a slot.
	            if (picturePath != null && !"".equals(picturePath)) {
	            	UIHelper.setImageView(mContext, pictureIv, new StringBuilder("http://res.example").append(picturePath).toString(), Settings.getAppImagePath(mContext));
	            } else {
	            	pictureIv.setImageDrawable(null);
	            	
	            }
	            
	            pictureIv.setAdjustViewBounds(true);              
	            pictureIv.setScaleType(ImageView.ScaleType.FIT_XY);
	            // Fixed scaled width and full gallery height; FIT_XY stretches the picture to fill
	            // it.
	            pictureIv.setLayoutParams(new android.widget.Gallery.LayoutParams((int) (WIDTH * scale), android.widget.Gallery.LayoutParams.MATCH_PARENT));
	            return pictureIv;
	    }

	}
}
