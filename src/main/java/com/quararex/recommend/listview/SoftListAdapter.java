/*
 * Binds each AppInfo in an AppInfoList to an inflated row view. A ViewHolder stored in the view's
 * tag lets recycled rows skip the child lookups. Each bind sets alternating backgrounds, the text
 * fields and the "new" badge, loads the icon from its URL or a default drawable, and binds the
 * download button through MiscUtil with the weakly held listener.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;

import java.lang.ref.WeakReference;

public final class SoftListAdapter extends BaseAdapter{

    private AppInfoList appList = null;
	Activity activity = null;
	/**
	 * Read on every bind; once the listener has been collected, null is passed to bindButton.
	 */
	private WeakReference callbackRef = null;
	

	public SoftListAdapter(Activity c, ResultListener cb) {
		this.activity = c;
		this.callbackRef = new WeakReference(cb);
	}
	

	/**
	 * Replacing the list notifies the ListView so rows are rebuilt from the new data.
	 */
	public void setAppList(AppInfoList list) {
		this.appList = list;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		if (appList == null) {
			return 0;
		}

		return appList.getSize();
	}

	public Object getItem(int i) {
		if (appList == null) {
			return null;
		}
		return appList.getAt(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int i, View view, ViewGroup parent) {
		if (appList == null) {
			// With no list, the recycled view is returned unchanged.
			return view;
		}
		ViewHolder holder = null;
		//取得单列布局
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(this.activity);
			view = inflater.inflate(MiscUtil.getLayoutResIDByName(activity,
					"sdw_recommend_soft_item"), null);
			holder = new ViewHolder(this,view); 
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
	
		//add odd or even background
		if(i%2 == 1){
			view.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_recommend_softlist_item_background1"));
		}else{
			view.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_recommend_softlist_item_background2"));
		}
	

		AppInfo appinfo =  appList.getAt(i);
		if(appinfo == null){
			return view;
		}
		holder.nameView.setText(appinfo.name);
		holder.descView.setText(appinfo.desc);
		holder.authorView.setText(appinfo.author);
		//new app
		if(appinfo.isNew){
			holder.newBadge.setVisibility(View.VISIBLE);
		}else{
			holder.newBadge.setVisibility(View.GONE); 
		}
		
		// app插入icon图标（包括有数据和没数据的状况）
		
		if( !StringUtil.isEmpty( appinfo.iconUrl)){
			// iconUrl is treated as a path appended to a fixed host; an empty value falls back to
			// the bundled icon.
			ImageLoader.display(activity,holder.iconView,"http://res.recommend.example"+appinfo.iconUrl,StoragePaths.getImageDir());
		}else {
			holder.iconView.setImageResource(MiscUtil.getDrawableResIDByName(activity, "sdw_recommend_icon"));
		}		
	
		//bind the download button click event
		MiscUtil.bindButton(activity, (ResultListener)callbackRef.get(), holder.downloadButton, appinfo,true);
		return view;
	}

}
