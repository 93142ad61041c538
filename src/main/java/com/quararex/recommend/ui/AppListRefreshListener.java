/*
 * Refresh callback that reloads the recommended app list by calling RecommendManager with the
 * owning activity.
 */
package com.quararex.recommend.ui;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.listview.RefreshCallback;

class AppListRefreshListener implements RefreshCallback {

    private final AppListActivity activity;

    AppListRefreshListener(final AppListActivity activity) {
        this.activity = activity;
    }

    /**
     * The request gets the application context, and the activity itself goes in as the second
     * argument.
     */
    @Override
	public void onRefresh() {
		// 刷新appList
		RecommendManager.requestAppList(activity.getApplicationContext(),
				activity);
	}
}
