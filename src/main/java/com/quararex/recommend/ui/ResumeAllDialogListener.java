package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.helper.DownloadLauncher;

class ResumeAllDialogListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;

    ResumeAllDialogListener(final DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        // getSize() is read again on each pass, and null slots are skipped.
        for (int i = 0; i < downloadList.getSize(); i++) {
            final DownloadInfo task = downloadList.getAt(i);
            if (task == null) {
                continue;
            }
            // Each task is stopped first, then given the same flag and status as the single-task
            // resume.
            DownloadLauncher.cancelDownload(task);

            // 恢复下载
            task.bWiFiDownload = true;
            task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
        }
    }
}
