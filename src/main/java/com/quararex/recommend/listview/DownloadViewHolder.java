/*
 * Holds the child views of one download row, found once by resource name through the adapter's
 * context when the row is inflated. getView keeps it in the row's tag and reuses these references
 * for every later bind of that row, so only the first bind pays for the lookups.
 */
package com.quararex.recommend.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.util.MiscUtil;

class DownloadViewHolder {
	final DownloadListAdapter adapter;

	ImageView appIcon;
	ImageView statusIcon;
	TextView nameText;
	TextView timeText;
	TextView processText;
	TextView percentText;
	ProgressBar progressBar;
	
	DownloadViewHolder(DownloadListAdapter adapter, View v) {
		this.adapter = adapter;
		appIcon = (ImageView) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_icon"));
		statusIcon = (ImageView) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_status"));
		nameText = (TextView) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_name"));
		processText = (TextView) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_download_process"));
		percentText = (TextView) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_download_percent"));
		progressBar = (ProgressBar) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_processbar"));
		timeText = (TextView) v.findViewById(MiscUtil.getIdResIDByName(adapter.context, "app_download_time"));
	}
}
