/*
 * Click listener on the app list screen that opens the download manager by starting
 * DownloadActivity with an explicit intent from the list activity.
 */
package com.quararex.recommend.ui;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class AppListOpenDownloadClickListener implements OnClickListener {
    final AppListActivity activity;

    AppListOpenDownloadClickListener(AppListActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity, DownloadActivity.class);
        activity.startActivity(intent);
    }
}
