/*
 * Downloads an app's APK file and keeps the shared download record, the database, the notification
 * bar and the download screen in step with it. The caller sets the app key before queueing, and
 * may also set the icon. prepareRequest names the file and calls OnStartTask, which reuses or
 * creates the DownloadInfo record and may refuse to start under the Wi-Fi-only rule. During the
 * transfer, onLength, onRangeStart, onResume and onProgress update that record, and onResume
 * starts a thread that redraws the progress notification each second. onComplete, OnCancel and
 * onError stop that thread through a shared volatile flag, set the final status, record a state
 * event and queue a report task.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.util.HashUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.ParamsUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.StateUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载应用安装包文件的任务
 * 
 */
public class DownloadAppFileTask extends DownloadTask {
    /**
     * Keys for the result map; of these, finishResult writes only the app key.
     */
    public static final String APK_DOWNLOAD_KEY_APPKEY = "appkey";
    public static final String APK_DOWNLOAD_KEY_TITLE  = "title";
    public static final String APK_DOWNLOAD_KEY_BITMAP = "bitmap";

    /**
     * 自定义的app的id，用来唯一标识某一个下载 这个id与正在下载的任务id（nCookie）是一一映射的关系。
     */
    protected String strAppId = "";
    /** 下载的标题，通过配置的视图组件显示 */
    protected String strTitle = "";

    /** app的图标，通过配置的视图组件显示 */
    protected Bitmap logoBitmap = null;

    /** 上次写入数据库时已下载的大小 */
    protected long nCurrentFinishedSize = 0;

    /** app的具体信息 */
    protected AppInfo appInfo = null;
    /** 通知栏状态条目的当前进度 */
    protected int nCurrentNotifyProcessPercent = 0;

    public DownloadAppFileTask(Context context, ResultListener callback) {
        super(context, callback);
        // finishResult writes this type into the result map, so listeners can tell which task
        // produced it.
        taskType = TaskConst.TASKTYPE_DOWNLOADAPKFILE;
    }

    /**
     * 在把该任务入队前需要设置设置相关信息
     * 
     * @param appKey
     *            标识该app的唯一名
     * @param title
     *            该下载的标题，可用于通知栏显示
     */
    public void setAppKey(String appKey, String title) {
        // Call this before the task runs. getShowText, OnStartTask, onComplete and the report
        // calls all read the appInfo loaded here from the shared app list.
        strAppId = appKey;
        strTitle = title;
        appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
    }

    /**
     * 设置app的图标
     * 
     * @param bitmap
     *            该app的图标，可用于通知栏显示
     */
    public void setAppBitmap(Bitmap bitmap) {
        // The icon is copied only into a record newly built by OnStartTask; an existing record
        // keeps its own bitmap.
        logoBitmap = bitmap;
    }

    /**
     * 获取通知显示的内容，优先显示app名称 如果没有就显示下载的文件名称
     */
    protected String getShowText() {
        String title = appInfo.name;
        if (!StringUtil.isEmpty(title))
            return title;
        // prepareRequest sets fileName before it calls OnStartTask, so this fallback is the hashed
        // ".apk" name.
        return fileName;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        // The update thread checks this flag each loop, so it stops within about a second.
        bExitNotifyThread = true;
    }
    
    protected Map<String, Object> prepareRequest(Object[] objs) {
        // The file name depends only on the url's hash, not on the app key.
        fileName = HashUtil.hash(url) + ".apk";
        // Returns null when OnStartTask refuses to start, as when the download is waiting for
        // Wi-Fi.
        if (!OnStartTask(url, savePath)) return null;
        return apiRequest.download(context, url, savePath, fileName, resume);
    }

    /**
     * 获得文件大小时触发，存储文件大小
     */
    @Override
    public void onLength(long fileSize) {
        // Updates only the in-memory record; the database is not written here.
        super.onLength(fileSize);
        DownloadInfoList listDown = DataCenter.getInstance().listDownload;
        if (listDown != null) {
            DownloadInfo dInfo = listDown.getDownloadInfo(strAppId);
            if (dInfo != null) {
                dInfo.nFileSize = fileSize;
            }
        }
    }
    
    public void onRangeStart(long fileSize,String savePath) {
        DownloadInfoList listDown = DataCenter.getInstance().listDownload;
        if (listDown != null) {
            DownloadInfo dInfo = listDown.getDownloadInfo(strAppId);
            if (dInfo != null) {
                // Both sizes are set to fileSize, so the record shows the file as fully
                // downloaded.
                dInfo.nFileSize = fileSize;
                dInfo.nFileDownloadedSize = fileSize;
            }
        }
    }

    /**
     * 触发开始下载事件，此时可以从指定的位置开始下载，也可以取消下载
     */
    public boolean OnStartTask(String fileUrl, String strSavePath) {
        Log.d("Rmd1.0.5", "begin to download :" + fileUrl);

        // 关闭该下载任务的通知,再开启
        NotificationHelper.getInstance().cancelNotification(cookie);
        NotificationHelper.getInstance().showStartDownload(getShowText());
        DownloadInfoList listDown = DataCenter.getInstance().listDownload;
        DownloadInfo dInfo = null;
        if (listDown != null) {
            // Looks up by url, not by app key, so any record already saved for this url is reused
            // and no duplicate record is added.
            dInfo = listDown.getDownloadInfoByUrl(fileUrl);
            if (dInfo != null) {
                NotificationHelper.getInstance().showNotification(dInfo);
                // 如果只有在wifi下才能继续下载并且当前不是wifi，不能继续下载
                if (dInfo.bWiFiDownload && !NetInfo.isWifi()) {
                    dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
                    StateUtil.stateClickDownload(strAppId, dInfo.nFileDownloadedSize);
                    DownloadActivity dAc = DownloadActivity.getInstance();
                    if (dAc != null) {
                        dAc.postRefresh();
                    }
                    return false;
                }
                //继续下载
                dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
                StateUtil.stateClickDownload(strAppId, dInfo.nFileDownloadedSize);
                DownloadActivity dAc = DownloadActivity.getInstance();
                if (dAc != null) {
                    dAc.postRefresh();
                }
                return true;
            }
        }

        // 向消息列表中增加一条信息
        dInfo = new DownloadInfo();
        dInfo.nCookie = cookie;
        dInfo.strAppKey = strAppId;
        dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
        dInfo.strFileName = fileName;
        dInfo.nFileSize = totalSize;
        dInfo.nFileDownloadedSize = 0;
        dInfo.nDownloadTime = System.currentTimeMillis();
        dInfo.strFileUrl = fileUrl;
        dInfo.strPkgName = appInfo.pkgName;
        dInfo.nPkgVersionCode = appInfo.pkgVersionCode;
        if (strSavePath == null) {
            dInfo.strLocalPath = "";
        }
        else {
            dInfo.strLocalPath = strSavePath;
        }
        dInfo.strFileTitle = strTitle;
        dInfo.bitmap = logoBitmap;
        // The current Wi-Fi-only preference is saved in the record, and later restarts check it at
        // the reuse branch above.
        dInfo.bWiFiDownload = PrefUtil.isWifiDownload();
        boolean bStart = true;
        if(dInfo.bWiFiDownload && !NetInfo.isWifi()) {
            dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
            bStart = false;
        }
        // The record goes into the list and the database even when bStart is false, so a download
        // waiting for Wi-Fi still shows in the list.
        DataCenter.getInstance().listDownload.addDownloadInfo(dInfo);

        // 同时向数据库中添加这条数据
        DataCenter.getInstance().getDB().addDownloadInfo(dInfo);

        // 刷新下载列表界面
        DownloadActivity dAc = DownloadActivity.getInstance();
        if (dAc != null) {
            dAc.postRefresh();
        }

        NotificationHelper.getInstance().showNotification(dInfo);
        StateUtil.stateClickDownload(strAppId, dInfo.nFileDownloadedSize);
        return bStart;
    }

    public void onResume(final String fileUrl, long fileDownSize) {
        Log.d("Rmd1.0.5", "begin to download :" + fileUrl);
        // 更新列表中该条下载的文件大小
        DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
        // Writes the now-known size back through addDownloadInfo. Each call starts another
        // UpdateThread.
        dInfo.nFileSize = totalSize;
        DataCenter.getInstance().getDB().addDownloadInfo(dInfo);

        //重新显示下载中进度
        NotificationHelper.getInstance().showProgress(dInfo);
        mUpdateThread = new UpdateThread();
        mUpdateThread.start();
    }
    private UpdateThread mUpdateThread;

    /** 每秒刷新一次通知栏的下载进度，直到下载结束 */
    final class UpdateThread extends Thread {
        /**
         * The loop ends when ratio goes above 100, when bExitNotifyThread is set, or when the
         * thread is interrupted. It reads the record through DataCenter.getDownloadInfo.
         */
        public void run() {
            while (true) {
                int ratioNew = ratio.get();
                if (ratioNew > 100) {
                    return;
                }

                if(bExitNotifyThread) {
                    return;
                }
                
                DownloadInfo dInfo = DataCenter.getInstance().getDownloadInfo(strAppId);
                if (dInfo != null) {
                    NotificationHelper.getInstance().showProgress(dInfo);
                }

                try {
                    sleep(1000);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
    /**
     * volatile, so a flag set by a callback thread is seen by the update thread's loop.
     */
    private volatile boolean bExitNotifyThread = false;
    
    /**
     * Shared between onProgress, which writes it, and UpdateThread, which reads it.
     */
    private AtomicInteger ratio = new AtomicInteger(0);

    public void onProgress(long currentSize) {
        // Integer percent. For example, 512000 of 1024000 bytes gives 50.
        int ratioNew = (int) ((currentSize * 100) / totalSize);
        ratio.set(ratioNew);
        
        //每4％更新一次
        if(ratioNew - lastUpdPercent >= 4){
            DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
            if (null != dInfo) {
                dInfo.nFileDownloadedSize = currentSize;
                DownloadActivity dAc = DownloadActivity.getInstance();
                if(dAc != null)
                    dAc.postRefresh();
            }
            lastUpdPercent = ratioNew;
        }

        // The database is written only after more than 102400 new bytes. For example, a last write
        // at 200000 means the next write happens once currentSize reaches 302401.
        if (currentSize - nCurrentFinishedSize > 100 * 1024) {
            DataCenter.getInstance().getDB().updateDownloadInfo(strAppId, currentSize);
            nCurrentFinishedSize = currentSize;
        }
    }

    @Override
    public void onComplete(final String fileSavePath) {
        super.onComplete(fileSavePath);
        // Stops the notification thread before the record switches to the install notification.
        bExitNotifyThread = true;
        
       
        DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
        if (dInfo != null) {
            dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_FINISHED;
            dInfo.strLocalPath = fileSavePath;
            NotificationHelper.getInstance().showInstallNotification(dInfo);
            DownloadActivity dAc = DownloadActivity.getInstance();
            if(dAc != null)
                dAc.postRefresh();
            // The finished status and local path are saved to the database only when an in-memory
            // record exists.
            DataCenter.getInstance().getDB().updateDownloadInfo(dInfo);
        }
        
        StateUtil.stateDownloadSuccess(strAppId);
        // 更新安装状态
        appInfo.setInstallStatus(context);

        ReportDownloadInfoTask task = new ReportDownloadInfoTask(context, null);
        Bundle bParams = ParamsUtil.getReportDownloadParam(context, appInfo, true);
        RequestQueue.submit(task, bParams, false);
    }

    public void OnCancel() {
        Log.d("Rmd1.0.5", "OnCancel");
        bExitNotifyThread = true;
        DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
        if (dInfo == null) {
            return;
        }
        // Marks the record cancelled. The report below uses reason 2, the same code that onError
        // sends here.
        dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_CANCEL;

        NotificationHelper.getInstance().showStatusChange(dInfo);
        DownloadActivity dAc = DownloadActivity.getInstance();
        if(dAc != null)
            dAc.postRefresh();
        
        StateUtil.stateDownloadFailed(strAppId, 2);
        ReportDownloadInfoTask task = new ReportDownloadInfoTask(context, null);
        Bundle bParams = ParamsUtil.getReportDownloadParam(context, appInfo, false);
        bParams.putString("reason", String.valueOf(2));
        RequestQueue.submit(task, bParams, false);
    }

    @Override
    public void onError(int error) {
        super.onError(error);
        // Error 2 takes the cancel path after the base handling has already run. It skips the
        // failure steps below, including wakeupSilenceDownload.
        if (error == 2) { OnCancel(); return; }
        
        bExitNotifyThread = true;
        
        DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
        if (dInfo != null) {
            // Only a running download becomes failed; any other status, such as waiting for Wi-Fi,
            // is kept.
            if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
                dInfo.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
            }
            NotificationHelper.getInstance().showStatusChange(dInfo);
            DownloadActivity dAc = DownloadActivity.getInstance();
            if(dAc != null)
                dAc.postRefresh();
        }

        StateUtil.stateDownloadFailed(strAppId, error);
        ReportDownloadInfoTask task = new ReportDownloadInfoTask(context, null);
        Bundle bParams = ParamsUtil.getReportDownloadParam(context, appInfo, false);
        bParams.putString("reason", String.valueOf(error));
        RequestQueue.submit(task, bParams, false);
        // Runs only on this failure path, after the failure report is queued.
        AppManager.getInstance().wakeupSilenceDownload();
    }

    /**
     * A null map gives null. Otherwise the map gets the task type and app key, and a missing
     * errcode becomes 200. Codes 1 and 110 also need a "path" entry or the code becomes 201, and
     * any other code goes through putError unchanged.
     */
    protected Map finishResult(Map mapData) {
        if (mapData == null) {
            return null;
        }
        mapData.put("tasktype", taskType);
        mapData.put(APK_DOWNLOAD_KEY_APPKEY, strAppId);
        Integer errCode = (Integer) mapData.get("errcode");
        if (errCode == null){
            putError(200, mapData);
            return mapData;
        }
        if (errCode == 1 || errCode == 110) {
            String savePath = (String) mapData.get("path");
            if (savePath == null) {
                putError(201, mapData);
                return mapData;
            }
            putError(errCode, mapData);
            mapData.put("path", savePath);
            return mapData;
        }
        else {
            putError(errCode, mapData);
        }
        return mapData;
    }
}
