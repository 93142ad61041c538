/*
 * Click listener that closes the download screen: any click on its view finishes the owning
 * DownloadActivity.
 */
package com.quararex.recommend.ui;

import android.view.View;

class DownloadFinishClickListener implements View.OnClickListener {

    private final DownloadActivity activity;

    DownloadFinishClickListener(final DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.finish();
    }
}
