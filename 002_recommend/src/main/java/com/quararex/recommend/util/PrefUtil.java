package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.db.DataCenter;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class PrefUtil {
	
	public static void setCacheTime(Context context, String strKey) {
		if (context == null) {
			return ;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		long nCurrentTime = System.currentTimeMillis();
		pref.edit().putString(strKey, String.valueOf(nCurrentTime)).commit();
	}
	
	public static long getCacheTime(Context context, String strKey) {
		if (context == null) {
			return 0;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		String strTime = pref.getString(strKey, "");
		if (strTime == null || strTime.trim().equalsIgnoreCase("")) {
			return 0;
		}
		return Long.parseLong(strTime);
	}
	
	public static void setAppNameListCacheTime(Context context) {
		setCacheTime(context, "time_getappname");
	}
	
	public static long getAppNameListCacheTime(Context context) {
		return getCacheTime(context, "time_getappname");
	}
	
	public static void setAppNameList(Context context, String strList) {
		if (context == null) {
			return ;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		pref.edit().putString("apppkg_names", strList).commit();
	}
	
	public static String getAppNameList(Context context) {
		if (context == null) {
			return "";
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		String strList = pref.getString("apppkg_names", "");
		if (MiscHelper.isEmpty(strList)) {
			return "";
		}
		return strList;
	}
	
	public static String getRmdAppPkgNames(Context context) {
		String recommendPkgNames = PrefUtil.getAppNameList(context);
        String[] allAppPkgNames = recommendPkgNames.split("\\|");
        if ((allAppPkgNames == null) || (allAppPkgNames.length == 0)) {
        	return null;
        }

		List<String> list = Arrays.asList(allAppPkgNames);
		StringBuffer sb = new StringBuffer();
		
		PackageManager pManager = context.getPackageManager();
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// filter out installed system app
			if ((pak.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) <= 0) {
				if (list.contains(pak.packageName)) {
					if (sb.length() > 0) {
						sb.append(":");
					}
					sb.append(pak.packageName);
				}
			}
		}
		return sb.toString();
	}
	
	public static void setAppListCacheTime(Context context) {
		setCacheTime(context, "time_getapplist");
	}
	
	public static void setAppListCacheTime(Context context, int nTime) {
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		pref.edit().putString("time_getapplist", String.valueOf(nTime)).commit();
	}
	
	public static long getAppListCacheTime(Context context) {
		return getCacheTime(context, "time_getapplist");
	}
	
	public static void setActionLogCacheTime(Context context) {
		setCacheTime(context, "time_uploadactionlog");
	}
	
	public static long getActionLogCacheTime(Context context) {
		return getCacheTime(context, "time_uploadactionlog");
	}
	
	public static void setNotifyCacheTime(Context context) {
		setCacheTime(context, "time_notifyad");
	}
	
	public static long getNotifyCacheTime(Context context) {
		return getCacheTime(context, "time_notifyad");
	}
	
	public static void setNotifyCacheTimestamp(Context context, 
			                                   String strTimeStamp) {
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		pref.edit().putString("timestamp_notify", strTimeStamp).commit();
	}
	
	public static long getNotifyCacheTimestamp(Context context) {
		return getCacheTime(context, "timestamp_notify");
	}
	
	public static String getPhoneNum(Context context) {
		String phoneNumber = DataCenter.getInstance().strPhoneNum;
		
		if (!"".equals(phoneNumber)) {
			try {
				byte[] encoded = ThreeDES.encrypt("YOUR_3DES_KEY_24_CHARS__".getBytes("utf-8"), 
						                      phoneNumber.getBytes("utf-8"));
				String phoneNumberEncrypt = ThreeDES.byte2hex(encoded);
				return phoneNumberEncrypt;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
		} else {
			return "";
		}
	}
	
	public static String getSdid(Context context) {
		String sdid = DataCenter.getInstance().strSdId;
		if (!"".equals(sdid)) {
			try {
				byte[] encoded = ThreeDES.encrypt("YOUR_3DES_KEY_24_CHARS__".getBytes("utf-8"), sdid.getBytes("utf-8"));
				String sdidEncrypt = ThreeDES.byte2hex(encoded);
				return sdidEncrypt;
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		} else {
			return "";
		}
	}
	
	public static boolean isWifiDownload() {
		Context context = DataCenter.getInstance().mApplicationContext;
		if (context == null) {
			return false;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_settings_prefs", Context.MODE_PRIVATE);
		int nWifiDownload = pref.getInt("wifi_download", 0);
		if (nWifiDownload == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void setWifiDownload(boolean bWifiDownload) {
		Context context = DataCenter.getInstance().mApplicationContext;
		if (context == null) {
			return ;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_settings_prefs", Context.MODE_PRIVATE);
		pref.edit().putInt("wifi_download", bWifiDownload ? 1 : 0).commit();
	}
	
}
