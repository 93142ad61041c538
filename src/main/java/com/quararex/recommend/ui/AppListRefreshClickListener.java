/*
 * Refresh button listener that asks the top-level RecommendManager for a new app list, passing the
 * activity as the receiver, and then shows the list view's refreshing indicator at once.
 */
package com.quararex.recommend.ui;

import android.view.View;
import android.view.View.OnClickListener;

import com.quararex.recommend.RecommendManager;

class AppListRefreshClickListener implements OnClickListener {
    final AppListActivity activity;

    AppListRefreshClickListener(AppListActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        RecommendManager.requestAppList(activity.getApplicationContext(), activity);
        activity.listView.showRefreshing();
    }
}
