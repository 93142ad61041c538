/*
 * Holds app-wide shared state in one lazily created instance: the application context, screen
 * info, identifiers, the in-memory app list, the download list and the database helper.
 * getInstance creates the instance and fills both lists with empty objects. init(Activity) must
 * run before database-backed calls, because it stores the context, creates the helper and loads
 * saved downloads. uninit closes the database again.
 */
package com.quararex.recommend.db;

import android.app.Activity;
import android.content.Context;

import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.Collections;

public class DataCenter {
	// 程序的上下文
	public Context mApplicationContext;

	// 手机屏幕信息
	public ScreenInfo scnInfo = null;

	// 　应用id
	public String strAppId = "";

	// 手机号码
	public String strPhoneNum = "";

	// 手机渠道id
	public String strChannelId = "";

	// 手机唯一标识
	public String strSdId = "";

	// 应用程序列表数据信息
	public AppInfoList listAppInfo = null;

	// 下载数据信息
	public DownloadInfoList listDownload = null;

	// 程序所有数据库操作的类
	public AppDBHelper db = null;

	// 单例对象
	private static DataCenter dataCenter = null;

	/**
	 * 获取DataCenter的对象，使用单例模式
	 * 
	 * @return DataCenter 对象
	 */
	public static DataCenter getInstance() {
		// Creates the single instance on first call and runs the private init, so both lists
		// already exist (empty) before any caller receives it.
		if (dataCenter == null) {
			dataCenter = new DataCenter();
			dataCenter.init();
		}
		return dataCenter;
	}

	/**
	 * 私有构造函数，单例模式
	 */
	private DataCenter() {
	}

	/**
	 * 初始化函数
	 */
	private void init() {
		if (listAppInfo == null)
			listAppInfo = new AppInfoList();
		if (listDownload == null)
			listDownload = new DownloadInfoList();
	}

	/**
	 * 获取程序的上下文对象
	 * 
	 * @return 上下文对象
	 */
	public Context getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * 获取内存中唯一程序所有数据库操作的类，单例模式
	 * 
	 * @return 数据库操作类
	 */
	public AppDBHelper getDB() {
		// Returns null until init(Activity) has stored a context; after that the helper is created
		// once and reused.
		if (mApplicationContext == null) {
			return null;
		}
		if (db == null) {
			db = new AppDBHelper(mApplicationContext);
		}
		return db;
	}

	/**
	 * 初始化数据中心
	 * 
	 * @param ac
	 *            上下文对象
	 */
	public void init(Activity ac) {
		if (ac == null) {
			return;
		}
		scnInfo = ScreenInfo.getInstance(ac);
		if (db == null) {
			db = new AppDBHelper(ac.getApplicationContext());
		}
		// The helper above is built from the activity's application context directly, because this
		// field is only assigned afterwards.
		mApplicationContext = ac.getApplicationContext();
		// 载入数据库当中已经下载的应用程序信息
		if (listDownload == null || listDownload.getSize() == 0) {
			// Downloads are loaded from the database only when the in-memory list is empty, so
			// calling init again keeps entries already in memory.
			listDownload = db.getAllDownloadList();
		}

		// 初始化日志缓存时间信息
		long uploadActionTime = PrefUtil
				.getActionLogCacheTime(getApplicationContext());
		// A stored value of 0 is treated as unset; only then is the preference written and the
		// current time in milliseconds saved to a file.
		if (uploadActionTime == 0) {
			PrefUtil.setActionLogCacheTime(getApplicationContext());
			long nCurrentTime = System.currentTimeMillis();
			MiscUtil.writeFile(String.valueOf(nCurrentTime), "tj.rc");
		}
	}

	/**
	 * 退出程序之前需要做相关的处理，例如关闭数据库
	 */
	public void uninit() {
		// Closes only when a helper exists and is open, so calling this before init, or twice,
		// does nothing.
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public String getAppId() {
		// A non-empty field takes priority; otherwise the id is read through AppManager using the
		// stored context.
		if (!StringUtil.isEmpty(strAppId)) {
			return strAppId;
		} else {
			return AppManager.getAppId(getApplicationContext());
		}
	}

	/**
	 * 在内存数据当中获取AppInfo
	 * 
	 * @param strAppId
	 *            APP的ID
	 * @return appInfo 相关的APP信息
	 */
	public AppInfo getAppInfo(String strAppId) {
		return getInstance().listAppInfo.getAppInfo(strAppId);
	}

	/**
	 * 获取应用程序的列表信息
	 * 
	 * @return 应用程序的列表信息
	 */
	public AppInfoList getAppInfoList() {
		if (listAppInfo == null) {
			return null;
		}
		// 将列表进行排序
		Collections.sort(listAppInfo.getListArrayData());
		// The shared list has been sorted in place, so every holder of the same list object sees
		// the new order.
		return listAppInfo;
	}

	/**
	 * 设置应用程序的列表
	 */
	public void setAppInfoList(AppInfoList appList) {
		listAppInfo = appList;
	}

	public void updateAppInfo(AppInfo appInfo) {
		listAppInfo.updateAppInfo(appInfo);
	}

	/**
	 * 内存当中没有应用程序列表的数据时，从数据库中获取
	 */
	public void loadAppInfoListFromDB() {
		// The list is replaced from the database only when none is loaded or it is empty; db must
		// already have been created by init(Activity).
		if (listAppInfo == null || listAppInfo.getSize() == 0) {
			listAppInfo = db.getAppInfoList();
		}
	}

	/**
	 * 根据APP的key，得到下载相关的信息
	 * **/
	public DownloadInfo getDownloadInfo(String strAppKey) {
		return getInstance().listDownload.getDownloadInfo(strAppKey);
	}
}
