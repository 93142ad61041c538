/*
 * Holds the SDK's fixed values in nested holder classes with private constructors: version
 * strings, log tag, text colors, delays and intervals, file paths, server base addresses, request
 * parameter names and preference keys. Times defines millisecond units as ints, and Intervals
 * builds its long periods from them.
 */
package com.quararex.recommend;

import android.graphics.Color;

public class Const {
	
	public static final String SDK_VERSION = "1.0.5";
	public static final String SDK_SUB_VERSION = "";
	public static final int SDK_VERSION_INT = 2;
	/**
	 * Evaluates to "Rmd1.0.5"; AppManager logs under this tag.
	 */
	public final static String Tag = "Rmd" + SDK_VERSION;

	public final static String OSTYPE_ANDROID = "0";
	/**
	 * Sent as the v parameter of the notify request in AppManager.checkNotify.
	 */
	public final static String INTERFACE_V = "5.0";
	/**
	 * Packed ARGB ints with full alpha, built by Color.rgb.
	 */
	public static final int DOWNLOAD_TEXT_BLUE_COLOR = Color.rgb(65, 167, 234);
	public static final int DOWNLOAD_TEXT_COLOR = Color.rgb(65, 65, 65);
	public static final int DOWNLOAD_TEXT_WHITE_COLOR = Color.rgb(255, 255, 255);
	public static final int INSTALLED_TEXT_COLOR = Color.rgb(155, 155, 155);

	public static final class Delays {
		/**
		 * 300,000 ms, the five-minute wait before the first silence-download pass.
		 */
		public static final int SILENCE_BEGIN_DOWNLOAD = 1000 * 60 * 5;
		/**
		 * Base period of the silence loop, which uses it × 12 (one hour) when nothing has failed
		 * and / 5 (one minute) after retrying.
		 */
		public static final int SILENCE_PERIORD_DOWNLOAD = 1000 * 60 * 5;
		/**
		 * 10,000 ms, the wait before a WiFi download pass.
		 */
		public static final int WAKEUP_WIFI = 1000*10;

		private Delays() {

		}
	}
	
	public static final class Download {
		/**
		 * Status hints for the waiting-for-WiFi, manually paused, failed and waiting-for-network
		 * download states.
		 */
		public static final String HINT_WAIT_WIFI = "等待WIFI下载";
		public static final String HINT_CANCEL = "已被手工暂停";
		public static final String HINT_FAILED = "下载失败";
		public static final String HINT_WAIT_NETWORK = "等待网络连接";

		private Download() {

		}
	}
	
	public static final class Pos {
		public static final int MAIN_TOP = 0;
		public static final int MAIN_BUTTOM = 1;
		public static final int SETTING = 2;

		private Pos() {

		}
	}
	
	public static final class Intervals {
		/**
		 * Times values are ints, so each product is computed in int before widening to long: HOUR
		 * × 6 = 21,600,000 and DAY × 7 = 604,800,000, both within int range.
		 */
		public static final long UPLOAD_ACTION_LOG = Const.Times.HOUR * 6;
		public static final long GET_APP_NAME = Const.Times.DAY*7;
		public static final long GET_APP_LIST = Const.Times.DAY;
		public static final long GET_NOTIFY = Const.Times.DAY;
		
		private Intervals() {

		}
	}
	
	public static final class Keys {
		public static final String APP_PRIVATE_KEY = "APP_PRIVATE_KEY_PLACEHOLDER";
		public static final String LOG_PRIVATE_KEY = "LOG_PRIVATE_KEY_PLACEHOLDER";
		
		private Keys() {

		}
	}

	public static final class Files {

		/**
		 * Absolute external-storage root; FILE_PATH below resolves to "/sdcard/snda/rmd/file/".
		 */
		public static final String SD_FILE_PATH = "/sdcard/snda/rmd/";
		/**
		 * AppManager.uploadAppInfo reads this file and parses its contents as the last upload time
		 * in milliseconds.
		 */
		public static final String FILE_NAME_UPLOAD_APPINFO_TIME = "tj.rc";
		/**
		 * Holds the notify timestamp that AppManager.checkNotify reconciles with the preference
		 * copy and then rewrites.
		 */
		public static final String FILE_NAME_NOFITY_AD_TIMESTAMP = "nt.rc";
		public static final String FILE_PATH = SD_FILE_PATH + "file/";
		public static final String IMAGE_PATH = "/sdcard/snda/rmd/image";
		
		private Files() {

		}
	}

	public static final class Intents {
		public static final String APP_NAME = "name";
		public static final String APP_ID = "app_id";
		private Intents() {

		}
	}
	
	public static final class URL {
		public static final String BASE_ERVER_URL = "http://r.recommend.example/";
		public static final String BASE_IMAGE_URL = "http://res.recommend.example";
		private URL() {
		}
	}
	
	public static final class Times {
		/**
		 * DAY = 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in an int.
		 */
		public final static int SECOND = 1000;
		public final static int MINUTE = Const.Times.SECOND * 60;
		public final static int HOUR = Const.Times.MINUTE * 60;
		public final static int DAY = Const.Times.HOUR * 24;
		private Times() {

		}
	}
	
	public static final class Params {
		public static final String PARAM_APPID = "appid";// 应用ID
		public static final String PARAM_DAPPID = "dappid";// 下载应用的ID 应用推荐的应用ID
		public static final String PARAM_RECOAPPID = "appreco";// 推荐应用ID 具体使用推荐的应用ID
		public static final String PARAM_STATUS = "status";// 安装状态
		public static final String PARAM_OSTYPE = "ostype";// 操作系统:0android
		public static final String PARAM_SDID = "sdid";
		public static final String PARAM_IMEI = "imei";
		public static final String PARAM_IMSI = "imsi";
		public static final String PARAM_USERNAME = "username";
		public static final String PARAM_V = "v";// 接口版本号，目前客户端用5.0
		public static final String PARAM_VERSIONCODE = "versioncode";
		public static final String PARAM_PAKNAMES = "paknames";
		public static final String PARAM_CHANNELID = "channelid";
		public static final String PARAM_UA = "ua";
		public static final String PARAM_SDK_VERSION = "sdk_v";
		public static final String PARAM_SDK_SUB_VERSION = "sdk_sub_v";
		public static final String PARAM_TIMESTAMP = "timestamp";
		
		public static final String PARAM_SESSION = "session";
		public static final String PARAM_RESULT = "result";
		public static final String PARAM_REASON = "reason";
		
		private Params() {

		}
	}

	/**
	 * Names of the SharedPreferences stores and the keys kept in them.
	 */
	public static final class Pref {
		public static final String RECOMMEND_PREF_NAME = "recommend_pref";
		public static final String RECOMMEND_STAT_PREF_NAME = "recommend_stat_prefs";
		public static final String RECOMMEND_SETTING_PREF_NAME = "recommend_settings_prefs";
		public static final String KEY_FROM_POS = "from_pos";
		public static final String KEY_DOWNLOAD_RESULT = "download_result";
	    public static final String KEY_PKG_NAMES = "apppkg_names";
		public static final String KEY_TIMESTAMP_NOTIFY = "timestamp_notify";
		public static final String KEY_TIME_UPLOADACTIONOLOG = "time_uploadactionlog";
		public static final String KEY_TIME_NOTIFY_AD = "time_notifyad";
		public static final String KEY_TIME_GET_APP_LIST = "time_getapplist";
		public static final String KEY_TIME_GET_APP_NAME = "time_getappname";
		public static final String KEY_WIFI_DOWNLOAD = "wifi_download";

		private Pref() {

		}
	}
}
