package com.quararex.recommend.helper;

import android.util.Log;

import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.task2.DownloadTask;
import com.quararex.recommend.task.SlienceDownloadAppFileTask;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.BaseTask;
import com.quararex.recommend.model.DownloadInfo;

import java.io.File;

public class DownloadLauncher {

    /**
     * With allowResume and a nonzero nCookie, the job is resubmitted under that id. Otherwise the
     * new id is stored on the task. State always ends at 0.
     */
    public static void startDownload(DownloadInfo downloadTask, ResultListener resultListener, boolean allowResume, boolean silent) {
        if (downloadTask == null) {
            return;
        }
        String url = downloadTask.strFileUrl;
        Log.d("Rmd1.0.6h", "Download URL:" + url);
        DownloadTask task;
        if (!silent) {
            task = new DownloadTask(RecommendManager.getInstance().getContext(), resultListener);
        } else {
            task = new SlienceDownloadAppFileTask(RecommendManager.getInstance().getContext(), resultListener);
        }
        task.setUrl(url);
        String path;
        // A path containing ".apk" is treated as a file, and its parent directory is used, e.g.
        // "/x/a.apk" gives "/x".
        if (downloadTask.strLocalPath.lastIndexOf(".apk") != -1) {
            path = new File(downloadTask.strLocalPath).getParent();
        } else {
            path = downloadTask.strLocalPath;
        }
        task.setSavePath(path);
        task.setAppInfo(downloadTask.strAppKey, downloadTask.strAppKey);
        if (allowResume) {
            if (downloadTask.nCookie != 0) { // resume after stopping
                if (silent) {
                    // The state 3 set here is replaced by 0 at the end of this method; only the
                    // wifi flag persists.
                    downloadTask.bWiFiDownload = true;
                    downloadTask.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
                }
                RequestQueue.submitWithId(downloadTask.nCookie, task, null, false);
            } else {
                downloadTask.nCookie = RequestQueue.submit(task, null, false);
            }
        } else {
            // Non-resumable downloads call setResume(false) and always receive a new id.
            task.setResume(false);
            downloadTask.nCookie = RequestQueue.submit(task, null, false);
        }
        downloadTask.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
    }

    public static void cancelDownload(DownloadInfo downloadTask) {
        if (downloadTask == null) {
            return;
        }
        // State becomes 4 only if a running job was found. The task is saved whenever a database
        // exists.
        BaseTask task = RequestQueue.getInstance().getRunning(downloadTask.nCookie);
        if (task != null) {
            task.cancelTask();
            downloadTask.nStatus = DownloadInfo.DOWNLOAD_STATUS_CANCEL;
        }
        AppDatabase db = RecommendManager.getInstance().getDatabase();
        if (db != null) {
            db.saveDownload(downloadTask);
        }
    }
}
