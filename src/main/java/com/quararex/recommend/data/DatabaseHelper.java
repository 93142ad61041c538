/*
 * Creates and versions the SQLite file behind AppDatabase. On first open it builds the download,
 * app info and key/value tables; on any version change it drops all three and rebuilds them,
 * discarding what was stored.
 */
package com.quararex.recommend.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private, so only classes in this package, such as AppDatabase, can construct it.
 */
class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// Schema version 6; raising it makes SQLiteOpenHelper call onUpgrade on existing installs,
		// which wipes every table.
		super(context, "sn_rmd.db", null,
				6);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The three CREATE statements run in order inside one try, so an exception in one skips
		// the ones after it.
		try {
			String createDownloadedText = "CREATE TABLE IF NOT EXISTS  r_downloaded"
					+ "( "
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "cookie INTENGER ,"
					+ "appkey VARCHAR(256) NOT NULL, "
					+ "pkgname VARCHAR(64), "
					+ "pkgversion INTEGER, "
					+ "apptitle VARCHAR(256) NOT NULL, "
					+ "filename VARCHAR(256), "
					+ "filesize INTEGER, "
					+ "downloadedsize INTEGER, "
					+ "downloaddate INTEGER, "
					+ "fileurl VARCHAR(256), "
					+ "filepath VARCHAR(256),"
					+ "status INTEGER,"
					+ "wifidownload INTEGER" + ")";
			db.execSQL(createDownloadedText);

			// r_appinfo declares no key constraint; keeping one row per appid depends on the
			// lookups in the save methods.
			String createBriefAppText = "CREATE TABLE IF NOT EXISTS  r_appinfo"
					+ "( "
					+ "appid VARCHAR(64) NOT NULL, "
					+ "isbrief INTEGER, "
					+ "isnew INTEGER, "
					+ "isshowinlist INTEGER, "
					+ "name VARCHAR(256)  , " 
					+ "desc VARCHAR(2048)  , "
					+ "author VARCHAR(256)  , " 
					+ "sortno INTEGER, "
					+ "pkgname VARCHAR(128) , "
					+ "pkgversioncode VARCHAR(64) , "
					+ "iconurl VARCHAR(256)  , "
					+ "downurl VARCHAR(256)  , "
					+ "size VARCHAR(64) , "
					+ "language VARCHAR(64) , "
					+ "version INTEGER, "
					+ "createtime INTEGER  , "
					+ "screenshoturl VARCHAR(2048)  , "
					+ "downnum INTEGER, "
					+ "pkgversionname VARCHAR(64)  , "
					+ "pkgsize VARCHAR(16) "
					+ ")" ;
			db.execSQL(createBriefAppText);

			String createKeyValueText = "CREATE TABLE IF NOT EXISTS  r_appkeyvalue"
					+ "( " 
					+ "key VARCHAR(64) , " 
					+ "value TEXT , "
					+ "expire INTEGER " + ")";
			db.execSQL(createKeyValueText);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Ignores both version numbers: every upgrade, from any old version, drops all three tables
	 * and recreates them through onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			String queryDropText = "DROP TABLE IF EXISTS r_downloaded";
			db.execSQL(queryDropText);
			
			queryDropText = "DROP TABLE IF EXISTS r_appinfo";
			db.execSQL(queryDropText);

			queryDropText = "DROP TABLE IF EXISTS r_appkeyvalue";
			db.execSQL(queryDropText);
			onCreate(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
