/*
 * Feeds a list with download tasks kept in a DownloadInfoList instead of ArrayAdapter's own
 * storage: getCount, getItem and add are redirected to that list, and getView builds each row from
 * one DownloadInfo. Rows are inflated from a layout looked up by name, with a DownloadViewHolder
 * cached in the view tag so recycled rows skip the child lookups. Each row shows the app icon from
 * RecommendManager's AppInfo matched on strAppKey, a status icon, and either the finish time or
 * sizes, a state label and a progress bar. setDownloadList redraws the list, but addTask and clear
 * do not, so their callers must call notifyDataSetChanged.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quararex.recommend.util.DateFormatUtils;
import com.quararex.recommend.util.FileUtil;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;

public class DownloadListAdapter extends ArrayAdapter {
	/**
	 * Stays null until setDownloadList or the first addTask; getCount reports 0 while it is null.
	 */
	private DownloadInfoList downloadList = null;
	private LayoutInflater inflater;
	Context context;

	public DownloadListAdapter(Activity context) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's row resource.
		super(context, 0);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setDownloadList(DownloadInfoList downloadList) {
		this.downloadList = downloadList;
		notifyDataSetChanged();
	}

	public void addTask(DownloadInfo task) {
		if (downloadList == null) {
			downloadList = new DownloadInfoList();
		}
		downloadList.addDownloadInfo(task);
	}

	public void clear() {
		if (downloadList != null) {
			downloadList.clear();
		}
	}

	@Override
	public int getCount() {
		if (downloadList == null) {
			return 0;
		}
		return downloadList.getSize();
	}

	@Override
	public Object getItem(int position) {
		return getTask(position);
	}

	/**
	 * The position doubles as the id, so ids move when tasks are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) this.getContext();

		DownloadViewHolder holder;
		DownloadInfo task = getTask(position);
		// A position with no task hands back convertView unchanged, which may be null.
		if (task == null)
			return convertView;

		if (convertView == null) {
			convertView = inflater.inflate(MiscUtil.getLayoutResIDByName(context, "sdw_recommend_download_item"), null);
			holder = new DownloadViewHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (DownloadViewHolder) convertView.getTag();
		}

		// These three layouts are looked up on every call rather than cached in the holder.
		LinearLayout layoutProcess = (LinearLayout) convertView.findViewById(MiscUtil.getIdResIDByName(activity,
				"layout_process"));
		LinearLayout layoutProcessbar = (LinearLayout) convertView.findViewById(MiscUtil.getIdResIDByName(activity,
				"layout_process_bar"));
		LinearLayout layoutTime = (LinearLayout) convertView.findViewById(MiscUtil.getIdResIDByName(activity,
				"layout_time"));

		AppInfo appInfo = RecommendManager.getInstance().appInfoList.getAppInfo(task.strAppKey);
		if (appInfo != null) {
			// The full icon url is a fixed host prefix plus the app's relative iconUrl; an empty
			// iconUrl gets the bundled drawable instead, and a key with no AppInfo leaves the icon
			// as it was.
			String iconUrl = "http://res.m.recommend.example" + appInfo.iconUrl;
			if (StringUtil.isEmpty(appInfo.iconUrl)) {
				holder.appIcon.setImageResource(MiscUtil.getDrawableResIDByName(context, "sdw_recommend_icon"));
			} else {
				holder.appIcon.setTag(iconUrl);
				ImageLoader.display(context, holder.appIcon, iconUrl, StoragePaths.getImageDir());
			}
		}

		ImageView statusIcon = holder.statusIcon;

		// 0: 下载中, 1: 已完成, 2/3/4/5: 失败、等待WIFI、暂停、等待下载
		if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
			// Any status other than the five tested below leaves whatever icon the recycled row
			// already had.
			statusIcon.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_play"));
		} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL || task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED || task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI
				|| task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING) {
			statusIcon.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_pause"));
		} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED) {
			statusIcon.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_finish"));
		}

		holder.nameText.setText(task.strFileTitle);

		int percent = 0;
		String curSize = "0B";
		String totalSize = "0B";
		String state = null;

		if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED) {
			layoutProcess.setVisibility(View.GONE);
			layoutProcessbar.setVisibility(View.GONE);
			layoutTime.setVisibility(View.VISIBLE);
			
			state = DateFormatUtils.format(DateFormatUtils.toDate(task.nDownloadTime), "yyyy年MM月dd日 HH点");
			holder.timeText.setText(state);
			
		} else { // 下载中
			layoutProcess.setVisibility(View.VISIBLE);
			layoutProcessbar.setVisibility(View.VISIBLE);
			layoutTime.setVisibility(View.GONE);
			// Multiplying by 100L keeps the product in long arithmetic, and a zero size leaves
			// percent at 0 instead of dividing by zero; e.g. 512 of 2048 bytes gives 51200 / 2048
			// = 25.
			if (task.nFileSize != 0) {
				percent = (int) ((task.nFileDownloadedSize * 100L) / task.nFileSize);
			}
			curSize = FileUtil.formatSize(task.nFileDownloadedSize);
			totalSize = FileUtil.formatSize(task.nFileSize);

			// A status with no label leaves state null, so percentText keeps the text it had
			// before.
			if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
				state = "等待WIFI下载";
			} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
				state = percent + "%";
			} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL) { // 暂停
				state = "已被手工暂停";
			} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED) { // 下载失败
				state = "下载失败";
			} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING) { // 等待下载
				state = "等待下载中";
			} 
			String curTotal = curSize + "/" + totalSize;
			holder.processText.setText(curTotal);
			if (state != null) {
				holder.percentText.setText(state);
			}
			
			// The bar is updated only when its value changes.
			if (holder.progressBar.getProgress() != percent) {
				holder.progressBar.setProgress(percent);
			}
		}

		return convertView;
	}

	/**
	 * Expects downloadList to be set; getItem and getView both read tasks through here.
	 */
	public DownloadInfo getTask(int position) {
		return downloadList.getAt(position);
	}

	/**
	 * Routing ArrayAdapter.add here stores items in downloadList; a non-DownloadInfo argument
	 * fails the cast.
	 */
	public void add(Object o) {
		addTask((DownloadInfo) o);
	}
}
