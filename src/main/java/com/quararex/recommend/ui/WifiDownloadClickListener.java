/*
 * Click listener that passes every click on its view to toggleWifiDownload on the
 * DownloadActivity, which holds all the wifi-download logic.
 */
package com.quararex.recommend.ui;

import android.view.View;

class WifiDownloadClickListener implements View.OnClickListener {

    private final DownloadActivity activity;

    WifiDownloadClickListener(final DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.toggleWifiDownload();
    }
}
