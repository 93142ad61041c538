/*
 * Handler that redraws the download list on any message by telling the activity's adapter its data
 * changed.
 */
package com.quararex.recommend.ui;

import android.os.Handler;
import android.os.Message;

class DownloadRefreshHandler extends Handler {

    private final DownloadActivity activity;

    DownloadRefreshHandler(final DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Messages that arrive before the adapter is set do nothing.
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
        super.handleMessage(msg);
    }
}
