/*
 * Builds directory path strings only and creates nothing: the internal cache and files directories
 * from the context, and an external-storage folder with "image" and "apk" subfolders.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Settings {

	public static String getCacheDir(Context context){
		return context.getCacheDir().getAbsolutePath();
	}
	
	public static String getFileDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
	
	public static String getAppPath(Context context){
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		String strPath = externalStorageDirectory.getAbsolutePath()+"/snda/rmd/";
		return strPath;
	}
	
	public static String getAppImagePath(Context context) {
		// getAppPath already ends in "/", so the result has a double slash, such as
		// ".../snda/rmd//image/".
		return getAppPath(context) + "/" + "image" + "/";
	}
	
	public static String getAppDownloadPath(Context context) {
		return getAppPath(context) + "/" + "apk" + "/";
	}

}
