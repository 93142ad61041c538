package com.quararex.recommend.ui;

import android.content.DialogInterface;

import com.quararex.recommend.core.RecommendState;
import com.quararex.recommend.download.DownloadInfoList;
import com.quararex.recommend.download.DownloadTask;
import com.quararex.recommend.helper.DownloadLauncher;

class ResumeAllDialogListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;

    ResumeAllDialogListener(final DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        DownloadInfoList downloadList = RecommendState.getInstance().downloadList;
        // size() is read again on each pass, and null slots are skipped.
        for (int i = 0; i < downloadList.size(); i++) {
            final DownloadTask task = downloadList.get(i);
            if (task == null) {
                continue;
            }
            // Each task is requeued first, then given the same flag and status as the single-task
            // resume.
            DownloadLauncher.requeue(task);

            // 恢复下载
            task.downloadEnabled = true;
            task.status = 3;
        }
    }
}
