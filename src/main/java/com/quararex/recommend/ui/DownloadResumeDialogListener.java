package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.model.DownloadInfo;

class DownloadResumeDialogListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;
    private final DownloadInfo task;

    DownloadResumeDialogListener(final DownloadActivity activity, final DownloadInfo task) {
        this.activity = activity;
        this.task = task;
    }

    /**
     * Counterpart of the confirm listener: sets the wifi flag and status 3, whatever button
     * was pressed.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // 恢复下载
        task.bWiFiDownload = true;
        task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
    }
}
