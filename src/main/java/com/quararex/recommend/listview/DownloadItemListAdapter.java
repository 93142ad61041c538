/*
 * Shows download records as list rows with an app icon, a status icon and a title. Unfinished rows
 * also show size text, a percent or hint text and a progress bar, while finished rows show the
 * completion time instead. The adapter keeps its own ArrayList rather than ArrayAdapter's storage,
 * and overrides add, clear, getCount and getItem to use it. Icons come from the AppInfo in
 * DataCenter's in-memory list that matches the record's app key. Rows are recycled through a
 * holder kept in each view's tag.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.Const;
import com.quararex.recommend.util.FileUtil;
import com.quararex.recommend.util.DateFormatUtils;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.util.MiscUtil;

import java.util.ArrayList;

/**
 * DownloadItemListAdapter 界面下载 ListView 适配器，用户更新数据和刷新界面
 * **/
public class DownloadItemListAdapter extends ArrayAdapter<DownloadInfo> {
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Backing list for every row; it stays null until setDownloadList or add runs, and
	 * setDownloadList keeps the caller's list object instead of copying it.
	 */
	private ArrayList<DownloadInfo> downloadListViewItems = null;

	public DownloadItemListAdapter(Activity activity) {
		// Resource id 0 is passed because getView inflates its own layout and the parent's storage
		// is not used.
		super(activity, 0);
		mContext = activity;
		mInflater = LayoutInflater.from(activity);
	}

	/**
	 * 设置下载项目列表
	 * 
	 * @param downloadItemList
	 *            下载项目列表
	 * */
	public void setDownloadList(ArrayList<DownloadInfo> downloadItemList) {
		downloadListViewItems = downloadItemList;
		this.notifyDataSetChanged();
	}

	/**
	 * 获取下载项目列表
	 * 
	 * @return ArrayList<DownloadInfo>
	 * */
	public ArrayList<DownloadInfo> getDownloadList() {
		return downloadListViewItems;
	}

	/**
	 * Creates the list on the first add; like clear, it does not notify the view, so callers must
	 * trigger a redraw.
	 */
	public void add(DownloadInfo downloadInfo) {
		if (downloadListViewItems == null) {
			downloadListViewItems = new ArrayList<DownloadInfo>();
		}
		downloadListViewItems.add(downloadInfo);
	}

	public void clear() {
		if (downloadListViewItems != null) {
			downloadListViewItems.clear();
		}
	}

	@Override
	public int getCount() {
		if (downloadListViewItems == null) {
			return 0;
		}
		return downloadListViewItems.size();
	}

	@Override
	public DownloadInfo getItem(int position) {
		// Assumes a list is set; getCount returning 0 when there is none keeps the list view from
		// calling this.
		return downloadListViewItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because the constructor accepts only an Activity and hands it to the
		// parent as the context.
		Activity activity = (Activity) getContext();
		DownloadInfo dInfo = getItem(position);
		// A null record returns convertView unchanged, which is null for a row that has not been
		// inflated yet.
		if (dInfo == null) {
			Log.d("Rmd1.0.5",
					"get item is null from list view:" + position);
			return convertView;
		}

		DownloadItemHolder holder = null;
		if (convertView == null) {
			convertView = mInflater
					.inflate(
							MiscUtil.getLayoutResIDByName(mContext,
									"sdw_recommend_download_item"), null);

			holder = new DownloadItemHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (DownloadItemHolder) convertView.getTag();
		}

		// These three sections are looked up on every bind rather than kept in the holder; the
		// status branches below switch their visibility.
		LinearLayout processLayout = (LinearLayout) convertView
				.findViewById(MiscUtil.getIdResIDByName(activity,
						"layout_process"));
		LinearLayout processBarLayout = (LinearLayout) convertView
				.findViewById(MiscUtil.getIdResIDByName(activity,
						"layout_process_bar"));
		LinearLayout downTimeLayout = (LinearLayout) convertView
				.findViewById(MiscUtil.getIdResIDByName(activity,
						"layout_time"));
		// 获取AppInfo
		AppInfo appInfo = DataCenter.getInstance().listAppInfo
				.getAppInfo(dInfo.strAppKey);
		// If no AppInfo matches the key, or its icon path is null or empty, the bundled default
		// icon is shown.
		if (appInfo != null) {
			String strUrl = "http://res.example" + appInfo.iconUrl;
			if (appInfo.iconUrl == null || "".equals(appInfo.iconUrl)) {
				holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(
						mContext, "sdw_recommend_icon"));
			} else {
				// 映射图标
				holder.iconIv.setTag(strUrl);

				// 从内存当中获取
				if (appInfo.iconBitmap != null) {
					holder.iconIv.setImageBitmap(appInfo.iconBitmap);
				} else {
					// A bitmap already held by the AppInfo is used first; otherwise ImageLoader's
					// return value is shown, and a null result falls back to the default icon.
					Bitmap bitmap = ImageLoader.display(mContext, holder.iconIv,
							strUrl, StoragePaths.getImageDir());
					if (bitmap != null) {
						holder.iconIv.setImageBitmap(bitmap);
					} else {
						holder.iconIv
								.setImageResource(MiscUtil
										.getDrawableResIDByName(mContext,
												"sdw_recommend_icon"));
					}
				}
			}
		} else {
			holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(
					mContext, "sdw_recommend_icon"));
		}

		// 处理图标
		ImageView statusImage = holder.statusIv;
		// 初始化图标的情况
		if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
			// Running shows sdw_play; cancelled, failed and waiting-for-wifi share sdw_pause;
			// finished shows sdw_finish. Any other status leaves the background set by the row's
			// previous binding.
			statusImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(
					activity, "sdw_play"));
		} else if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL
				|| dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED
				|| dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
			statusImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(
					activity, "sdw_pause"));
		} else if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED) {
			statusImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(
					activity, "sdw_finish"));
		}

		// 设置相关的名称
		holder.nameTv.setText(dInfo.strFileTitle);
		String strFileProcess = null;
		if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED) {
			// Finished rows hide both progress sections and show only the time section, with the
			// download time formatted using year, month, day and hour fields.
			processLayout.setVisibility(View.GONE);
			processBarLayout.setVisibility(View.GONE);
			downTimeLayout.setVisibility(View.VISIBLE);

			String strTime = DateFormatUtils.format(DateFormatUtils
					.toDate(dInfo.nDownloadTime),
					"yyyy\u5e74MM\u6708dd\u65e5 HH\u70b9");
			holder.timeTv.setText(strTime);
		} else {
			processLayout.setVisibility(View.VISIBLE);
			processBarLayout.setVisibility(View.VISIBLE);
			downTimeLayout.setVisibility(View.GONE);

			// 文件大小不为0时计算百分比，否则为0
			int nPercent = 0;
			// A zero size would divide by zero, so the percent stays 0. Multiplying by 100 before
			// dividing keeps the integer result from truncating to 0: for example, 2,500,000 of
			// 10,000,000 gives 250,000,000 / 10,000,000 = 25.
			if (dInfo.nFileSize != 0) {
				nPercent = (int) ((dInfo.nFileDownloadedSize * 100) / dInfo.nFileSize);
			}
			// Downloaded and total sizes are each formatted by FileUtil and joined by a slash.
			strFileProcess = FileUtil.formatSize(dInfo.nFileDownloadedSize)
					+ "/" + FileUtil.formatSize(dInfo.nFileSize);

			// 设置下载过程的信息进度和百分比
			holder.processTv.setText(strFileProcess);
			// Only waiting-for-wifi, running, cancelled and failed set this text; any other status
			// keeps the text from the row's previous binding.
			if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
				holder.percentTv.setText(Const.Download.HINT_WAIT_WIFI);
			} else if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
				holder.percentTv.setText(String.valueOf(nPercent) + "%");
			} else if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL) {
				holder.percentTv.setText(Const.Download.HINT_CANCEL);
			} else if (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED) {
				holder.percentTv.setText(Const.Download.HINT_FAILED);
			}

			// 进度变化时才更新进度条
			int nCurrentPercent = holder.processBar.getProgress();
			// setProgress is skipped when the bar already shows this percent, so repeated
			// refreshes with unchanged progress leave the bar alone.
			if (nCurrentPercent != nPercent) {
				holder.processBar.setProgress(nPercent);
			}
		}
		return convertView;
	}

	/**
	 * 下载 列表当中的部件缓存类量
	 * **/
	private class DownloadItemHolder {
		// 控件信息
		ImageView iconIv;

		ImageView statusIv;
		TextView nameTv;
		// 文本
		TextView processTv;
		TextView percentTv;
		// 进度条
		ProgressBar processBar;

		// 下载日期
		TextView timeTv;

		/**
		 * Each child view is resolved by resource name through MiscUtil, so the download item
		 * layout must define all seven names.
		 */
		DownloadItemHolder(View baseView) {
			iconIv = (ImageView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_icon"));
			statusIv = (ImageView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_status"));
			nameTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_name"));
			processTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_download_process"));
			percentTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_download_percent"));
			processBar = (ProgressBar) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_processbar"));
			timeTv = (TextView) baseView.findViewById(MiscUtil
					.getIdResIDByName(mContext, "app_download_time"));
		}
	}
}
