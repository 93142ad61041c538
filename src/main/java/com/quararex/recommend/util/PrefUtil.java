/*
 * Keeps recommendation state in SharedPreferences. Cache timestamps, the recommended package-name
 * list and the notify timestamp go in "recommend_pref", and the WiFi-only download flag goes in
 * "recommend_settings_prefs". Timestamps are stored as decimal strings and read back through
 * getCacheTime, which turns a missing or blank entry into 0. The class also 3DES-encrypts the
 * phone number and SD id held by RecommendManager, and offers generic put/get by file and key.
 * Every write uses commit(), which saves synchronously.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quararex.recommend.data.RecommendManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class PrefUtil {
	
	/**
	 * Stores the current time in milliseconds as a string under strKey. Does nothing for a null
	 * context.
	 */
	public static void setCacheTime(Context context, String strKey) {
		if (context == null) {
			return ;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		long nCurrentTime = System.currentTimeMillis();
		pref.edit().putString(strKey, String.valueOf(nCurrentTime)).commit();
	}
	
	/**
	 * Returns 0 for a null context or a missing or blank entry. Long.parseLong throws
	 * NumberFormatException if the stored string isn't a decimal number.
	 */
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
	
	/**
	 * Stores the raw list string; getRmdAppPkgNames later splits it on "|".
	 */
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
		if (StringUtil.isEmpty(strList)) {
			return "";
		}
		return strList;
	}
	
	/**
	 * Keeps the installed non-system packages whose names appear in the "|"-separated stored list,
	 * joined with ":" in PackageManager's order. For example, with "a|b|c" stored and only b and c
	 * installed as user apps, the result is "b:c". Returns "" when nothing matches; the context
	 * must be non-null.
	 */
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
				// Names must match exactly; each check scans the whole list.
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
	
	/**
	 * Stores the given value instead of the current time. Passing 0 makes getAppListCacheTime
	 * return the same value as a missing entry.
	 */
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
	
	/**
	 * Stores the string as given. getNotifyCacheTimestamp parses it as a long, so it must be
	 * decimal digits or blank.
	 */
	public static void setNotifyCacheTimestamp(Context context, 
			                                   String strTimeStamp) {
		SharedPreferences pref = context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
		pref.edit().putString("timestamp_notify", strTimeStamp).commit();
	}
	
	public static long getNotifyCacheTimestamp(Context context) {
		return getCacheTime(context, "timestamp_notify");
	}
	
	/**
	 * Encrypts RecommendManager's phoneNum and hex-encodes it. Returns "" when the number is empty
	 * or UTF-8 encoding fails.
	 */
	public static String getPhoneNum(Context context) {
		String phoneNumber = RecommendManager.getInstance().phoneNum;
		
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
	
	/**
	 * Same encryption for RecommendManager's sdid, with "" for an empty value or an encoding
	 * failure.
	 */
	public static String getSdid(Context context) {
		String sdid = RecommendManager.getInstance().sdid;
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
	
	/**
	 * The flag is stored as an int. Only 1 means true, and false is returned when there is no
	 * appContext.
	 */
	public static boolean isWifiDownload() {
		Context context = RecommendManager.getInstance().appContext;
		if (context == null) {
			return false;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_settings_prefs", Context.MODE_PRIVATE);
		int nWifiDownload = pref.getInt("b_wifi_download", 0);
		if (nWifiDownload == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Writes 1 or 0, which isWifiDownload reads back. Does nothing without an appContext.
	 */
	public static void setWifiDownload(boolean bWifiDownload) {
		Context context = RecommendManager.getInstance().appContext;
		if (context == null) {
			return ;
		}
		SharedPreferences pref = context.getSharedPreferences("recommend_settings_prefs", Context.MODE_PRIVATE);
		pref.edit().putInt("b_wifi_download", bWifiDownload ? 1 : 0).commit();
	}
	
	/**
	 * Stores value in the preferences file strFile; its boxed type picks the stored type (Integer,
	 * Long, Boolean, Float, anything else as its string). A null value removes the key.
	 */
	public static void put(Context context, String strFile, String strKey, Object value) {
		if (context == null || strFile == null || strKey == null) {
			return ;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(strFile, Context.MODE_PRIVATE).edit();
		if (value == null) {
			editor.remove(strKey);
		} else if (value instanceof Integer) {
			editor.putInt(strKey, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(strKey, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(strKey, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(strKey, (Float) value);
		} else {
			editor.putString(strKey, String.valueOf(value));
		}
		editor.commit();
	}
	
	/**
	 * The value stored under strKey in strFile as a string; "" when absent or for a null argument.
	 */
	public static String get(Context context, String strFile, String strKey) {
		if (context == null || strFile == null || strKey == null) {
			return "";
		}
		// getAll() returns the value in whatever type it was stored, so non-string values come
		// back as their String.valueOf text; for example, a stored boolean true becomes "true".
		Object value = context.getSharedPreferences(strFile, Context.MODE_PRIVATE).getAll().get(strKey);
		return value == null ? "" : String.valueOf(value);
	}
	
}
