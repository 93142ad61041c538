/*
 * Holds one list row's child views, looked up once by resource name through the adapter's
 * activity, so SoftListAdapter.getView can rebind a recycled row without calling findViewById
 * again.
 */
package com.quararex.recommend.listview;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.recommend.util.MiscUtil;

class ViewHolder {
	TextView nameView ; //应用名称
	TextView descView;//应用描述
	TextView authorView;//应用作者
	ImageView iconView;//应用icon
	Button downloadButton; //下载按钮
	TextView newBadge; //new标志
	/**
	 * The adapter's activity resolves the resource ids, so the adapter must have its activity set
	 * before any holder is created.
	 */
	final SoftListAdapter adapter;
	ViewHolder(SoftListAdapter a,View view){
		adapter =a;
		nameView = (TextView)view.findViewById(MiscUtil.getIdResIDByName(adapter.activity, "app_name"));
		descView = (TextView) view.findViewById(MiscUtil.getIdResIDByName(adapter.activity, "app_desc"));
		authorView = (TextView)view.findViewById(MiscUtil.getIdResIDByName(adapter.activity, "app_author"));
		iconView = (ImageView)view.findViewById(MiscUtil.getIdResIDByName(adapter.activity, "app_icon"));
		downloadButton = (Button)view.findViewById(MiscUtil.getIdResIDByName(adapter.activity, "app_download"));
		newBadge = (TextView)view.findViewById(MiscUtil.getIdResIDByName(adapter.activity, "app_new"));
	}
}
