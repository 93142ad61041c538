package com.quararex.recommend.helper;

import android.content.Context;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;

/**
 * Preference helpers. Timestamps live in "recommend_pref" as epoch milliseconds.
 */
public class PrefsUtil {

	public static void saveTimestamp(Context ctx, String key) {
		if (ctx == null || key == null) {
			return;
		}
		PrefUtil.put(ctx, "recommend_pref", key, System.currentTimeMillis());
	}

	/**
	 * Returns 0 for a null context or key, or when nothing is stored, so 0 means no time recorded.
	 */
	public static long readTimestamp(Context ctx, String key) {
		if (ctx == null || key == null) {
			return 0;
		}
		long time = ctx.getSharedPreferences("recommend_pref", 0).getLong(key, 0L);
		return time;
	}

	/** timestamp of app list refresh */
	public static void saveAppListTime(Context ctx) {
		saveTimestamp(ctx, "l_time_getapplist");
	}

	/**
	 * Writes the given value rather than the current time.
	 */
	public static void setAppListTime(Context ctx, long time) {
		PrefUtil.put(ctx, "recommend_pref", "l_time_getapplist", time);
	}

	public static long getAppListTime(Context ctx) {
		return readTimestamp(ctx, "l_time_getapplist");
	}

	public static void saveUploadLogTime(Context ctx) {
		saveTimestamp(ctx, "l_time_uploadactionlog");
	}

	public static long getUploadLogTime(Context ctx) {
		return readTimestamp(ctx, "l_time_uploadactionlog");
	}

	/** timestamp of notification */
	public static void setNotifyTime(Context ctx, long time) {
		PrefUtil.put(ctx, "recommend_pref", "l_timestamp_notify", time);
	}

	/**
	 * @return utf-8 bytes of username encrypted, and then encoded
	 */
	public static String encryptPhoneNum() {
		// The value encrypted is the manager's phoneNum. An empty phoneNum gives "".
		String username = RecommendManager.getInstance().phoneNum;
		if (!"".equals(username)) {
			try {
				byte[] data = ThreeDES.encrypt("ENCRYPTION_KEY_PLACEHOLDER".getBytes("utf-8"),
						username.getBytes("utf-8"));
				return ThreeDES.encode(data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * check if only download when network is wifi
	 */
	public static boolean isWifiDownloadOnly() {
		Context ctx = RecommendManager.getInstance().appContext;
		if (ctx == null) {
			return false;
		}
		// Only a stored 1 means Wi-Fi only. A missing or any other value, or no app context, gives
		// false.
		int onlyDown = ctx.getSharedPreferences("recommend_settings_prefs", 0).getInt("b_wifi_download", 0);
		if (onlyDown == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * save key-value into the html5 preferences
	 */
	public static void saveHtml5Pref(Context ctx, String key, String value) {
		// Kept in a separate preferences file from "recommend_pref".
		PrefUtil.put(ctx, "recommend_html5_prefs", key, value);
	}

	/**
	 * read a value of key from the html5 preferences
	 */
	public static String readHtml5Pref(Context ctx, String key) {
		return PrefUtil.get(ctx, "recommend_html5_prefs", key);
	}
}
