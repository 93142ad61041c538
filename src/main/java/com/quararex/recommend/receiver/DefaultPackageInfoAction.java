/*
 * Handles package added, removed and replaced events with the same three steps. First it asks
 * RecommendManager to process install changes. Then it redraws the list screen and the detail
 * screen's download button. The constructor ignores its context.
 */
package com.quararex.recommend.receiver;

import android.content.Context;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

public class DefaultPackageInfoAction implements PackageEventListener {

	public DefaultPackageInfoAction(Context mContext) {
	}

	@Override
	public void onPackageAdded() {
		// The screens are refreshed only after handleInstallChanges returns.
		RecommendManager.getInstance().handleInstallChanges();
		// Each screen is touched only when its getInstance gives a non-null value.
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().showList();
		}

		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadButton();
		}
	}

	@Override
	public void onPackageRemoved() {
		RecommendManager.getInstance().handleInstallChanges();
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().showList();
		}
		
		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadButton();
		}
	}

	/**
	 * Repeats the same steps as the two listener callbacks above.
	 */
	public void onReplaced() {
		RecommendManager.getInstance().handleInstallChanges();
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().showList();
		}

		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadButton();
		}
	}

}
