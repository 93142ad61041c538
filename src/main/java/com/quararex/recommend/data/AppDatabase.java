/*
 * Wraps one SQLite connection, opened through DatabaseHelper, and maps three tables to model
 * objects: r_downloaded, matched by appkey, to DownloadInfo; r_appinfo, matched by appid, to
 * AppInfo; and r_appkeyvalue, matched by key, to KeyValue. The constructor opens the writable
 * database once, and each public method checks that the connection exists and is open before
 * touching it, returning false or null otherwise. Inserts and updates share ContentValues
 * builders. The save methods first query for a row with the same key and then choose between
 * update and insert. Read methods walk a cursor, convert each row and close the cursor before
 * returning. After close(), later calls find the connection closed.
 */
package com.quararex.recommend.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.KeyValue;

import java.util.ArrayList;

public class AppDatabase {

	/**
	 * Projection for r_downloaded queries; getAllDownloads looks every column up by name, so the
	 * order here does not matter, but each name it reads must be listed here.
	 */
	private static final String[] DOWNLOAD_COLUMNS = {	"id","cookie", "appkey", "apptitle", "pkgname", "pkgversion", "filename", "filesize", "downloaddate", "downloadedsize", "fileurl","filepath","status","wifidownload"};
	/**
	 * Projection read by cursorToAppInfo, which fetches each column by name; a name missing here
	 * makes getColumnIndex return -1 for that read. The table's size column is written but not
	 * listed, so it is never read back.
	 */
	private static final String[] APP_COLUMNS = { "appid", "isnew", "isbrief", "isshowinlist", "name", "author", "desc", "sortno", "iconurl", "downurl", "pkgversioncode", "pkgname", "language", "pkgversionname", "version", "createtime", "screenshoturl", "downnum", "pkgsize" };
	private static final String[] PKGNAME_COLUMNS = {"pkgname"};
	/**
	 * Single-column projection used by getShownAppIds.
	 */
	private static final String[] APPID_COLUMNS = {"appid"};
	/**
	 * Projection for the key/value lookups in saveKeyValue and getKeyValue.
	 */
	private static final String[] KEYVALUE_COLUMNS = {"key","value","expire"};

	/**
	 * Owns the file name, the schema and the version; constructing it does not open the file, and
	 * getWritableDatabase in the constructor does.
	 */
	private final DatabaseHelper dbHelper;
	/**
	 * Connection shared by every method; each method checks it for null and calls isOpen() before
	 * use.
	 */
	private SQLiteDatabase database;

	/**
	 * Opens the database at once, so constructing this class may run DatabaseHelper.onCreate on a
	 * new install or onUpgrade after a version change.
	 */
	public AppDatabase(Context context) {
		if (context == null)
			Log.d("Rmd1.0.6h", "AppDBHelper: context is null");
		dbHelper = new DatabaseHelper(context);
		database = null;
		if (dbHelper != null)
			database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * Ends the connection for this instance for good; nothing reopens it, so later calls see
	 * isOpen() false and return false or null.
	 */
	public void close() {
		if (database != null)
			database.close();
	}

	/**
	 * Builds the full r_downloaded column set from a DownloadInfo for both insertDownload and
	 * updateDownload. id is left out so AUTOINCREMENT assigns it, and downloaddate is stamped with
	 * the current time on every write, so an update also moves the date.
	 */
	private ContentValues toDownloadValues(DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		values.put("cookie", downloadInfo.nCookie);
		values.put("appkey", downloadInfo.strAppKey);
		values.put("apptitle", downloadInfo.strFileTitle);
		values.put("pkgname", downloadInfo.strPkgName);
		values.put("pkgversion", downloadInfo.nPkgVersionCode);
		values.put("filename", downloadInfo.strFileName);
		values.put("filesize", downloadInfo.nFileSize);
		values.put("downloadedsize", downloadInfo.nFileDownloadedSize);
		values.put("downloaddate", System.currentTimeMillis());
		values.put("fileurl", downloadInfo.strFileUrl);
		values.put("filepath", downloadInfo.strLocalPath);
		values.put("status",downloadInfo.nStatus);
		// The boolean is stored as 1 or 0; getAllDownloads maps only 1 back to true.
		values.put("wifidownload", downloadInfo.bWiFiDownload ? 1 : 0);
		return values;
	}

	/**
	 * Adds a row without checking for an existing appkey; saveDownload does that check first.
	 * SQLiteDatabase.insert reports failure as -1, which the comparison turns into false.
	 */
	public boolean insertDownload(DownloadInfo downloadInfo) {
		if (database == null || downloadInfo == null || !database.isOpen())
			return false;

		ContentValues values = toDownloadValues(downloadInfo);
		boolean result = false;
		try {
			result = database.insert("r_downloaded", null, values) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes every row whose appkey matches. String.valueOf turns a null key into the text
	 * "null", so a null argument matches only an appkey stored as that text. True means at least
	 * one row was removed.
	 */
	public boolean deleteDownloadByKey(String key) {
		if (database == null || !database.isOpen())
			return false;
		boolean result = false;
		try {
			result = database.delete("r_downloaded",
					"appkey=?", new String[] { String.valueOf(key) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A null where clause removes every row; false comes back when nothing was removed, as with an
	 * already empty table.
	 */
	public boolean deleteAllDownloads(){
		if (database == null || !database.isOpen())
			return false;
		boolean result = false;
		try {
			result = database.delete("r_downloaded",
					null, null) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean updateDownload(DownloadInfo downloadInfo) {
		if (database == null || downloadInfo == null || !database.isOpen())
			return false;
		ContentValues values = toDownloadValues(downloadInfo);
		boolean result = false;
		try {
			result = database.update("r_downloaded", values,
					"appkey=?", new String[] { String.valueOf(downloadInfo.strAppKey) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Touches only downloadedsize, leaving status, sizes and downloaddate as stored.
	 */
	public boolean updateDownloadedSize(String key, long downloadedsize) {
		if (database == null || !database.isOpen())
			return false;
		ContentValues values = new ContentValues();
		values.put("downloadedsize", downloadedsize);
		boolean result = false;
		try {
			result = database.update("r_downloaded",
					values, "appkey=?", new String[] { String.valueOf(key) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Upsert by appkey: a lookup query picks updateDownload or insertDownload. The returned flag
	 * reflects the lookup: false when the connection is closed or the query throws SQLException.
	 */
	public boolean saveDownload(DownloadInfo info) {
		if (database == null || !database.isOpen()) {
			Log.d("Rmd1.0.6h", "addDownloadInfo, but db is not open");
			return false;
		}
		boolean result = true;
		Cursor cursor = null;
		try {
			cursor = database.query("r_downloaded", DOWNLOAD_COLUMNS,
					"appkey=?", new String[] { String.valueOf(info.strAppKey) }, null, null, null,
					null);
			// Example: a stored row with appkey "a" and info.strAppKey "a" gives a count of 1, so
			// that row is updated instead of a second one being inserted.
			if (cursor.getCount() > 0)
				updateDownload(info);
			else
				insertDownload(info);
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Closing in finally releases the cursor even when the query or the chosen write
			// throws.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	/**
	 * Loads every download row into a new list, replacing null text fields with "" so callers can
	 * use them without null checks. Returns null when the connection is closed or the query gives
	 * no cursor; an empty table gives an empty list.
	 */
	public DownloadInfoList getAllDownloads() {
		if (database == null || !database.isOpen()) {
			Log.d("Rmd1.0.6h", "getAllDownloadList, but db is not open");
			return null;
		}

		Cursor cursor = database.query("r_downloaded", DOWNLOAD_COLUMNS, null,
				null, null, null, null);
		if (cursor == null)
			return null;

		DownloadInfoList list = new DownloadInfoList();
		// moveToFirst is false on an empty result, so the do-while body never runs when there are
		// no rows.
		if (cursor.moveToFirst()) {
			do {
				DownloadInfo todo = new DownloadInfo();
				todo.strAppKey = cursor.getString(cursor
						.getColumnIndex("appkey"));
				if (todo.strAppKey == null)
					todo.strAppKey = "";
				todo.nCookie = cursor.getInt(cursor.getColumnIndex("cookie"));
				todo.strFileTitle = cursor.getString(cursor
						.getColumnIndex("apptitle"));
				if (todo.strFileTitle == null)
					todo.strFileTitle = "";
				todo.strPkgName = cursor.getString(cursor.getColumnIndex("pkgname"));
				if(todo.strPkgName == null)
					todo.strPkgName = "";
				todo.nPkgVersionCode = cursor.getInt(cursor
						.getColumnIndex("pkgversion"));
				todo.strFileName = cursor.getString(cursor
						.getColumnIndex("filename"));
				if (todo.strFileName == null)
					todo.strFileName = "";
				todo.nFileSize = cursor.getInt(cursor
						.getColumnIndex("filesize"));
				todo.nFileDownloadedSize = cursor.getInt(cursor
						.getColumnIndex("downloadedsize"));
				todo.strFileUrl = cursor.getString(cursor
						.getColumnIndex("fileurl"));
				if (todo.strFileUrl == null)
					todo.strFileUrl = "";
			    todo.strLocalPath = cursor.getString(cursor.getColumnIndex("filepath"));
			    if(todo.strLocalPath == null)
			    	todo.strLocalPath = "";
			    todo.nDownloadTime = cursor.getLong(cursor.getColumnIndex("downloaddate"));
			    todo.nStatus = cursor.getInt(cursor.getColumnIndex("status"));
			    // stored statuses 0 and 5 are loaded as status 2
			    if(todo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING || todo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING)
			    {
			    	todo.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
			    }
			    todo.bWiFiDownload = (cursor.getInt(cursor.getColumnIndex("wifidownload")) == 1);
				list.addDownloadInfo(todo);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return list;
	}
	
	/**
	 * Builds r_appinfo values for insertAppInfo, insertAppInfoDefault and updateAppInfo. It leaves
	 * out isnew and isbrief, so an update through this path keeps those columns, and an insert
	 * leaves them null, which cursorToAppInfo reads as 0 and so as false.
	 */
	private ContentValues toAppValues(AppInfo appInfo){
		ContentValues values = new ContentValues();
		values.put("appid", appInfo.appId);
		values.put("size", appInfo.pkgSize);
		values.put("pkgversioncode", appInfo.pkgVersionCode);
		values.put("pkgname", appInfo.pkgName);
		values.put("sortno", appInfo.sortNo);
		values.put("language", appInfo.language);
		values.put("pkgversionname", appInfo.pkgVersionName);
		values.put("author", appInfo.author);
		values.put("name", appInfo.name);
		values.put("desc", appInfo.desc);
		values.put("downurl", appInfo.downloadUrl);
		// version is fixed at 0 on every write rather than taken from appInfo.
		values.put("version", 0);
	   	values.put("createtime", appInfo.createTime);
	    values.put("iconurl", appInfo.iconUrl);	 
	    values.put("screenshoturl", appInfo.screenShotUrl);
	    values.put("downnum", appInfo.downloadNum);
	    values.put("pkgsize", appInfo.pkgSize);
		values.put("isshowinlist", appInfo.isShowInList ? 1:0);
		return values;
	}

	/**
	 * Adds an r_appinfo row without checking for an existing appid; saveAppInfo calls it only when
	 * its lookup finds none.
	 */
	public boolean insertAppInfo(AppInfo appInfo) {
		if (database == null || !database.isOpen() || appInfo == null)
			return false;

		ContentValues values = toAppValues(appInfo);
		
		boolean insertSuccess = true;
		try {
			insertSuccess = database.insert("r_appinfo", null, values) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return insertSuccess;
	}
	
	/**
	 * Same insert as insertAppInfo, but the result starts as false; saveAppInfoFull calls it when
	 * no row with the appid exists.
	 */
	public boolean insertAppInfoDefault(AppInfo appInfo) {
		if (database == null || !database.isOpen() || appInfo == null)
			return false;

		ContentValues values = toAppValues(appInfo);
		
		boolean insertSuccess = false;
		try {
			insertSuccess = database.insert("r_appinfo", null, values) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return insertSuccess;
	}

	/**
	 * Deletes every row with the given appid; true when one or more rows were removed.
	 */
	public boolean deleteAppInfo(String appId) {
		if (database == null || !database.isOpen())
			return false;
		boolean deleteSuccess = false;
		try {
			deleteSuccess = database.delete("r_appinfo",
					"appid=?", new String[] { String.valueOf(appId) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleteSuccess;
	}
	
	/**
	 * A null where clause clears the whole r_appinfo table.
	 */
	public boolean deleteAllAppInfos(){
		if (database == null || !database.isOpen())
			return false;
		boolean deleteSuccess = false;
		try {
			deleteSuccess = database.delete("r_appinfo",
					null, null) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleteSuccess;
	}
	
	/**
	 * Replaces the toAppValues columns on rows matching info.appId; isnew and isbrief keep their
	 * stored values, so a flag set by updateAppIsNew survives.
	 */
	public boolean updateAppInfo(AppInfo info) {
		if (database == null || !database.isOpen())
			return false;
		ContentValues values = toAppValues(info);
		boolean result = false;
		try {
			result = database.update("r_appinfo", values,
					"appid=?", new String[] { String.valueOf(info.appId) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Changes only isnew for one appid, stored as 1 or 0.
	 */
	public boolean updateAppIsNew(String appId,boolean isNew){
		if (database == null || !database.isOpen())
			return false;
		ContentValues values = new ContentValues();
		values.put("isnew", isNew ? 1:0);
		boolean result = false;
		try {
			result = database.update("r_appinfo",
					values, "appid=?", new String[] { String.valueOf(appId) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes a narrower column set than toAppValues: it adds the isnew and isbrief flags but
	 * leaves language, pkgversionname, screenshoturl, downnum and the size columns as stored.
	 */
	public boolean updateAppInfoFull(AppInfo appInfo) {
		if (database == null || !database.isOpen())
			return false;
		ContentValues values = new ContentValues();
		values.put("appid", appInfo.appId);
		values.put("isbrief", 1);
		values.put("isnew", appInfo.isNew ? 1 : 0); // 是否新的
		values.put("isshowinlist", appInfo.isShowInList ? 1 : 0); // 是否在列表中显示
		values.put("name", appInfo.name); // 名称/标题
		values.put("desc", appInfo.desc); // 介绍
		values.put("sortno", appInfo.sortNo); // 排序编号
		values.put("author", appInfo.author); // 作者
		values.put("pkgname", appInfo.pkgName); // 包名
		values.put("pkgversioncode", appInfo.pkgVersionCode); // 版本号
		values.put("iconurl", appInfo.iconUrl); // 图标地址
		values.put("downurl", appInfo.downloadUrl); // 下载地址
		// This second put for isbrief replaces the 1 set above, so the stored value follows
		// appInfo.isBrief.
		values.put("isbrief", appInfo.isBrief ? 1 : 0); // 简介/详细APP信息
		values.put("createtime", appInfo.createTime); // 创建时间
		boolean result = false;
		try {
			result = database.update("r_appinfo", values,
					"appid=?", new String[] { String.valueOf(appInfo.appId) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Upsert by appid: the lookup count picks updateAppInfo or insertAppInfo. When the lookup
	 * throws SQLException, finally closes the cursor before the early false is returned.
	 */
	public boolean saveAppInfo(AppInfo info) {
		if (database == null || !database.isOpen()) {
			return false;
		}

		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = database.query("r_appinfo", APP_COLUMNS,
					"appid=?", new String[] { String.valueOf(info.appId) }, null, null,
					null, null);
			if (cursor.getCount() > 0)
				updateAppInfo(info);
			else
				insertAppInfo(info);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Same lookup as saveAppInfo, but it routes to updateAppInfoFull and insertAppInfoDefault, so
	 * an existing row gets the narrower column set together with the flags.
	 */
	public boolean saveAppInfoFull(AppInfo info) {
		if (database == null || !database.isOpen()) {
			return false;
		}

		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = database.query("r_appinfo", APP_COLUMNS,
					"appid=?", new String[] { String.valueOf(info.appId) }, null, null,
					null, null);
			if (cursor.getCount() > 0)
				updateAppInfoFull(info);
			else
				insertAppInfoDefault(info);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	/**
	 * Converts the row at the cursor's current position, so the caller must move the cursor onto a
	 * row first. Integer flags become true only for exactly 1, so 0 or null gives false.
	 */
	private AppInfo cursorToAppInfo(Cursor cursor) {
		AppInfo info = new AppInfo();

		info.appId = cursor.getString(cursor.getColumnIndex("appid"));
		int brief = cursor.getInt(cursor.getColumnIndex("isbrief"));
		info.isBrief = brief == 1;
		int show = cursor.getInt(cursor.getColumnIndex("isshowinlist"));
		info.isShowInList = show == 1;
		info.name = cursor.getString(cursor.getColumnIndex("name"));
		info.desc = cursor.getString(cursor.getColumnIndex("desc"));
		info.author = cursor.getString(cursor.getColumnIndex("author"));
		info.sortNo = cursor.getInt(cursor.getColumnIndex("sortno"));
		info.pkgName = cursor.getString(cursor.getColumnIndex("pkgname"));
		info.iconUrl = cursor.getString(cursor.getColumnIndex("iconurl"));
		// Bitmaps are not kept in the table, so a loaded AppInfo always starts without one.
		info.iconBitmap = null;
		info.downloadUrl = cursor.getString(cursor.getColumnIndex("downurl"));
	    info.pkgVersionCode = cursor.getInt(cursor.getColumnIndex("pkgversioncode"));
		info.language = cursor.getString(cursor.getColumnIndex("language"));
		info.pkgVersionName = cursor.getString(cursor.getColumnIndex("pkgversionname"));
		info.createTime = cursor.getLong(cursor.getColumnIndex("createtime"));
		info.screenShotUrl = cursor.getString(cursor.getColumnIndex("screenshoturl"));
		info.downloadNum = cursor.getInt(cursor.getColumnIndex("downnum"));
		info.pkgSize = cursor.getString(cursor.getColumnIndex("pkgsize"));
		int isnew = cursor.getInt(cursor.getColumnIndex("isnew"));
		info.isNew = isnew == 1;
		return info;
	}

	/**
	 * Returns every row with isshowinlist = 1, with install status refreshed from
	 * RecommendManager's context; null when the connection is closed or there is no cursor.
	 */
	public AppInfoList getShownAppInfos() {
		if (database == null || !database.isOpen())
			return null;

		Cursor cursor = database.query("r_appinfo", APP_COLUMNS,
				"isshowinlist=1", null, null, null, null);
		if (cursor == null)
			return null;
		AppInfoList appInfos = new AppInfoList();
		// Rows are still added when the manager has no context; they only skip setInstallStatus.
		Context context=RecommendManager.getInstance().getContext();
		if (cursor.moveToFirst()) {
			do {
				AppInfo info = cursorToAppInfo(cursor);
				if (info != null)
				{
					if (context != null)
						info.setInstallStatus(context);
					appInfos.addAppInfo(info);
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return appInfos;
	}
	
	/**
	 * Returns the appid of each shown row as raw strings, skipping empty ones.
	 */
	public ArrayList getShownAppIds(){
		// A closed connection gives null, while a table with no shown rows gives an empty list.
		if (database == null || !database.isOpen())
			return null;

		Cursor cursor = database.query("r_appinfo", APPID_COLUMNS,
				"isshowinlist=1", null, null, null, null);
		if (cursor == null)
			return null;
		ArrayList appIds = new ArrayList();
		if (cursor.moveToFirst()) {
			do {
				String appId = cursor.getString(cursor.getColumnIndex("appid"));
				if(!StringUtil.isEmpty(appId))appIds.add(appId);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return appIds;
	}

	/**
	 * Looks up one app by appid. If several rows share that appid, only the first row returned is
	 * used. Null means no match or a closed connection.
	 */
	public AppInfo getAppInfo(String key) {
		if (database == null || !database.isOpen())
			return null;

		Cursor cursor = database.query("r_appinfo", APP_COLUMNS, "appid=?",
				new String[] { String.valueOf(key) }, null, null, null);
		if (cursor == null)
			return null;
		AppInfo extraInfo = null;
		if (cursor.moveToFirst()) {
			extraInfo = cursorToAppInfo(cursor);
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return extraInfo;
	}
	
	/**
	 * Adds a key row without checking for an existing key; saveKeyValue does that check.
	 */
	public boolean insertKeyValue(KeyValue keyValue){
		if (database == null || !database.isOpen())
			return false;		
		if(keyValue == null) return false;
		
		ContentValues values = new ContentValues();
		values.put("key", keyValue.key);
		values.put("value", keyValue.value);
		// expire is stored as given; nothing in this class compares it with the current time.
		values.put("expire", keyValue.expire);
		
		boolean insertSuccess = false;
		try {
			insertSuccess = database.insert("r_appkeyvalue", null, values) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return insertSuccess;
	}
	
	/**
	 * A null where clause clears the whole key/value table.
	 */
	public boolean deleteAllKeyValues(){
		if (database == null || !database.isOpen())
			return false;
		boolean deleteSuccess = false;
		try {
			deleteSuccess = database.delete("r_appkeyvalue",
					null, null) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleteSuccess;
	}
	
	/**
	 * Overwrites value and expire on every row with the same key; true when at least one row
	 * changed.
	 */
	public boolean updateKeyValue(KeyValue keyValue){
		if (database == null || !database.isOpen())
			return false;
		ContentValues values = new ContentValues();
		values.put("key", keyValue.key);
		values.put("value", keyValue.value);
		values.put("expire", keyValue.expire);
		boolean result = false;
		try {
			result = database.update("r_appkeyvalue", values,"key=?", new String[] { String.valueOf(keyValue.key) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Upsert by key, using the same lookup-then-update-or-insert steps as saveAppInfo.
	 */
	public boolean saveKeyValue(KeyValue keyValue){
		if (database == null || !database.isOpen()) {
			return false;
		}

		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = database.query("r_appkeyvalue", KEYVALUE_COLUMNS,
					"key=?", new String[] { String.valueOf(keyValue.key) }, null, null,
					null, null);
			if (cursor.getCount() > 0)
				updateKeyValue(keyValue);
			else
				insertKeyValue(keyValue);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the first row for the key, or null; expire is returned raw for the caller to judge.
	 */
	public KeyValue getKeyValue(String key){
		if (database == null || !database.isOpen())
			return null;

		Cursor cursor = database.query("r_appkeyvalue", KEYVALUE_COLUMNS, "key=?", new String[] { String.valueOf(key) }, null, null, null);
		if (cursor == null)
			return null;
		KeyValue keyValue = null;
		if (cursor.moveToFirst()) {
			keyValue = new KeyValue();
			keyValue.key = cursor.getString(cursor.getColumnIndex("key"));
			keyValue.value = cursor.getString(cursor.getColumnIndex("value"));
			keyValue.expire = cursor.getLong(cursor.getColumnIndex("expire"));
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return keyValue;
	}

}
