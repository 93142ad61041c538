/*
 * Shows the download tasks held by DataCenter and redraws the list every two seconds. Taps and
 * context-menu choices become TaskUtil calls that pause, resume, restart or delete a task, or else
 * start an install or switch a task to WiFi-only. Actions that change task state post message 0 to
 * uiHandler, which asks the adapter to redraw; refreshTask posts the same message on a timer. A
 * static mInstance exposes the live activity between onCreate and onDestroy. As an ICallBack it
 * handles results of tasktype 104, installing a finished APK or marking a failed task with status
 * 2.
 */
package com.quararex.recommend.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.ui.MessageBox;
import com.quararex.recommend.NotifyManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DownloadActivity extends RecmdAppActivity implements ICallBack, AdapterView.OnItemClickListener {
	
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this activity, so a
	 * newer instance that has already replaced it is not wiped when an older one is destroyed.
	 */
	private static DownloadActivity mInstance;
	
	public static DownloadActivity getInstance()
	{
		return mInstance;
	}
	
	/**
	 * Context-menu item ids offset from Menu.FIRST; onContextItemSelected dispatches on them, and
	 * INSTALLNOW and CONTINUE lead to the same resume path.
	 */
	static final int MENU_ID_PAUSE = Menu.FIRST; 
	static final int MENU_ID_CANCEL = Menu.FIRST + 1;
	static final int MENU_ID_CONTINUE = Menu.FIRST + 2;
	static final int MENU_ID_DELETE_DOWNLOAD = Menu.FIRST + 3;
	static final int MENU_ID_REDOWNLOAD = Menu.FIRST + 4;
	static final int MENU_ID_INSTALL = Menu.FIRST + 5;	
	static final int MENU_ID_INSTALLNOW = Menu.FIRST + 6;
	static final int MENU_ID_WIFIDOWNLOAD = Menu.FIRST + 7;
	
	private ListView downloadListView = null;
	/**
	 * Created in onCreate only when the list view exists; uiHandler and onAdapterChange skip the
	 * redraw while it is null.
	 */
	private DownloadItemListAdapter downloadAdapter = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_download_list"));
        
        mInstance = this;
        
    	// Re-applying the stored preference writes it back and sets the WiFi on or off icon to
    	// match; closeWiFiDownload does nothing at all if the icon view is absent.
    	boolean bWiFiDownload = PrefUtil.isWifiDownload();
    	this.closeWiFiDownload(bWiFiDownload);
        
        downloadListView = (ListView)findViewById(MiscUtil.getIdResIDByName(this, "download_list"));
        // Without the list view the empty-state layout is shown and setup stops, so the adapter
        // stays null and no refresh task is scheduled.
        if ( downloadListView == null ) {
        	this.showListViewLayout( false );
        	return;
        }
        ArrayList< DownloadInfo > downloadItemList = DataCenter.getInstance().listDownload.getListArrayData();
        downloadAdapter = new DownloadItemListAdapter( this  );
        downloadAdapter.setDownloadList(downloadItemList);        
        downloadListView.setAdapter(downloadAdapter);        
        downloadListView.setOnItemClickListener(this);        
        this.registerForContextMenu( downloadListView );
        if ( downloadItemList == null ||
        		downloadItemList.size() == 0 ) {
        	this.showListViewLayout( false );
        }
        else
        {
        	this.showListViewLayout( true );
        }

        Button btnBack = (Button)findViewById(MiscUtil.getIdResIDByName(this, "back"));
        if ( btnBack != null ) {
        	btnBack.setOnClickListener( 
        			new View.OnClickListener(){
        				public void onClick(View arg0) 
        				{
        					finish();
        				} 
        			}
        	);
        }

        // Starts the refresh loop; refreshTask reschedules itself, so it keeps running until
        // onDestroy removes it.
        uiHandler.postDelayed( this.refreshTask, 2000);
    }
 
    @Override
	protected void onDestroy() {
		super.onDestroy();        
        
        // stop the periodic list refresh
        uiHandler.removeCallbacks( this.refreshTask );
        
        if ( mInstance == this ) {
        	mInstance = null;
        }
	}


	/**
	 * Message 0 is the only one acted on and just tells the adapter to rebind its rows; it is how
	 * the actions in this class that change task state refresh the list.
	 */
	Handler uiHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
	    		case 0:
	    			if ( downloadAdapter != null ) {
	    				downloadAdapter.notifyDataSetChanged();
	    			}
	    			break;    			    			
    		}
	    	super.handleMessage(msg);
    	}
	};
	
	/**
	 * Posts the redraw message and then re-posts itself with a 2000 ms delay, so rows redraw about
	 * every two seconds; removing the callback in onDestroy is the only thing that stops the loop.
	 */
	private Runnable refreshTask=new Runnable()   
    {   
        public void run()     
        {   
        	uiHandler.sendEmptyMessage(0);
        	uiHandler.postDelayed(this, 2000);
        }   
    }; 
	   
    /**
     * Builds a menu that depends on nStatus. Status 0 offers pause and delete. Status 2 or 4
     * offers continue, restart and delete, plus a WiFi-only option when not on WiFi. Status 1
     * offers install and delete, and status 3 offers download-now and delete. Any other status
     * gets no items.
     */
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
    	AdapterView.AdapterContextMenuInfo info;
        try {
            // Casts the incoming data object into the type for AdapterView
        	info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            // If the menu object can't be cast, logs an error.
            Log.e("Rmd1.0.5", "bad menuInfo", e); 
            return;
        }
        // The pressed row's position picks the DownloadInfo; a null item leaves the menu empty.
        DownloadInfo dInfo = (DownloadInfo) downloadListView.getAdapter().getItem(info.position);
        if ( dInfo == null ) return;
        
        if ( dInfo.nStatus == 0 ) { // 下载中
        	menu.add(0, MENU_ID_CANCEL, 0, "暂停下载");
        	menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
        } else if ( dInfo.nStatus == 2 || dInfo.nStatus == 4 ) { // 已暂停
        	menu.add(0, MENU_ID_CONTINUE, 0, "继续下载");  
        	if ( !NetInfo.isWifi() ) {
        		menu.add(0, MENU_ID_WIFIDOWNLOAD, 0, "WIFI下载");
        	}
        	menu.add(0, MENU_ID_REDOWNLOAD, 0, "重新下载");
        	menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
        } else if ( dInfo.nStatus == 1 ) {// 下载完成
        	menu.add(0, MENU_ID_INSTALL, 0, "安装软件");
        	menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
        } else if ( dInfo.nStatus == 3 ) { // WIFI下载
        	menu.add(0, MENU_ID_INSTALLNOW, 0, "立即下载");
        	menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
        }
             
    }
    
    public boolean onContextItemSelected (MenuItem item)
    {
    	// Takes the row id from the menu info as the adapter index, then dispatches on the item
    	// id; once an item is found it returns true for any id, including ones that fall to
    	// default.
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        long nIndex = menuInfo.id;
        DownloadInfo dInfo = downloadAdapter.getItem( (int)nIndex );
        if ( dInfo == null ) return false;
        switch (item.getItemId()) {
        case MENU_ID_CANCEL:
        	this.cancelDownloading( dInfo );
            break;
        case MENU_ID_CONTINUE: 
        	this.continueDownloadTask( dInfo );
        	break;
        case MENU_ID_DELETE_DOWNLOAD:
        	this.deleteDownload( dInfo );
        	break;
        case MENU_ID_REDOWNLOAD:
        	this.reDownloadTask( dInfo );
        	break;
        case MENU_ID_INSTALL:
        	// installDownload ignores a null local path.
        	this.installDownload( dInfo.strLocalPath );
        	break;
        case MENU_ID_INSTALLNOW:
        	// Download-now on a status-3 task goes through the same resume path, which asks first
        	// when not on WiFi and the WiFi-only preference is on.
        	this.continueDownloadTask( dInfo );
        	break;
        case MENU_ID_WIFIDOWNLOAD:
        	this.switchTaskToWiFi( dInfo );
        	break;
        default:
        	break;
        }
        return true;
    }
    
    private void continueDownloading( DownloadInfo dInfo ) {
    	// Hands the task to TaskUtil to resume, redraws and logs the URL; callers set
    	// bWiFiDownload beforehand.
    	TaskUtil.continueDownloadTask( dInfo, this );
    	uiHandler.sendEmptyMessage(0);
	    Log.d("Rmd1.0.5", "Continue Download URL:"); 
	    Log.d("Rmd1.0.5", dInfo.strFileUrl); 
    }
    
    private void continueDownloadTask( final DownloadInfo dInfo ) {
    	
        // Resumes at once unless the device is off WiFi while the WiFi-only preference is on, in
        // which case a dialog asks first. Confirm clears bWiFiDownload before resuming. For tasks
        // not in status 3, a WiFi button sets bWiFiDownload and resumes, leaving TaskUtil to act
        // on the flag.
        if ( !NetInfo.isWifi() && PrefUtil.isWifiDownload() ) {
        	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {
        			dInfo.bWiFiDownload = false;
        			continueDownloading(dInfo);
                }  
            };
        	
            DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {
        			dInfo.bWiFiDownload = true;
        			continueDownloading(dInfo);
                }  
            };
            MessageBox msgBox;
            if ( dInfo.nStatus == 3 ) {
            	msgBox = new MessageBox(this);
            	msgBox.showDialog("提示", "当前网络不是WIFI，确定要下载吗?", confirmListener, null, null);
            } else {
	            msgBox = new MessageBox(this);
	            msgBox.setNeutralText("WIFI下载");
	            msgBox.showDialog("提示", "当前网络不是WIFI，确定要下载吗?", confirmListener, null, neutralListener );
            }
        } else {
        	continueDownloading(dInfo);
        }
    }
    
    private void reDownloading( DownloadInfo dInfo ) {
    	// Restarts the task through TaskUtil, cancels any system notification posted with id
    	// nCookie, then redraws.
    	TaskUtil.reDownloadTask( dInfo, this );
	    NotificationManager updateNotificationManager = (NotificationManager) this.getApplicationContext()
	    		.getSystemService(Context.NOTIFICATION_SERVICE);
	    updateNotificationManager.cancel(dInfo.nCookie);
	    uiHandler.sendEmptyMessage(0);
	    Log.d("Rmd1.0.5", "ReDownload URL:"); 
	    Log.d("Rmd1.0.5", dInfo.strFileUrl); 
    }
    
    private void reDownloadTask( final DownloadInfo dInfo ) {
    	
        // Same prompt rule as continueDownloadTask, except that confirming also sets nStatus to 2
        // before restarting, while the WiFi button keeps the current status.
        if ( !NetInfo.isWifi() && PrefUtil.isWifiDownload() ) {
        	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {
        			dInfo.bWiFiDownload = false;
        			dInfo.nStatus = 2;
        			reDownloading(dInfo);
                }  
            };
        	
            DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {
        			dInfo.bWiFiDownload = true;
        			reDownloading(dInfo);
                }  
            };
            MessageBox msgBox;
            if ( dInfo.nStatus == 3 ) {
            	msgBox = new MessageBox(this);
            	msgBox.showDialog("提示", "当前网络不是WIFI，确定要下载吗?", confirmListener, null, null);
            } else {
	            msgBox = new MessageBox(this);
	            msgBox.setNeutralText("WIFI下载");
	            msgBox.showDialog("提示", "当前网络不是WIFI，确定要下载吗?", confirmListener, null, neutralListener );
            }
        } else {
        	reDownloading(dInfo);
        }
    }
    
    private void switchTaskToWiFi( DownloadInfo dInfo ) {
    	// Only flags the task, sets status 3 and updates its notification; nothing goes to
    	// TaskUtil here, and the row redraws on the next refresh tick rather than at once.
    	if ( dInfo == null ) return;
    	dInfo.bWiFiDownload = true;
    	dInfo.nStatus = 3;
	    NotifyManager.getInstance().notifyDownloadStatus(dInfo);
    }
    
    private void cancelDownloading( DownloadInfo dInfo ) {
    	// Serves both the pause menu item and the first step of deleting, so a task is stopped
    	// before its file is removed.
    	TaskUtil.cancelTask( dInfo );
    	uiHandler.sendEmptyMessage(0);
    }
 
    private void installDownload( String strApkPath ) {
    	if (strApkPath != null) {            
	        MiscUtil.installApk(this, this, strApkPath);
    	}
    }    
 
    private void FroceDelete(File _file) throws Exception 
    { 
    	try
    	{
    		// Falls back to deleteOnExit only when delete throws, for example with a
    		// SecurityException.
    		_file.delete(); 
    	}
    	catch (java.lang.Exception e) 
    	{ 
        	_file.deleteOnExit(); 
    	}
    	finally
    	{
    	    _file.exists();
    	}
    }     

    public void deleteDownload( final String strAppKey ) {
    	// Looks the task up by app key and returns silently when none matches.
    	final DownloadInfo dInfo = DataCenter.getInstance().getDownloadInfo(strAppKey);
    	if ( dInfo == null ) return;
    	this.deleteDownload( dInfo );
    }
    
    public void deleteDownload( DownloadInfo dInfo ) {
    	// The task is cancelled before its file is deleted. The entry is then removed from both
    	// the in-memory list and the database, and the matching AppInfo recomputes its install
    	// status.
    	this.cancelDownloading( dInfo ); 
		File localFile = new File( dInfo.strLocalPath );
		try {
			// Any failure deleting the file is swallowed so the list and database cleanup still
			// run.
			this.FroceDelete( localFile );
		} catch (Exception e) {
		}
		DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
        if ( downloadList != null ) {
            downloadList.deleteDownloadInfo( dInfo.strAppKey); 
         }        
        DataCenter.getInstance().getDB().deleteDownloadInfo( dInfo.strAppKey );
        
        AppInfo appInfo = DataCenter.getInstance().getAppInfo(dInfo.strAppKey);
        if ( appInfo != null ) {
        	appInfo.setInstallStatus( getApplicationContext() );
        } 
        
        uiHandler.sendEmptyMessage(0);
        
        NotifyManager.getInstance().cancelNotify( dInfo.nCookie );
        
		// When the last row is gone the empty-state layout replaces the list.
		int nCount = this.downloadAdapter.getCount();
		if ( nCount == 0 ) {
			this.showListViewLayout( false );
		}
    }

    View.OnClickListener closeBtnClickListener = new View.OnClickListener() {
		        public void onClick(View v) {						
		        	DownloadActivity.this.finish();	
		        }	
		    };
	
	// 下载失败回调
    private void onFailedDownloadApkFile( Map<String, Object> mapData ) {	
   	 	// Reads errcode and appkey from the callback map. Code 110 is ignored and code 205 only
   	 	// shows a toast. Any other code sets the matching task to status 2, so its row offers
   	 	// continue and restart, and then redraws. A missing appkey ends the handler without a
   	 	// redraw.
   	 	Integer nError = (Integer) mapData.get("errcode");
   	 	if ( nError.intValue() == 110 ) return;  	
	   	if ( nError.intValue() == 205 ) {
	   		MessageBox.showToast(this, "WiFi联网后该应用将自动下载");
	   	} else {
			String strAppKey = (String)mapData.get( "appkey" );
			if ( strAppKey == null ) return;
			DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
			if ( dInfo != null ) {
				dInfo.nStatus = 2;
			}
			
			uiHandler.sendEmptyMessage(0);
	   	}
    }
 
    public void onFailedCallBack(  Map<String, Object> mapData ) {
    	// ICallBack entry for failures; only tasktype 104 is handled, and other types are ignored.
    	Integer msgType = (Integer) mapData.get("tasktype");
    	if ( msgType.intValue() == 104 ) {
    		onFailedDownloadApkFile(mapData);
    	}
    }
    
    private void onSuccessDownloadApkFile( Map<String, Object> mapData ) {
    	String strPath = (String)mapData.get( "path" );
    	// A non-blank path starts the install with the extra false argument to installApk; a null
    	// or blank path is only logged.
    	if ( strPath != null && !strPath.trim().equalsIgnoreCase("")) {
    		MiscUtil.installApk( this, this, strPath, false );
    		
    		return;
    	}
    	Log.d("Rmd1.0.5", "invalid download path");
    }
    
    public void onSuccessCallBack( Map<String, Object> mapData ) {
    	// Success counterpart of onFailedCallBack, again handling only tasktype 104.
    	Integer msgType = (Integer) mapData.get("tasktype");
    	if ( msgType.intValue() == 104 ) {
    		onSuccessDownloadApkFile(mapData);
    	}
    }
    
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    	// A tap acts on the row by status: 0 pauses, 2 or 4 resume, and 1 installs from the local
    	// path. Status 3 clears bWiFiDownload when not on WiFi and then resumes. For example, a
    	// status-3 task tapped on mobile data with the preference off resumes at once with
    	// bWiFiDownload false.
    	if ( this.downloadAdapter == null ||
    			this.downloadAdapter.getCount() == 0 ) return;
    	int nIndex = arg2;
    	// Rejects a position past the last row, for instance 3 when only indices 0 to 2 exist.
    	if ( nIndex > this.downloadAdapter.getCount() -1 ) return;
    	DownloadInfo dInfo = this.downloadAdapter.getItem(nIndex);
    	if ( dInfo == null ) return;
    	if ( dInfo.nStatus == 0 ) {
    		this.cancelDownloading( dInfo ); 
    	} else if ( dInfo.nStatus == 4 || dInfo.nStatus == 2 ) {
    		this.continueDownloadTask(dInfo);
    	} else if ( dInfo.nStatus == 1 ) {
    		MiscUtil.installApk(this, this, dInfo.strLocalPath);
    	} else if ( dInfo.nStatus == 3 ) {
    		if ( !NetInfo.isWifi() ) {
    			dInfo.bWiFiDownload = false;
    		}
    		this.continueDownloadTask(dInfo);
    	}
    }
    
    private void showListViewLayout( boolean bShow ) {
    	// Switches between the list and the empty-record layout; either view may be missing from
    	// the layout, so each is null-checked.
    	LinearLayout listViewLayout = (LinearLayout)this.findViewById(MiscUtil.getIdResIDByName(this,"layout_listview"));
    	LinearLayout noRecordLayout = (LinearLayout)this.findViewById(MiscUtil.getIdResIDByName(this,"layout_norecord"));
    	if ( bShow ) {
    		if ( listViewLayout != null ) {
    			listViewLayout.setVisibility(LinearLayout.VISIBLE);
    		}
    		if ( noRecordLayout != null ) {
    			noRecordLayout.setVisibility(LinearLayout.GONE);
    		}
    	} else {
    		if ( listViewLayout != null ) {
    			listViewLayout.setVisibility(LinearLayout.GONE);
    		}
    		if ( noRecordLayout != null ) {
    			noRecordLayout.setVisibility(LinearLayout.VISIBLE);
    		}
    	}
    }
    
    /**
     * Lets other code request a redraw; posting to uiHandler keeps the adapter update on the
     * handler's thread.
     */
    public void onAdapterChange() {
    	if ( downloadAdapter != null ) {
    		uiHandler.sendEmptyMessage(0);
    	}
    }
    
    /**
     * Stores the given value as the WiFi-only preference and shows the matching icon; when the
     * icon view is missing, the preference is not written either.
     */
    private void closeWiFiDownload(boolean bWiFiDownload) {
    	ImageView wifiStatusImage = (ImageView)this.findViewById(MiscUtil.getIdResIDByName(getApplicationContext(),"image_wifi_status"));
    	if ( wifiStatusImage == null ) return;
    	PrefUtil.setWifiDownload(bWiFiDownload);
    	
    	if ( !bWiFiDownload ) {
    		wifiStatusImage.setImageResource( MiscUtil.getDrawableResIDByName(getApplicationContext(), "sdw_wifi_off") );
    	} else {
    		wifiStatusImage.setImageResource( MiscUtil.getDrawableResIDByName(getApplicationContext(), "sdw_wifi_on") );
    	}
    }
    
    public void OnChangeWiFiSettingClick(View arg0) {
    	// Flips the WiFi-only preference and toasts the new mode. If WiFi-only is now on, the
    	// device is off WiFi and at least one download is running, it asks whether to move running
    	// tasks to WiFi-only.
    	boolean bWiFiDownload = PrefUtil.isWifiDownload();
    	
    	this.closeWiFiDownload(!bWiFiDownload);
    	
    	if ( bWiFiDownload ) {
    		MessageBox.showToast(getApplicationContext(), "所有网络环境下均下载");
    	} else {
    		MessageBox.showToast(getApplicationContext(), "仅使用WiFi的时候下载");
    	}
    	
		// Re-read rather than using the negated value, because closeWiFiDownload skips the write
		// when the icon view is absent, so the preference may be unchanged.
		bWiFiDownload = PrefUtil.isWifiDownload();
		
		if ( !bWiFiDownload || NetInfo.isWifi()  ) {
			return;
		}
		        	
		int nRunningNum = DataCenter.getInstance().listDownload.getRunningSize();
		
		if ( nRunningNum == 0 ) return; 
    	
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {  
    		public void onClick(DialogInterface dialog, int which) {
    			// On confirm, TaskUtil moves the running tasks to WiFi-only.
    			TaskUtil.swithTaskToWiFi();
            }  
        };
	    MessageBox msgBox = new MessageBox(this);
	    msgBox.showDialog("提示", "正在下载的任务是否需要设置为WIFI下载？", confirmListener, null);
    }
 }
