/*
 * Polling task that sends an empty message to the activity's handler, then posts itself again on
 * that handler.
 */
package com.quararex.recommend.ui;

class DownloadPollTask implements Runnable {

    private final DownloadActivity activity;

    DownloadPollTask(final DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(0);
        // Reposting this same instance repeats the poll every 2000 ms for as long as it stays
        // queued.
        activity.handler.postDelayed(this, 2000);
    }
}
