package com.quararex.recommend.receiver;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

/**
 * On any install change, refreshes RecommendManager's install state, then redraws the app list and
 * detail screens if they are open.
 */
public class PackageEventHandler implements PackageEventListener {

	@Override
	public void onPackageAdded() {

		// The install state is refreshed first; the open screens are redrawn after it.
		RecommendManager.getInstance().handleInstallChanges();

		AppListActivity appListActivity = AppListActivity.getInstance();
		if (appListActivity != null) {
			appListActivity.showList();
		}
		AppDetailActivity appDetailActivity = AppDetailActivity.getInstance();
		if (appDetailActivity != null) {
			appDetailActivity.refreshDownloadButton();		
		}
		
	}

	
	@Override
	public void onPackageRemoved() {
		RecommendManager.getInstance().handleInstallChanges();

		AppListActivity appListActivity = AppListActivity.getInstance();
		if (appListActivity != null) {
			appListActivity.showList();
		}
		AppDetailActivity appDetailActivity = AppDetailActivity.getInstance();
		if (appDetailActivity != null) {
			appDetailActivity.refreshDownloadButton();
		}
	}
}
