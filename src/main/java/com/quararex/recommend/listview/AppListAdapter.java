/*
 * Binds an AppInfoList to list rows showing name, description, author, a new badge, an icon and a
 * download button. Rows are recycled through a holder kept in each view's tag, and all resource
 * ids are looked up by name at runtime. The button's click action depends on the app's install
 * status: it either installs a finished download found in DataCenter's download list or queues a
 * download task, and in both cases it records a statistic. The result listener is held weakly, so
 * the adapter does not keep it alive.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;
import com.quararex.recommend.util.StateUtil;
import com.quararex.recommend.util.TaskUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public final class AppListAdapter extends BaseAdapter {
	/**
	 * The list is shared with whoever passed it in; addItem, clear and refresh change it in place.
	 */
	private AppInfoList mAppList = null;
	private Activity mActivity = null;
	private WeakReference<ResultListener> mCb = null;

	public AppListAdapter(Activity ac, ResultListener cb) {
		mActivity = ac;
		mCb = new WeakReference<ResultListener>(cb);
	}

	public void setAppList(AppInfoList appList) {
		mAppList = appList;
		this.notifyDataSetChanged();
	}

	public AppInfoList getAppList() {
		return mAppList;
	}

	/**
	 * Changes the list without notifying the view; they appear after setAppList, refresh or an
	 * explicit notifyDataSetChanged. A missing list is ignored.
	 */
	public void addItem(AppInfo appInfo) {
		if (mAppList != null) {
			mAppList.addAppInfo(appInfo);
		}
	}

	/**
	 * As with addItem, nothing happens without a list and no notification is sent.
	 */
	public void clear() {
		if (mAppList != null) {
			mAppList.clear();
		}
	}

	/**
	 * Re-evaluates each entry's install status against the activity, then sorts the list in place
	 * by AppInfo's natural order before redrawing.
	 */
	public void refresh() {
		if (mAppList == null) {
			return;
		}
		List<AppInfo> list = mAppList.getListArrayData();

		for (AppInfo appInfo : list) {
			appInfo.setInstallStatus(mActivity);
		}

		Collections.sort(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Reporting 0 when no list is set keeps the list view from calling getItem or getView, which
	 * both assume a list exists.
	 */
	public int getCount() {
		if (mAppList == null) {
			return 0;
		}
		return mAppList.getSize();
	}

	public Object getItem(int position) {
		return mAppList.getAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppItemHolder holder = null;
		// 在充数adapter时,首先判断convertView是否重用
		// 如果重用就不用findViewById了
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mActivity);
			convertView = mInflater.inflate(
					MiscUtil.getLayoutResIDByName(mActivity,
							"sdw_recommend_soft_item"), null);

			holder = new AppItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AppItemHolder) convertView.getTag();
		}

		// Odd positions get background1 and even ones background2; for example, position 3 gives 3
		// % 2 = 1 and so background1, which alternates the row colours.
		if (position % 2 == 1) {
			convertView
					.setBackgroundResource(MiscUtil
							.getDrawableResIDByName(
									mActivity,
									"sdw_recommend_softlist_item_background1"));
		} else {
			convertView
					.setBackgroundResource(MiscUtil
							.getDrawableResIDByName(
									mActivity,
									"sdw_recommend_softlist_item_background2"));
		}

		final AppInfo appInfo = mAppList.getAt(position);
		holder.nameTv.setText(appInfo.name);
		holder.descTv.setText(appInfo.desc);
		holder.authorTv.setText(appInfo.author);

		if (appInfo.isNew){
			holder.newTv.setVisibility(View.VISIBLE);
		}else{
			holder.newTv.setVisibility(View.GONE);
		}
		
		// An empty icon path shows the bundled default icon; otherwise the path is appended to a
		// fixed host and passed to ImageLoader together with the app image directory.
		if (!StringUtil.isEmpty(appInfo.iconUrl)) {
			ImageLoader.display(mActivity, holder.iconIv, "http://res.example"
					+ appInfo.iconUrl, Settings.getAppImagePath(mActivity));
		} else {
			holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(
					mActivity, "sdw_recommend_icon"));
		}

		// 设置按钮文字
		MiscUtil.setDownloadBtnStatus(mActivity, holder.downloadBtn, appInfo);
		// The listener is set on every bind because rows are recycled; the final else clears it so
		// a reused row cannot keep the previous app's action.
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
			holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The download record is looked up by the app id; without one nothing is
					// installed, but the install statistic is still recorded.
					DownloadInfo dInfo = DataCenter.getInstance()
							.getDownloadInfo(appInfo.appId);
					if (dInfo != null) {
						MiscUtil.installApk(mActivity, mCb.get(),
								dInfo.strLocalPath);
					}
					StateUtil.stateInstallDirect(appInfo.appId);
				}
			});
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// mCb.get() returns null once the listener has been collected, and that value
					// is passed on as it is.
					TaskUtil.addDownloadTask(appInfo, mCb.get());
					StatAgent.onEvent("download_from_list");
				}
			});
		} else {
			holder.downloadBtn.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views once per inflated row; the ids are resolved by name, so the item
	 * layout must define all six names.
	 */
	private class AppItemHolder {
		TextView nameTv;
		TextView descTv;
		TextView authorTv;
		ImageView iconIv;
		Button downloadBtn;
		TextView newTv;

		AppItemHolder(View baseView) {
			nameTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mActivity, "app_name"));
			descTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mActivity, "app_desc"));
			authorTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mActivity, "app_author"));
			iconIv = (ImageView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mActivity, "app_icon"));
			downloadBtn = (Button) baseView.findViewById(MiscUtil
					.getIdResIDByName(mActivity, "app_download"));
			newTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mActivity, "app_new"));
		}
	}
}
