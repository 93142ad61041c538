/*
 * Queues app downloads and starts them one at a time. addTask turns an AppInfo into a
 * DownloadInfo, adds it to the shared in-memory list held by RecommendManager and to the database,
 * and shows a notification. updateTask re-queues an existing record. addTask and updateTask only
 * mark entries waiting; nothing transfers until startNextTask launches the first listed entry
 * through DownloadLauncher while nothing is running.
 */
package com.quararex.recommend.task2;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.helper.DownloadLauncher;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.refresh.request.ResultListener;

import java.lang.ref.WeakReference;

public class DownloadManager {

    private static DownloadManager instance = null;

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Returns -1 for null and -2 when the app already has a running or waiting entry. Returns 0
     * when an old entry is re-queued or a new one is queued, and 1 when the new entry must wait
     * for Wi-Fi.
     */
    public int addTask(AppInfo appInfo, ResultListener listener) {
        if (appInfo == null) return -1;

        AppDatabase database = RecommendManager.getInstance().getDatabase();
        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;

        DownloadInfo existing = downloadList.getDownloadInfo(appInfo.appId);
        if (existing != null) {
            if (existing.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING || existing.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING) {
                return -2;
            }
            // A finished or failed entry is reused as it is: only its status changes to waiting
            // and is saved, and the listener passed here is not attached.
            existing.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
            if (database != null) {
                database.saveDownload(existing);
            }
            return 0;
        }

        // Build download URL
        String downloadUrl = "";
        if (appInfo != null) {
            // Tracking parameters are appended to the app's download address; an app not yet
            // installed, in html5 mode, ends with "&status=install&html5=1". An install status
            // other than uninstall or unupdate adds no status parameter.
            String url = appInfo.downloadUrl + "?";
            url = url + "appid=" + RecommendManager.getInstance().appId;
            url = url + "&appreco=" + appInfo.appId;
            url = url + "&v=6.0";
            url = url + "&sdk_v=1.0.6h";
            url = url + "&sdk_sub_v=";
            String session = RequestParams.buildSessionToken();
            url = url + "&session=" + session;
            if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
                url = url + "&status=install";
            } else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
                url = url + "&status=update";
            }
            if (RecommendManager.getInstance().isHtml5) {
                url = url + "&html5=1";
            } else {
                url = url + "&html5=0";
            }
            downloadUrl = url;
        }

        DownloadInfo task = new DownloadInfo();
        task.strAppKey = appInfo.appId;
        task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
        task.strFileTitle = appInfo.name;
        task.nDownloadTime = System.currentTimeMillis();
        task.strFileUrl = downloadUrl;
        task.strPkgName = appInfo.pkgName;
        task.nPkgVersionCode = appInfo.pkgVersionCode;
        task.bWiFiDownload = PrefsUtil.isWifiDownloadOnly();
        // Held weakly, so a queued download does not keep the caller's listener alive;
        // startNextTask passes whatever get returns, null once it is collected.
        task.listenerRef = new WeakReference(listener);
        task.strLocalPath = StoragePaths.getRootDir() + "/" + "apk" + "/";

        downloadList.addDownloadInfo(task);
        if (database != null) {
            database.saveDownload(task);
        }

        // With Wi-Fi-only set and no Wi-Fi, the entry is parked; startNextTask starts nothing
        // while such an entry is first in the list.
        if (task.bWiFiDownload && !NetInfo.isWifi()) {
            task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
            NotificationHelper.getInstance().showNotification(task);
            return 1;
        }

        NotificationHelper.getInstance().showNotification(task);
        return 0;
    }

    /**
     * If a non-running entry with the same key is already listed, only its status changes and info
     * itself is not added. Otherwise the given or running entry is set waiting and added to the
     * list.
     */
    public int updateTask(DownloadInfo info) {
        if (info == null) return -1;

        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        DownloadInfo existing = downloadList.getDownloadInfo(info.strAppKey);
        if (existing != null && existing.nStatus != DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
            existing.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
            return 0;
        }

        if (existing == null) existing = info;
        existing.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
        downloadList.addDownloadInfo(existing);
        return 0;
    }

    public void startNextTask() {
        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        // Only one download runs at a time: nothing starts while any entry is running, and only
        // the first listed entry is considered.
        if (downloadList.getRunningSize() == 0) {
            DownloadInfo nextTask = downloadList.first();
            if (nextTask == null || nextTask.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
                return;
            }
            if (nextTask.listenerRef != null) {
                DownloadLauncher.startDownload(nextTask,
                        (ResultListener) nextTask.listenerRef.get(),
                        nextTask.resume, nextTask.silent);
            } else {
                DownloadLauncher.startDownload(nextTask, null,
                        nextTask.resume, nextTask.silent);
            }
            nextTask.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
        }
    }
}
