package com.quararex.recommend.receiver;

import android.content.Context;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

/**
 * All three callbacks do the same work: app status is refreshed before the screens so they redraw
 * from the updated status.
 */
public class DefaultPackageInfoAction implements PackageInfoReceiver.IPackageInfoAction {

	/**
	 * The context argument is not kept.
	 */
	public DefaultPackageInfoAction(Context mContext) {
	}

	@Override
	public void onInstalled() {
		AppManager.getInstance().refreshAppInfoStatus();
		// getInstance is null when that screen does not exist, and then its refresh is skipped.
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().refreshListView();
		}

		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
	}

	@Override
	public void onUninstalled() {
		AppManager.getInstance().refreshAppInfoStatus();
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().refreshListView();
		}
		
		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
	}

	@Override
	public void onReplaced() {
		AppManager.getInstance().refreshAppInfoStatus();
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().refreshListView();
		}

		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
	}

}
