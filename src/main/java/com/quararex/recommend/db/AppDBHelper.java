/*
 * Wraps one SQLite database holding three tables: download records, cached images stored as PNG
 * blobs keyed by URL, and app catalogue entries keyed by app id. The constructor opens a writable
 * connection through the nested SQLiteOpenHelper. That helper creates the tables on first use and
 * drops and recreates them whenever the schema version rises. Each table has insert, update and
 * delete methods, an add method that looks the key up first and then updates or inserts, and
 * readers that turn cursor rows back into model objects. All methods share the single db field, so
 * close() ends use of the whole helper, after which most methods return false or null.
 */
package com.quararex.recommend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AppDBHelper {

	/**
	 * File name of the database in the app's database directory; changing it starts from a fresh,
	 * empty database.
	 */
	public static final String DATABASE_NAME = "sn_rmd.db";
	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes onUpgrade drop all three tables
	 * and recreate them, so every stored download, image and app row is lost.
	 */
	public static final int    DATABASE_VERSION = 4;
	
	public static final String TABLE_DOWNLOAD = "r_downloaded";
	public static final String TABLE_IMAGE    = "r_image";
	public static final String TABLE_APPINFO  = "r_appinfo";
	
	
	public static final String DOWNLOAD_KEY_ID = "id";
	public static final String DOWNLOAD_KEY_COOKIE = "cookie";
	public static final String DOWNLOAD_KEY_APPKEY = "appkey";
	public static final String DOWNLOAD_KEY_APPTITLE = "apptitle";
	public static final String DOWNLOAD_KEY_PKGNAME = "pkgname";
	public static final String DOWNLOAD_KEY_PKGVERSION = "pkgversion";
	public static final String DOWNLOAD_KEY_FILENAME = "filename";
	public static final String DOWNLOAD_KEY_FILESIZE = "filesize";
	public static final String DOWNLOAD_KEY_DOWNLOADED_SIZE = "downloadedsize";
	public static final String DOWNLOAD_KEY_DOWNDATE = "downloaddate";
	public static final String DOWNLOAD_KEY_FILEURL = "fileurl";
	public static final String DOWNLOAD_KEY_FILEPATH = "filepath";
	public static final String DOWNLOAD_KEY_STATUS = "status";
	public static final String DOWNLOAD_KEY_WIFIDOWNLOAD = "wifidownload";
	
	public static final String IMAGE_KEY_URL = "imageurl";
	public static final String IMAGE_KEY_IMAGEBLOB = "imageblob";
	public static final String IMAGE_KEY_SIZE = "imagesize";
	
	public static final String APPINFO_KEY_ID              = "appid";
	public static final String APPINFO_KEY_ISBRIEF         = "isbrief";
	public static final String APPINFO_KEY_ISNEW           = "isnew";
	public static final String APPINFO_KEY_NAME            = "name";
	public static final String APPINFO_KEY_DESC            = "desc";
	public static final String APPINFO_KEY_AUTHOR          = "author";
	public static final String APPINFO_KEY_SORTNO          = "sortno";
	public static final String APPINFO_KEY_PKGNAME         = "pkgname";
	public static final String APPINFO_KEY_PKGVERCODE      = "pkgversioncode";
	public static final String APPINFO_KEY_ICONURL         = "iconurl";
	public static final String APPINFO_KEY_DOWNLOADURL     = "downurl";
	public static final String APPINFO_KEY_SIZE            = "size";
	public static final String APPINFO_KEY_LANGUAGE        = "language";
	public static final String APPINFO_KEY_PKGVERSIONNAME  = "pkgversionname";
	public static final String APPINFO_KEY_VERSION         = "version";
	public static final String APPINFO_KEY_CREATETIME      = "createtime";
	public static final String APPINFO_KEY_SCREENSHOTURL   = "screenshoturl";
	public static final String APPINFO_KEY_DOWNLOADNUM     = "downnum";
	public static final String APPINFO_KEY_PKGSIZE         = "pkgsize";
	
	/**
	 * Projection used when reading download rows. Its order differs from the CREATE statement,
	 * which does no harm because every read looks columns up by name with getColumnIndex.
	 */
	private static final String[] DOWNLOAD_COLS = {
		DOWNLOAD_KEY_ID, 
		DOWNLOAD_KEY_COOKIE, 
		DOWNLOAD_KEY_APPKEY,  
		DOWNLOAD_KEY_APPTITLE, 
		DOWNLOAD_KEY_PKGNAME,
		DOWNLOAD_KEY_PKGVERSION, 
		DOWNLOAD_KEY_FILENAME,  
		DOWNLOAD_KEY_FILESIZE,
		DOWNLOAD_KEY_DOWNDATE,
		DOWNLOAD_KEY_DOWNLOADED_SIZE, 
		DOWNLOAD_KEY_FILEURL, 
		DOWNLOAD_KEY_FILEPATH,
		DOWNLOAD_KEY_STATUS, 
		DOWNLOAD_KEY_WIFIDOWNLOAD,
	}; 
	/**
	 * Projection for image lookups: getImageInfo reads only the blob from it, and addImageInfo
	 * only counts the rows it returns.
	 */
	private static final String[] IMAGE_COLS = {
		IMAGE_KEY_URL, 
		IMAGE_KEY_IMAGEBLOB, 
		IMAGE_KEY_SIZE
	};
	/**
	 * Projection for full app rows. It must contain every column getAppInfoFromCursor reads,
	 * because getColumnIndex returns -1 for a column not in the projection and the get call after
	 * it then fails. The size column is only ever written, so it is not listed.
	 */
	private static final String[] APPINFO_COLS = {
		APPINFO_KEY_ID, 
		APPINFO_KEY_ISNEW, 
		APPINFO_KEY_ISBRIEF, 
		APPINFO_KEY_NAME, 
		APPINFO_KEY_AUTHOR, 
		APPINFO_KEY_DESC, 
		APPINFO_KEY_SORTNO,
		APPINFO_KEY_ICONURL,
		APPINFO_KEY_DOWNLOADURL, 
		APPINFO_KEY_PKGVERCODE, 
		APPINFO_KEY_PKGNAME,
		APPINFO_KEY_LANGUAGE, 
		APPINFO_KEY_PKGVERSIONNAME,
		APPINFO_KEY_VERSION,
		APPINFO_KEY_CREATETIME, 
		APPINFO_KEY_SCREENSHOTURL, 
		APPINFO_KEY_DOWNLOADNUM,
		APPINFO_KEY_PKGSIZE,
	};
	/**
	 * Single-column projection for getAppInfoPkgNameList.
	 */
	private static final String[] APPINFO_NAME_COLS = {
		APPINFO_KEY_PKGNAME
	};
	/**
	 * Projection for getAppInfoIdList, which needs only the app id of each row.
	 */
	private static final String[] APPINFO_ID_COLS = {
		APPINFO_KEY_ID
	};
	
	//读取数据库表使用
	private final DBOpenHelper dbOpenHelper;
	/**
	 * The one connection every method uses. It is set in the constructor and never reassigned, so
	 * after close() the isOpen guards in most methods make them return false or null.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Opens the database at once, so creating or upgrading the schema runs here on the calling
	 * thread, and a failure to open propagates out of the constructor.
	 */
	public AppDBHelper(Context context){
		dbOpenHelper = new DBOpenHelper(context);
		open();
	}
	
	/**
	 * Reports whether the connection opened in the constructor is still usable; it is false after
	 * close().
	 */
	public boolean isOpen(){
		return db.isOpen();
	}
	
	private void open(){
		db = dbOpenHelper.getWritableDatabase();
	}
	
	/**
	 * Closes the shared connection for good: open() is private and only the constructor calls it,
	 * so this helper cannot reconnect.
	 */
	public void close(){
		if( db!=null )
			db.close();
	}
	
	/**
	 * Empties all three tables but keeps their definitions. The three statements share one try
	 * block, so if one throws, the tables after it are not cleared, and the exception is only
	 * printed.
	 */
	public void deleteTables(){
		try{
			db.execSQL(DELETE_TABLE_DOWNLOAD);
			db.execSQL(DELETE_TABLE_IMAGE);
			db.execSQL(DELETE_TABLE_APPINFO);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	//创建数据库表的SQL语句
	private static final String TABLE_DOWNLOAD_CREATE_SQL = 
			"CREATE TABLE IF NOT EXISTS " 
			+ " " + TABLE_DOWNLOAD + "( " 
			+ DOWNLOAD_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DOWNLOAD_KEY_COOKIE + " INTENGER ,"
			+ DOWNLOAD_KEY_APPKEY + " VARCHAR(256) NOT NULL, "
			+ DOWNLOAD_KEY_PKGNAME + " VARCHAR(64), "
			+ DOWNLOAD_KEY_PKGVERSION + " INTEGER, "
			+ DOWNLOAD_KEY_APPTITLE + " VARCHAR(256) NOT NULL, "
			+ DOWNLOAD_KEY_FILENAME + " VARCHAR(256), "
			+ DOWNLOAD_KEY_FILESIZE + " INTEGER, "
			+ DOWNLOAD_KEY_DOWNLOADED_SIZE + " INTEGER, "
			+ DOWNLOAD_KEY_DOWNDATE + " INTEGER, " 
			+ DOWNLOAD_KEY_FILEURL + " VARCHAR(256), "
			+ DOWNLOAD_KEY_FILEPATH + " VARCHAR(256)," 
			+ DOWNLOAD_KEY_STATUS + " INTEGER,"
			+ DOWNLOAD_KEY_WIFIDOWNLOAD + " INTEGER)";
	
	/**
	 * Image cache table. The URL has no unique constraint, so the schema allows two rows with the
	 * same URL; addImageInfo checks for the URL before inserting.
	 */
	private static final String TABLE_IMAGE_CREATE_SQL = 
			"CREATE TABLE IF NOT EXISTS " 
			+ " " + TABLE_IMAGE + "( " 
			+ IMAGE_KEY_URL + " VARCHAR(1024) NOT NULL, "
			+ IMAGE_KEY_IMAGEBLOB + " BLOB , "
			+ IMAGE_KEY_SIZE + " INTEGER )";
	
	/**
	 * App table. appid has no unique or primary key constraint, which is why addAppInfo and
	 * addBriefAppInfo check for an existing id before inserting.
	 */
	private static final String TABLE_APPINFO_CREATE_SQL = 
			"CREATE TABLE IF NOT EXISTS " 
			+ " " + TABLE_APPINFO + "( " 
			+ APPINFO_KEY_ID + " VARCHAR(64) NOT NULL, "
			+ APPINFO_KEY_ISBRIEF + " INTEGER, "
			+ APPINFO_KEY_ISNEW + " INTEGER, "
			+ APPINFO_KEY_NAME + " VARCHAR(256)  , "
			+ APPINFO_KEY_DESC + " VARCHAR(2048)  , "
			+ APPINFO_KEY_AUTHOR + " VARCHAR(256)  , "
			+ APPINFO_KEY_SORTNO + " INTEGER, "
			+ APPINFO_KEY_PKGNAME + " VARCHAR(128) , "  
			+ APPINFO_KEY_PKGVERCODE + " VARCHAR(64) , "
			+ APPINFO_KEY_ICONURL + " VARCHAR(256)  , "
			+ APPINFO_KEY_DOWNLOADURL + " VARCHAR(256)  , "
			+ APPINFO_KEY_SIZE + " VARCHAR(64) , "
			+ APPINFO_KEY_LANGUAGE + " VARCHAR(64) , "
			+ APPINFO_KEY_VERSION + " INTEGER, "
			+ APPINFO_KEY_CREATETIME + " VARCHAR(64)  , "
			+ APPINFO_KEY_SCREENSHOTURL + " VARCHAR(2048)  , "
			+ APPINFO_KEY_DOWNLOADNUM + " INTEGER, "
			+ APPINFO_KEY_PKGVERSIONNAME + " VARCHAR(64)  , "
			+ APPINFO_KEY_PKGSIZE + " VARCHAR(16) )";
	
	/**
	 * DELETE statements used by deleteTables; they remove rows only, unlike the DROP statements in
	 * onUpgrade.
	 */
	private static final String DELETE_TABLE_DOWNLOAD = "DELETE FROM " + TABLE_DOWNLOAD;
	private static final String DELETE_TABLE_IMAGE = "DELETE FROM " + TABLE_IMAGE;
	private static final String DELETE_TABLE_APPINFO = "DELETE FROM " + TABLE_APPINFO;
	
	//继承SQL创建和更新的接口
	private static class DBOpenHelper extends SQLiteOpenHelper{

		/**
		 * Passes the fixed name and version, so the framework can choose between onCreate and
		 * onUpgrade when the connection is first opened.
		 */
		public DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file has no schema yet. The statements use IF NOT EXISTS, so
		 * onUpgrade can call this again after dropping the tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				db.execSQL(TABLE_DOWNLOAD_CREATE_SQL);
				db.execSQL(TABLE_IMAGE_CREATE_SQL);
				db.execSQL(TABLE_APPINFO_CREATE_SQL);
			}catch(SQLException e){
				e.printStackTrace();
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Every version change routed here is handled the same way, whatever oldVersion is: all
		 * three tables are dropped and rebuilt through onCreate, and their contents are discarded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try{
 				db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
 				db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
 				db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPINFO);
				onCreate(db);
			}catch(SQLException e){
				e.printStackTrace();
			}
			
		}
		
	}
	
	///////////////////////////////////////////////////////////
	//					DOWNLOAD 							 //
	///////////////////////////////////////////////////////////
	
	/**
	 *
	 * @param dInfo should not null
	 * @return true:insert success,false:insert not complete
	 */
	public boolean insertDownloadInfo(DownloadInfo dInfo){
		// Guard used by most methods: with no open connection, the call does nothing and reports
		// failure.
		if(db == null || !db.isOpen()){
			return false;
		}
		if(dInfo == null){
			return false;
		}
		// Every column except the autoincrement id is filled from dInfo. The WiFi flag is stored
		// as 1 or 0 and read back by comparing with 1.
		ContentValues initialValues = new ContentValues();  
		initialValues.put(DOWNLOAD_KEY_COOKIE, dInfo.nCookie);
		initialValues.put(DOWNLOAD_KEY_APPKEY, dInfo.strAppKey);
		initialValues.put(DOWNLOAD_KEY_APPTITLE, dInfo.strFileTitle);
		initialValues.put(DOWNLOAD_KEY_PKGNAME, dInfo.strPkgName);
		initialValues.put(DOWNLOAD_KEY_PKGVERSION, dInfo.nPkgVersionCode);
		initialValues.put(DOWNLOAD_KEY_FILENAME, dInfo.strFileName);
		initialValues.put(DOWNLOAD_KEY_FILESIZE, dInfo.nFileSize);
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, dInfo.nFileDownloadedSize);
		// The download date is the time of this write, in milliseconds since the epoch, and is not
		// taken from dInfo.
		long lTime = System.currentTimeMillis();
		initialValues.put(DOWNLOAD_KEY_DOWNDATE, lTime);	
		initialValues.put(DOWNLOAD_KEY_FILEURL, dInfo.strFileUrl);	
		initialValues.put(DOWNLOAD_KEY_FILEPATH, dInfo.strLocalPath);
		initialValues.put(DOWNLOAD_KEY_STATUS, dInfo.nStatus);
		initialValues.put(DOWNLOAD_KEY_WIFIDOWNLOAD, (dInfo.bWiFiDownload?1:0) );
		
		boolean bRet = false;
		try{
			// insert returns the new row id, or -1 when the row could not be written, so only a
			// positive id counts as success. appkey and apptitle are NOT NULL, so a null strAppKey
			// or strFileTitle makes the insert fail.
			bRet =  (db.insert(TABLE_DOWNLOAD, null, initialValues) > 0);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * delete the item by the app key
	 * @param strAppKey
	 * @return
	 */
	public boolean deleteDownloadInfo(String strAppKey){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		boolean bRet = false;
		try{
			// Removes every row with this key, which may be more than one because appkey is not
			// unique. String.valueOf turns a null key into the text "null", so a null argument
			// matches only rows stored with that literal text.
			bRet = db.delete(TABLE_DOWNLOAD, DOWNLOAD_KEY_APPKEY + "=?", new String[]{ String.valueOf(strAppKey) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	public boolean deleteAllDownloadInfo(){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		boolean bRet = false;
		try{
			// A null where clause deletes every row; the method returns true only if delete
			// reports a positive count.
			bRet = db.delete(TABLE_DOWNLOAD, null, null) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	
	/**
	 * 
	 * @param dInfo  the values to be updated, matched by its app key
	 * @return If successful true , otherwise false
	 */
	public boolean updateDownloadInfo(DownloadInfo dInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		if(dInfo == null){
			return false;
		}
		
		// Rewrites every column, including the app key itself, on all rows whose key equals
		// dInfo.strAppKey, and resets the download date to now. It returns false when no row has
		// that key; it does not insert.
		ContentValues initialValues = new ContentValues();
		initialValues.put(DOWNLOAD_KEY_COOKIE, dInfo.nCookie);
		initialValues.put(DOWNLOAD_KEY_APPKEY, dInfo.strAppKey);
		initialValues.put(DOWNLOAD_KEY_APPTITLE, dInfo.strFileTitle);
		initialValues.put(DOWNLOAD_KEY_PKGNAME, dInfo.strPkgName);
		initialValues.put(DOWNLOAD_KEY_PKGVERSION, dInfo.nPkgVersionCode);
		initialValues.put(DOWNLOAD_KEY_FILENAME, dInfo.strFileName);
		initialValues.put(DOWNLOAD_KEY_FILESIZE, dInfo.nFileSize);
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, dInfo.nFileDownloadedSize);
		long lTime = System.currentTimeMillis();
		initialValues.put(DOWNLOAD_KEY_DOWNDATE, lTime);
		initialValues.put(DOWNLOAD_KEY_FILEURL, dInfo.strFileUrl);
		initialValues.put(DOWNLOAD_KEY_FILEPATH, dInfo.strLocalPath);
		initialValues.put(DOWNLOAD_KEY_STATUS, dInfo.nStatus);
		initialValues.put(DOWNLOAD_KEY_WIFIDOWNLOAD, (dInfo.bWiFiDownload?1:0) );
		
		boolean bRet = false;
		try{
			bRet = db.update(TABLE_DOWNLOAD, initialValues, DOWNLOAD_KEY_APPKEY + "=?", new String[]{ String.valueOf(dInfo.strAppKey) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Progress-only update: it changes just the downloaded size of the rows with this key and
	 * leaves the date and status as they were. It returns false when no row has the key.
	 */
	public boolean updateDownloadInfo(String strAppKey, long nDownSize){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);
		
		boolean bRet = false;
		try{
			bRet = db.update(TABLE_DOWNLOAD, initialValues, DOWNLOAD_KEY_APPKEY + "=?", new String[]{ String.valueOf(strAppKey) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Upsert by app key: it queries the rows for the key, then updates them or inserts a new one.
	 * dInfo must not be null here, because strAppKey is read before anything else checks it.
	 */
	public boolean addDownloadInfo(DownloadInfo dInfo){
		if(db == null || !db.isOpen()){
			Log.d("Rmd1.0.5", "addDownloadInfo, but db is not open");
			return false;
		}
		Cursor mCursor = null;
		// The returned value reports only whether the lookup threw an SQLException; the booleans
		// from updateDownloadInfo and insertDownloadInfo are not passed on.
		boolean bSuccess = true;
		try{
			mCursor = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, DOWNLOAD_KEY_APPKEY + "=?", new String[]{ String.valueOf(dInfo.strAppKey) }, null, null, null, null);
			if(mCursor.getCount() > 0){
				updateDownloadInfo(dInfo);
		    }else{
		    	insertDownloadInfo(dInfo);
		    }
		}catch(SQLException e){
			e.printStackTrace();
			bSuccess = false; 
		}finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
		return bSuccess;
	}
	
	/**
	 * Reads every download row into a new list, in the order the query returns them. Null means
	 * the database is closed or no cursor was obtained; an empty list means the table has no rows.
	 */
	public DownloadInfoList getAllDownloadList(){
		if(db == null || !db.isOpen()){
			Log.d("Rmd1.0.5", "getAllDownloadList, but db is not open");
			return null;
		}
		
		Cursor exchangeCur = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, 
				null, null, null, null, null);
		if(exchangeCur == null){
			return null;
		}

		DownloadInfoList downList = new DownloadInfoList();

		// moveToFirst is false for an empty result, so the loop body never runs and the empty list
		// is returned.
		if(exchangeCur.moveToFirst()){
			do{
				DownloadInfo data = new DownloadInfo();
				
				// Null text columns become empty strings, so callers get no nulls in these fields;
				// numeric columns are read directly.
				int nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_APPKEY);
				data.strAppKey = exchangeCur.getString(nColumn);
				if(data.strAppKey == null)
					data.strAppKey = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_COOKIE);
				data.nCookie = exchangeCur.getInt(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_APPTITLE);
				data.strFileTitle = exchangeCur.getString(nColumn);
				if(data.strFileTitle == null)
					data.strFileTitle = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_PKGNAME);
				data.strPkgName = exchangeCur.getString(nColumn);
				if(data.strPkgName == null)
					data.strPkgName = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_PKGVERSION);
				data.nPkgVersionCode = exchangeCur.getInt(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILENAME);
				data.strFileName = exchangeCur.getString(nColumn);
				if(data.strFileName == null)
					data.strFileName = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILESIZE);
				data.nFileSize = exchangeCur.getInt(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_DOWNLOADED_SIZE);
				data.nFileDownloadedSize = exchangeCur.getInt(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILEURL);
				data.strFileUrl = exchangeCur.getString(nColumn);
				if(data.strFileUrl == null) {
					data.strFileUrl = "";
				}
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILEPATH);
				data.strLocalPath = exchangeCur.getString(nColumn);
				if(data.strLocalPath == null)
					data.strLocalPath = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_DOWNDATE);
				data.nDownloadTime = exchangeCur.getLong(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_STATUS);
				data.nStatus = exchangeCur.getInt(nColumn);
				
				// A row still stored as running is reported as failed. Only the returned object
				// changes; the stored status stays as it is.
				if(data.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING){
					data.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
				}
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_WIFIDOWNLOAD);
				// Any stored value other than 1, including 0, reads as false.
				data.bWiFiDownload = (exchangeCur.getInt(nColumn) == 1);
				downList.addDownloadInfo(data);
				
			}while(exchangeCur.moveToNext());
		}

		if( exchangeCur != null && !exchangeCur.isClosed() )
		{
			exchangeCur.close();
		}
		return downList;
	}
	
	///////////////////////////////////////////////////////////
	//						IMAGE							 //
	///////////////////////////////////////////////////////////
	public boolean insertImageInfo(String strImageUrl, Bitmap bm){
		if(db == null || !db.isOpen()){
			return false;
		}
		ByteArrayOutputStream bitmapBlob = new ByteArrayOutputStream();   
        // bm must not be null. It is compressed to PNG in memory, and the quality argument of 100
        // has no effect because PNG is lossless. imagesize then holds the byte length of that PNG
        // data: for example, a 2,048-byte encoding stores 2048.
        bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapBlob);
		
		ContentValues initialValues = new ContentValues();  
		initialValues.put(IMAGE_KEY_URL, strImageUrl);
		initialValues.put(IMAGE_KEY_IMAGEBLOB, bitmapBlob.toByteArray());
		initialValues.put(IMAGE_KEY_SIZE, bitmapBlob.size());
		
		boolean bSuccess = false;
		try{
			// Inserts unconditionally, so calling this for a URL already present adds a second
			// row; addImageInfo is the method that avoids this.
			bSuccess = db.insert(TABLE_IMAGE, null, initialValues)>0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Deletes all rows with this exact URL. It returns false when none matched or the delete
	 * threw.
	 */
	public boolean deleteImageInfo(String strUrl){
		boolean bRet = false;
		try{
			bRet = db.delete(TABLE_IMAGE, IMAGE_KEY_URL + "=?", new String[]{ String.valueOf(strUrl) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Re-encodes the bitmap and overwrites the blob and size on every row with this URL. It
	 * returns false when no row matched, and it does not create one.
	 */
	public boolean updateImageInfo(String strUrl, Bitmap bm){
		ByteArrayOutputStream bitmapBlob = new ByteArrayOutputStream();   
        bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapBlob);
		
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(IMAGE_KEY_URL, strUrl);
		initialValues.put(IMAGE_KEY_IMAGEBLOB, bitmapBlob.toByteArray());
		initialValues.put(IMAGE_KEY_SIZE, bitmapBlob.size());
		
		boolean bSuccess = false;
		try{
			bSuccess = db.update(TABLE_IMAGE, initialValues, IMAGE_KEY_URL + "=?", new String[]{ String.valueOf(strUrl) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Upsert by URL: it looks the URL up, then updates or inserts. As with addDownloadInfo, the
	 * result shows only whether the lookup threw.
	 */
	public boolean addImageInfo(String strUrl, Bitmap bm){
		boolean bSuccess = true;
		Cursor mCursor = null;
		try{
			mCursor = db.query(TABLE_IMAGE, IMAGE_COLS, IMAGE_KEY_URL + "=?", new String[]{ String.valueOf(strUrl) }, null, null, null, null);
			if(mCursor.getCount() > 0){
				updateImageInfo(strUrl, bm);
		    }else{
		    	insertImageInfo(strUrl, bm);
		    }
		}catch(SQLException e){
			e.printStackTrace();
			bSuccess = false; 
		}finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
		return bSuccess;
	}
	
	/**
	 * Returns the bitmap from the first row stored under this exact URL, or null when no row
	 * exists. The row's blob must be present, since its length is read; decodeByteArray itself
	 * returns null for bytes it cannot decode.
	 */
	public Bitmap getImageInfo(String strUrl){
		Cursor imageCur = db.query(TABLE_IMAGE, IMAGE_COLS, IMAGE_KEY_URL + "=?", 
				new String[]{ String.valueOf(strUrl) }, null, null, null);
		
		if(imageCur == null){
			return null;
		}
		
		Bitmap bmp = null;

		if(imageCur.moveToFirst()){
			int nColumn = imageCur.getColumnIndex(IMAGE_KEY_IMAGEBLOB);
			byte[] blob = imageCur.getBlob(nColumn);
			bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}

		if( imageCur != null && !imageCur.isClosed() )
		{
			imageCur.close();
		}
		return bmp;
	}
	
	///////////////////////////////////////////////////////////
	//						APPINFO							 //
	///////////////////////////////////////////////////////////
	public boolean insertAppInfo(AppInfo appInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		if(appInfo == null){
			return false;
		}
		// Writes a full entry. isbrief and isnew are not set here, and version is always 0.
		// pkgSize fills both the size and pkgsize columns.
		ContentValues initialValues = new ContentValues();
		initialValues.put(APPINFO_KEY_ID, appInfo.appId);
		initialValues.put(APPINFO_KEY_SIZE, appInfo.pkgSize);
		initialValues.put(APPINFO_KEY_PKGVERCODE, appInfo.pkgVersionCode);
		initialValues.put(APPINFO_KEY_PKGNAME, appInfo.pkgName);
		initialValues.put(APPINFO_KEY_SORTNO, appInfo.sortNo);
		initialValues.put(APPINFO_KEY_LANGUAGE, appInfo.language);
		initialValues.put(APPINFO_KEY_PKGVERSIONNAME, appInfo.pkgVersionName);
		initialValues.put(APPINFO_KEY_AUTHOR, appInfo.author);
		initialValues.put(APPINFO_KEY_NAME, appInfo.name);
		initialValues.put(APPINFO_KEY_DESC, appInfo.desc);
		initialValues.put(APPINFO_KEY_DOWNLOADURL, appInfo.downloadUrl);
		initialValues.put(APPINFO_KEY_VERSION, 0);
		initialValues.put(APPINFO_KEY_CREATETIME, appInfo.createTime);
		initialValues.put(APPINFO_KEY_ICONURL, appInfo.iconUrl);
		initialValues.put(APPINFO_KEY_SCREENSHOTURL, appInfo.screenShotUrl);
		initialValues.put(APPINFO_KEY_DOWNLOADNUM, appInfo.downloadNum);
		initialValues.put(APPINFO_KEY_PKGSIZE, appInfo.pkgSize);
		
		boolean bSuccess = true;
		try{
			// A positive row id from insert is the success value returned.
			bSuccess = db.insert(TABLE_APPINFO, null, initialValues)>0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	public boolean insertBriefAppInfo(AppInfo appInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		if(appInfo == null){
			return false;
		}
		// A brief entry sets only the id, name, description, sort number, author, package name,
		// version code, icon and download URLs and the brief flag. The other columns stay null
		// until a full update writes them.
		ContentValues initialValues = new ContentValues();
		initialValues.put(APPINFO_KEY_ID, appInfo.appId);
		initialValues.put(APPINFO_KEY_NAME, appInfo.name);
		initialValues.put(APPINFO_KEY_DESC, appInfo.desc);
		initialValues.put(APPINFO_KEY_SORTNO, appInfo.sortNo);
		initialValues.put(APPINFO_KEY_AUTHOR, appInfo.author);
		
		initialValues.put(APPINFO_KEY_PKGNAME, appInfo.pkgName);
		initialValues.put(APPINFO_KEY_PKGVERCODE, appInfo.pkgVersionCode);
		initialValues.put(APPINFO_KEY_ICONURL, appInfo.iconUrl);
		initialValues.put(APPINFO_KEY_DOWNLOADURL, appInfo.downloadUrl);
		initialValues.put(APPINFO_KEY_ISBRIEF, (appInfo.isBrief?1:0));
		
		boolean bSuccess = false;
		try{
			bSuccess = db.insert(TABLE_APPINFO, null, initialValues)>0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Deletes by app id; since ids are not unique, this removes every matching row.
	 */
	public boolean deleteAppInfoById(String strAppId){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		boolean bSuccess = false;
		try{
			bSuccess = db.delete(TABLE_APPINFO, APPINFO_KEY_ID + "=?", new String[]{ String.valueOf(strAppId) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Deletes by display name using SQLite's default text comparison, which is exact and
	 * case-sensitive.
	 */
	public boolean deleteAppInfoByName(String strAppName){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		boolean bSuccess = false;
		try{
			bSuccess = db.delete(TABLE_APPINFO, APPINFO_KEY_NAME + "=?", new String[]{ String.valueOf(strAppName) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Deletes by package name. Rows stored without a package name have NULL there, and NULL never
	 * equals the bound argument, so no call removes them.
	 */
	public boolean deleteAppInfoByPkgName(String strAppPkgName){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		boolean bSuccess = false;
		try{
			bSuccess = db.delete(TABLE_APPINFO, APPINFO_KEY_PKGNAME + "=?", new String[]{ String.valueOf(strAppPkgName) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Clears the app table only; icon images cached in the image table stay in place.
	 */
	public boolean deleteAllAppInfo(){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		boolean bSuccess = false;
		try{
			bSuccess = db.delete(TABLE_APPINFO, null, null) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Full update matched by app id; appInfo must not be null. It sets isbrief to 0 and writes
	 * isnew from the object. Like insertAppInfo, it stores pkgSize in both size columns and
	 * version 0. It returns false when no row has this id.
	 */
	public boolean updateAppInfo(AppInfo appInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(APPINFO_KEY_ID, appInfo.appId);
		initialValues.put(APPINFO_KEY_ISBRIEF, 0);
		initialValues.put(APPINFO_KEY_ISNEW, (appInfo.isNew?1:0));
		initialValues.put(APPINFO_KEY_NAME, appInfo.name);
		initialValues.put(APPINFO_KEY_DESC, appInfo.desc);
		
		initialValues.put(APPINFO_KEY_AUTHOR, appInfo.author);
		initialValues.put(APPINFO_KEY_SORTNO, appInfo.sortNo);
		initialValues.put(APPINFO_KEY_ICONURL, appInfo.iconUrl);
		initialValues.put(APPINFO_KEY_DOWNLOADURL, appInfo.downloadUrl);
		initialValues.put(APPINFO_KEY_PKGNAME, appInfo.pkgName);
		
		initialValues.put(APPINFO_KEY_PKGVERCODE, appInfo.pkgVersionCode);
		initialValues.put(APPINFO_KEY_SIZE, appInfo.pkgSize);
		initialValues.put(APPINFO_KEY_LANGUAGE, appInfo.language);
		initialValues.put(APPINFO_KEY_PKGVERSIONNAME, appInfo.pkgVersionName);
		
		initialValues.put(APPINFO_KEY_VERSION, 0);
		initialValues.put(APPINFO_KEY_CREATETIME, appInfo.createTime);
		initialValues.put(APPINFO_KEY_SCREENSHOTURL, appInfo.screenShotUrl);
		initialValues.put(APPINFO_KEY_DOWNLOADNUM, appInfo.downloadNum);
		initialValues.put(APPINFO_KEY_PKGSIZE, appInfo.pkgSize);
		
		boolean bSuccess = false;
		try{
			bSuccess = db.update(TABLE_APPINFO, initialValues, APPINFO_KEY_ID + "=?", new String[]{ String.valueOf(appInfo.appId) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Brief update matched by app id. Columns that only full entries set, such as language or
	 * screenshot URL, are left untouched, so an earlier full entry keeps them.
	 */
	public boolean updateBriefAppInfo(AppInfo appInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(APPINFO_KEY_ID, appInfo.appId);
		initialValues.put(APPINFO_KEY_ISBRIEF, 1);
		initialValues.put(APPINFO_KEY_ISNEW, (appInfo.isNew?1:0));
		initialValues.put(APPINFO_KEY_NAME, appInfo.name);
		initialValues.put(APPINFO_KEY_DESC, appInfo.desc);
		
		initialValues.put(APPINFO_KEY_SORTNO, appInfo.sortNo);
		initialValues.put(APPINFO_KEY_AUTHOR, appInfo.author);
		initialValues.put(APPINFO_KEY_PKGNAME, appInfo.pkgName);
		initialValues.put(APPINFO_KEY_PKGVERCODE, appInfo.pkgVersionCode);
		initialValues.put(APPINFO_KEY_ICONURL, appInfo.iconUrl);
		
		initialValues.put(APPINFO_KEY_DOWNLOADURL, appInfo.downloadUrl);
		// This second put for the same key replaces the 1 written above, so the stored flag is
		// appInfo.isBrief.
		initialValues.put(APPINFO_KEY_ISBRIEF, (appInfo.isBrief?1:0));
		
		boolean bSuccess = false;
		try{
			bSuccess = db.update(TABLE_APPINFO, initialValues, APPINFO_KEY_ID + "=?", new String[]{ String.valueOf(appInfo.appId) }) > 0;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return bSuccess;
	}
	
	/**
	 * Upsert by app id for full entries. Unlike the download and image versions, it returns the
	 * update or insert result, and false if the lookup threw.
	 */
	public boolean addAppInfo(AppInfo appInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		boolean bSuccess = false;
		Cursor mCursor = null;
		try{
			mCursor = db.query(TABLE_APPINFO, APPINFO_COLS, APPINFO_KEY_ID + "=?", new String[]{ String.valueOf(appInfo.appId) }, null, null, null, null);
			if(mCursor.getCount() > 0){
				bSuccess = updateAppInfo(appInfo);
		    }else{
		    	bSuccess = insertAppInfo(appInfo);
		    }
		}catch(SQLException e){
			e.printStackTrace();
			bSuccess = false; 
		}finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
		return bSuccess;
	}
	
	/**
	 * Same flow as addAppInfo, but through the brief insert and update, so an existing full row
	 * keeps its other columns.
	 */
	public boolean addBriefAppInfo(AppInfo appInfo){
		if(db == null || !db.isOpen()){
			return false;
		}
		boolean bSuccess = false;
		Cursor mCursor = null;
		try{
			mCursor = db.query(TABLE_APPINFO, APPINFO_COLS, APPINFO_KEY_ID + "=?", new String[]{ String.valueOf(appInfo.appId) }, null, null, null, null);
			if(mCursor.getCount() > 0){
				bSuccess = updateBriefAppInfo(appInfo);
		    }else{
		    	bSuccess = insertBriefAppInfo(appInfo);
		    }
		}catch(SQLException e){
			e.printStackTrace();
			bSuccess = false; 
		}finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
		return bSuccess;
	}
	
	/**
	 * Builds an AppInfo from the row the cursor currently points at. Callers must position the
	 * cursor first and use a projection holding every column read here, such as APPINFO_COLS. Text
	 * fields may come back null, because no empty-string defaults are applied here, unlike in
	 * getAllDownloadList.
	 */
	private AppInfo getAppInfoFromCursor(Cursor appInfoCur) {
		AppInfo appInfo = new AppInfo();
		int nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ID);
		appInfo.appId = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ISBRIEF);
		appInfo.isBrief = appInfoCur.getInt(nColumn)==1;
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ISNEW);
		appInfo.isNew = appInfoCur.getInt(nColumn)==1;
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_NAME);
		appInfo.name = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_DESC);
		appInfo.desc = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_AUTHOR);
		appInfo.author = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_SORTNO);
		appInfo.sortNo = appInfoCur.getInt(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGNAME);
		appInfo.pkgName = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ICONURL);
		appInfo.iconUrl = appInfoCur.getString(nColumn);
		// Also loads the icon from the image table, using the icon URL with a fixed prefix as the
		// key, so each row costs a second query. The bitmap is null when that URL was never
		// cached.
		appInfo.iconBitmap =  getImageInfo("http://res.m.example" + appInfo.iconUrl);

		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_DOWNLOADURL);
		appInfo.downloadUrl = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGVERCODE);
		appInfo.pkgVersionCode = appInfoCur.getInt(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_LANGUAGE);
		appInfo.language = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGVERSIONNAME);
		appInfo.pkgVersionName = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_CREATETIME);
		appInfo.createTime = appInfoCur.getLong(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_SCREENSHOTURL);
		appInfo.screenShotUrl = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_DOWNLOADNUM);
		appInfo.downloadNum = appInfoCur.getInt(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGSIZE);
		appInfo.pkgSize = appInfoCur.getString(nColumn);
		return appInfo;
	}
	
	/**
	 * Loads every app row, brief ones included. It fills in each entry's install status when
	 * DataCenter supplies an application Context; with no Context, entries keep whatever status
	 * the AppInfo constructor gives them.
	 */
	public AppInfoList getAppInfoList(){
		if(db == null || !db.isOpen()){
			return null;
		}
		
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_COLS, null, 
				null, null, null, null);
		if(appInfoCur == null){
			return null;
		}

		AppInfoList appInfoList = new AppInfoList();
		
		Context context = DataCenter.getInstance().getApplicationContext();
		if(appInfoCur.moveToFirst()){
			do{
				AppInfo appInfo = getAppInfoFromCursor(appInfoCur);
				if(context != null){
					appInfo.setInstallStatus(context);
				}
				appInfoList.addAppInfo(appInfo);
			}while(appInfoCur.moveToNext());
		}

		if( appInfoCur != null && !appInfoCur.isClosed() )
		{
			appInfoCur.close();
		}
		return appInfoList;
	}
	
	/**
	 * Null means the database is closed or no cursor was obtained. Duplicate package names are
	 * kept, one entry per row.
	 */
	public ArrayList<String> getAppInfoPkgNameList(){
		if(db == null || !db.isOpen()){
			return null;
		}
		
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_NAME_COLS, null, 
				null, null, null, null);
		if(appInfoCur == null){
			return null;
		}

		ArrayList<String> appInfoNameList = new ArrayList<String>();

		if(appInfoCur.moveToFirst()){
			do{
				// This collects package names. Null or blank values are
				// skipped, so the list can be shorter than the row count.
				int nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGNAME);
				String strName = appInfoCur.getString(nColumn); 
				if( strName != null && !strName.trim().equalsIgnoreCase("")){ 
					appInfoNameList.add(strName);
				}
			}while(appInfoCur.moveToNext());
		}

		if( appInfoCur != null && !appInfoCur.isClosed() )
		{
			appInfoCur.close();
		}
		return appInfoNameList;
	}
	
	/**
	 * Collects app ids in query order. Null or blank ids are skipped, so the list may be shorter
	 * than the row count, and an id stored in several rows appears once per row.
	 */
	public ArrayList<String> getAppInfoIdList(){
		if(db == null || !db.isOpen()){
			return null;
		}
		
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_ID_COLS, null, 
				null, null, null, null);
		if(appInfoCur == null){
			return null;
		}

		ArrayList<String> appInfoIdList = new ArrayList<String>();

		if(appInfoCur.moveToFirst()){
			do{
				int nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ID);
				String strAppId = appInfoCur.getString(nColumn);
				if( strAppId!=null && !strAppId.trim().equalsIgnoreCase("") ){
					appInfoIdList.add(strAppId);
				}
			}while(appInfoCur.moveToNext());
		}

		if( appInfoCur != null && !appInfoCur.isClosed() )
		{
			appInfoCur.close();
		}
		
		return appInfoIdList;
	}
	
	/**
	 * Returns the first row with this id, or null when none matches or the database is closed. The
	 * icon bitmap is loaded as in the list, but install status is not set here.
	 */
	public AppInfo getAppInfo(String strAppId){
		if(db == null || !db.isOpen()){
			return null;
		}
		
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_COLS, APPINFO_KEY_ID + "=?", 
				new String[]{ String.valueOf(strAppId) }, null, null, null);
		if(appInfoCur == null){
			return null;
		}
		
		AppInfo appInfo = null;
		
		if(appInfoCur.moveToFirst()){
			appInfo = getAppInfoFromCursor(appInfoCur);
		}

		if( appInfoCur != null && !appInfoCur.isClosed() )
		{
			appInfoCur.close();
		}
		
		return appInfo;
	}
}
