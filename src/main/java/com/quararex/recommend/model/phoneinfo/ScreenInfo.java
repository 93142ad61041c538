/*
 * Records display dimensions from the first Activity handed to getInstance and keeps them in one
 * shared instance. Later getInstance calls return that instance and ignore their argument.
 * initValue is public, so it can be called directly to re-read the values. Until a non-null
 * Activity is read, every size is 0 and both strings are "0x0".
 */
package com.quararex.recommend.model.phoneinfo;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {
	
	//	保存的数据
	private Integer nHorizontalSize;
	private Integer nVerticalSize;
	private Integer nColorBits;
	
	private Integer nWidthPixels;
	private Integer nHeightPixels;
	
	//	这里提供单例
	private static ScreenInfo screenInfo = null;
	
	/**
	 * Created lazily on the first call. A null activity on that call still creates the instance,
	 * but leaves its zeros in place.
	 */
	public static ScreenInfo getInstance(Activity activity) {
		if (screenInfo == null) {
			screenInfo = new ScreenInfo();
			screenInfo.initValue(activity);
		}
		
		return screenInfo;
		
	}
	
	private ScreenInfo() {
		nHorizontalSize = 0;
		nVerticalSize =  0;
		nColorBits = 0;
		
		nWidthPixels = 0;
		nHeightPixels = 0;
	}
	
	/**
	 * 获取分辨率信息
	 */
	public void initValue(Activity activity) {
		if (activity == null) return;

		// The display's width and height feed getSizeString, while the DisplayMetrics pixel counts
		// below feed getMetricsString; the two pairs are stored separately.
		nHorizontalSize = activity.getWindowManager().getDefaultDisplay().getWidth();
		nVerticalSize =  activity.getWindowManager().getDefaultDisplay().getHeight();
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		nWidthPixels = dm.widthPixels;					//	显示屏幕宽度
		nHeightPixels = dm.heightPixels;				//	显示屏幕高度
	}
	
	public String getSizeString() {
		// With width 480 and height 800, this returns "480x800".
		return nHorizontalSize + "x" + nVerticalSize;		
	}
	
	public String getMetricsString() {
		return nWidthPixels + "x" + nHeightPixels;
		
	}
	
	public Integer getHorizontalSize() {
		return nHorizontalSize;
	}
	
	public Integer getVerticalSize() {
		return nVerticalSize;
	}
	
	public Integer getColorBits() {
		return nColorBits;
	}
	
}
