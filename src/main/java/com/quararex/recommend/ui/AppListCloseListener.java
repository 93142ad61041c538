/*
 * Click listener that finishes the app list activity it holds, closing that screen on any click.
 */
package com.quararex.recommend.ui;

import android.view.View;
import android.view.View.OnClickListener;

class AppListCloseListener implements OnClickListener {
    final AppListActivity activity;

    AppListCloseListener(AppListActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }
}
