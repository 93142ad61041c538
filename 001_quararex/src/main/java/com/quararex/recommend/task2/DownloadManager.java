package com.quararex.recommend.task2;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.core.RecommendManager;
import com.quararex.recommend.helper.DownloadLauncher;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.device.NetworkInfo2;
import com.quararex.recommend.refresh.request.ResultListener;

import java.lang.ref.WeakReference;

public class DownloadManager {

    private static DownloadManager instance = null;

    public static DownloadManager getCallback() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    public int addTask(AppInfo appInfo, ResultListener listener) {
        if (appInfo == null) return -1;

        AppDatabase database = RecommendManager.getInstance().getDatabase();
        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;

        DownloadInfo existing = downloadList.get(appInfo.appId);
        if (existing != null) {
            if (existing.status == 0 || existing.status == 5) {
                return -2;
            }
            existing.status = 5;
            if (database != null) {
                database.saveDownload(existing);
            }
            return 0;
        }

        // Build download URL
        String downloadUrl = "";
        if (appInfo != null) {
            String url = appInfo.downloadPath + "?";
            url = url + "appid=" + RecommendManager.getInstance().userId;
            url = url + "&appreco=" + appInfo.appId;
            url = url + "&v=6.0";
            url = url + "&sdk_v=1.0.6h";
            url = url + "&sdk_sub_v=";
            String session = RequestParams.buildSessionToken();
            url = url + "&session=" + session;
            if (appInfo.installState == 3) {
                url = url + "&status=install";
            } else if (appInfo.installState == 2) {
                url = url + "&status=update";
            }
            if (RecommendManager.getInstance().initialized) {
                url = url + "&html5=1";
            } else {
                url = url + "&html5=0";
            }
            downloadUrl = url;
        }

        DownloadInfo task = new DownloadInfo();
        task.appId = appInfo.appId;
        task.status = 5;
        task.appName = appInfo.appName;
        task.createTime = System.currentTimeMillis();
        task.url = downloadUrl;
        task.pkgName = appInfo.pkgName;
        task.versionCode = appInfo.versionCode;
        task.displayName = appInfo.appName;
        task.wifiOnly = PrefsUtil.isWifiDownloadOnly();
        task.listenerRef = new WeakReference(listener);
        RecommendManager.getInstance().getContext();
        task.filePath = StoragePaths.getRootDir() + "/" + "apk" + "/";

        downloadList.put(task);
        if (database != null) {
            database.saveDownload(task);
        }

        if (task.wifiOnly && !NetworkInfo2.isWifi()) {
            task.status = 3;
            NotificationHelper.getInstance().showNotification(task);
            return 1;
        }

        NotificationHelper.getInstance().showNotification(task);
        return 0;
    }

    public int updateTask(DownloadInfo info) {
        if (info == null) return -1;

        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        DownloadInfo existing = downloadList.get(info.appId);
        if (existing != null && existing.status != 0) {
            existing.status = 5;
            return 0;
        }

        existing.status = 5;
        downloadList.put(existing);
        return 0;
    }

    public void cancelTask() {
        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        if (downloadList.size() == 0) {
            DownloadInfo nextTask = downloadList.first();
            if (nextTask == null || nextTask.status == 3) {
                return;
            }
            if (nextTask.listenerRef != null) {
                DownloadLauncher.startDownload(nextTask,
                        (ResultListener) nextTask.listenerRef.get(),
                        nextTask.overwrite, nextTask.silent);
            } else {
                DownloadLauncher.startDownload(nextTask, null,
                        nextTask.overwrite, nextTask.silent);
            }
            nextTask.status = 0;
        }
    }
}
