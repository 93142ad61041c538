/*
 * Dialog listener that, on any click, clears one download task's bWiFiDownload flag and sets the
 * task to waiting, status 5.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.model.DownloadInfo;

class DownloadConfirmDialogListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;
    private final DownloadInfo task;

    /**
     * The task is held by reference, so the change is made on the object the caller passed in.
     */
    DownloadConfirmDialogListener(final DownloadActivity activity, final DownloadInfo task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The flag and status 5 are set together; the button pressed is never checked.
        task.bWiFiDownload = false;
        task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
    }
}
