/*
 * Downloads one APK and keeps its DownloadInfo record, notifications, download screen, database
 * and statistics in step with the transfer. setAppInfo must run before the task executes, because
 * it looks up the AppInfo and the DownloadInfo by key; with no matching DownloadInfo most
 * callbacks return at once. The transfer callbacks then drive the record: onUrl marks it running,
 * onResume saves it and starts a ProgressPoller, and onProgress updates the shared progress value.
 * onComplete or onError sets the final status and reports it. The finished flag, guarded by this
 * object's lock, tells the poller to stop.
 */
package com.quararex.recommend.task2;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.task.TaskConst;
import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.helper.StatsReporter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.ReportDownloadInfoTask;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.HashUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask extends com.quararex.recommend.task.DownloadTask {

    protected String appKey = "";
    protected String tag = "";
    /**
     * Downloaded byte count at the last database write, used to space writes out.
     */
    protected long lastReportBytes = 0L;
    protected AppInfo appInfo = null;
    protected int retryCount = 0;
    /**
     * Atomic because the ProgressPoller thread reads it while the transfer callbacks write it.
     */
    protected AtomicInteger progress = new AtomicInteger(0);
    protected ProgressPoller progressPoller;
    /**
     * Written and read only while holding this object's monitor, which ProgressPoller shares, so
     * no progress notification is posted after completion, error or cancellation.
     */
    protected boolean finished = false;
    protected DownloadInfo task = null;

    public DownloadTask(Context context, ResultListener listener) {
        super(context, listener);
        this.taskType = TaskConst.TASKTYPE_DOWNLOADAPKFILE;
    }

    public void setAppInfo(String appKey, String tag) {
        this.appKey = appKey;
        this.tag = tag;
        this.appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(this.appKey);
        this.task = RecommendManager.getInstance().downloadList.getDownloadInfo(this.appKey);
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        // Setting finished makes a running poller exit on its next check.
        synchronized (this) { this.finished = true; }
    }

    @Override
    protected Map prepareRequest(Object[] args) {
        if (this.task != null) {
            NotificationHelper.getInstance().showNotification(this.task.copy());
        }
        // The file name is a hash of the URL plus ".apk", so the same URL always maps to the same
        // file name.
        this.fileName = HashUtil.hash(this.url) + ".apk";
        return this.apiRequest.download(this.context, this.url, this.savePath, this.fileName, this.resume);
    }

    @Override
    public void onLength(long totalSize) {
        super.onLength(totalSize);
        if (this.task != null) {
            this.task.nFileSize = totalSize;
        }
    }

    @Override
    public void onRangeStart(long totalSize, String filePath) {
        if (this.task == null) return;
        this.task.nFileSize = totalSize;
        // The downloaded size is set equal to the total, so the record reads as fully transferred;
        // the app's install status is then refreshed and reported.
        this.task.nFileDownloadedSize = totalSize;
        this.task.strLocalPath = filePath;

        AppInfo info = RecommendManager.getInstance().getAppInfo(this.appKey);
        if (info != null) {
            info.setInstallStatus(this.context);
            com.quararex.recommend.RecommendManager.reportInstallStatus(info);
        }
    }

    @Override
    public void onUrl(String url) {
        if (this.task == null) return;

        // A Wi-Fi-only download without Wi-Fi still reports the click and refreshes the screen,
        // but the record is not marked running and no progress notification is shown.
        if (this.task.bWiFiDownload && !NetInfo.isWifi()) {
            StatsReporter.reportClick(this.appKey, this.task.nFileDownloadedSize);
            DownloadActivity activity = DownloadActivity.getInstance();
            if (activity != null) {
                activity.postRefresh();
            }
            return;
        }

        this.task.nFileSize = this.totalSize;
        this.task.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
        StatsReporter.reportClick(this.appKey, this.task.nFileDownloadedSize);
        DownloadActivity activity = DownloadActivity.getInstance();
        if (activity != null) {
            activity.postRefresh();
        }
        NotificationHelper.getInstance().showProgress(this.task);
    }

    @Override
    public void onResume(String url, long resumePos) {
        if (this.task == null) return;
        this.task.nFileSize = this.totalSize;
        AppDatabase database = RecommendManager.getInstance().getDatabase();
        if (database != null) {
            database.saveDownload(this.task);
        }
        NotificationHelper.getInstance().showProgress(this.task);
        // A new poller is started on each resume; it posts progress every second until finished is
        // set.
        this.progressPoller = new ProgressPoller(this);
        this.progressPoller.start();
    }

    @Override
    public void onProgress(long downloadedBytes) {
        if (this.task == null) return;

        int currentProgress;
        if (this.totalSize == 0L) {
            currentProgress = 0;
        } else {
            // Percentage from 0 to 100: 512000 of 2048000 bytes gives 25. A zero total gives 0, so
            // nothing divides by zero.
            currentProgress = (int) ((downloadedBytes * 100L) / this.totalSize);
        }
        this.progress.set(currentProgress);

        // The screen is refreshed only after a gain of at least 4 points; from 25 it next
        // refreshes at 29 or above.
        if (currentProgress - this.lastUpdPercent >= 4) {
            if (this.task != null) {
                this.task.nFileDownloadedSize = downloadedBytes;
                DownloadActivity activity = DownloadActivity.getInstance();
                if (activity != null) {
                    activity.postRefresh();
                }
            }
            this.lastUpdPercent = currentProgress;
        }

        long progressBytes = downloadedBytes;
        // The database is written only once more than 102400 bytes have arrived since the last
        // write: at 102401 bytes but not at 102400.
        if (progressBytes - this.lastReportBytes > 102400L) {
            AppDatabase database = RecommendManager.getInstance().getDatabase();
            if (database != null) {
                database.updateDownloadedSize(this.appKey, progressBytes);
            }
            this.lastReportBytes = progressBytes;
        }
    }

    @Override
    public void onComplete(String filePath) {
        super.onComplete(filePath);
        if (this.task == null) return;

        // Set under the lock before the status changes, so the poller posts no further progress
        // from this point.
        synchronized (this) { this.finished = true; }
        this.task.nStatus = DownloadInfo.DOWNLOAD_STATUS_FINISHED;
        this.task.strLocalPath = filePath;

        NotificationHelper.getInstance().showInstallNotification(this.task);

        DownloadActivity activity = DownloadActivity.getInstance();
        if (activity != null) {
            activity.postRefresh();
        }

        AppDatabase database = RecommendManager.getInstance().getDatabase();
        if (database != null) {
            database.updateDownload(this.task);
        }

        StatsReporter.reportSuccess(this.appKey);

        if (this.appInfo != null) {
            this.appInfo.setInstallStatus(this.context);
            com.quararex.recommend.RecommendManager.reportInstallStatus(this.appInfo);

            ReportDownloadInfoTask reportTask = new ReportDownloadInfoTask(this.context, null);
            Bundle params = RequestParams.buildAppBundle(this.appInfo, true);
            // Queues a success report for the server with the app's details.
            RequestQueue.submit(reportTask, params, false);
        }
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        synchronized (this) { this.finished = true; }
        if (this.task == null) return;

        // Error 110 is recorded as finished, not failed. Only a record that is still running is
        // marked failed, so a waiting or paused record keeps its status.
        if (errorCode == 110) {
            this.task.nStatus = DownloadInfo.DOWNLOAD_STATUS_FINISHED;
        }
        if (this.task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
            this.task.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
        }

        NotificationHelper.getInstance().showStatusChange(this.task);

        DownloadActivity activity = DownloadActivity.getInstance();
        if (activity != null) {
            activity.postRefresh();
        }

        StatsReporter.reportFail(this.appKey, errorCode);

        if (this.appInfo != null) {
            ReportDownloadInfoTask reportTask = new ReportDownloadInfoTask(this.context, null);
            Bundle params = RequestParams.buildAppBundle(this.appInfo, false);
            params.putString("reason", String.valueOf(errorCode));
            RequestQueue.submit(reportTask, params, false);
        }

        // On Wi-Fi, a new check is scheduled through the root-package RecommendManager.
        if (NetInfo.isWifi()) {
            com.quararex.recommend.RecommendManager.getInstance().scheduleCheck();
        }
    }

    @Override
    protected Map finishResult(Map result) {
        if (result == null) return null;
        result.put("tasktype", this.taskType);
        result.put("appkey", this.appKey);
        Integer errorCode = (Integer) result.get("errcode");
        if (errorCode == null) {
            putError(200, result);
            return result;
        }
        if (errorCode.intValue() != 1 && errorCode.intValue() != 110) {
            putError(errorCode.intValue(), result);
            return result;
        }
        String filePath = (String) result.get("path");
        if (filePath == null) {
            putError(201, result);
            return result;
        }
        putError(errorCode.intValue(), result);
        result.put("path", filePath);
        return result;
    }
}
