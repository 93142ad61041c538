package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.download.DownloadTask;

class DownloadResumeDialogListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;
    private final DownloadTask task;

    DownloadResumeDialogListener(final DownloadActivity activity, final DownloadTask task) {
        this.activity = activity;
        this.task = task;
    }

    /**
     * Counterpart of the cancel listener: re-enables the task and sets status 3, whatever button
     * was pressed.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // 恢复下载
        task.downloadEnabled = true;
        task.status = 3;
    }
}
