/*
 * Background thread that reposts a download's progress notification about once a second while the
 * owning DownloadTask runs. It stops when the task's finished flag is set, when it is interrupted,
 * or when the shared progress value exceeds 100.
 */
package com.quararex.recommend.task2;

import com.quararex.recommend.NotificationHelper;

final class ProgressPoller extends Thread {

    final DownloadTask owner;

    ProgressPoller(DownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int progress = this.owner.progress.get();
        while (progress <= 100) {
            // Checked and posted under the task's lock, so nothing is posted once it has finished.
            synchronized (this.owner) {
                if (this.owner.finished) {
                    return;
                }
                if (this.owner.task != null) {
                    NotificationHelper.getInstance().showProgress(this.owner.task);
                }
            }
            try {
                // One-second spacing between posts; an interrupt ends the thread instead of
                // posting again.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            progress = this.owner.progress.get();
        }
    }
}
