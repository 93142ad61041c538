/*
 * Builds directory paths for SDK files under the external storage root.
 */
package com.quararex.recommend.helper;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

	public static String getRootDir() {
		File sdcard = Environment.getExternalStorageDirectory();
	    String root = sdcard.getAbsolutePath() + "/snda/rmd/";
	    return root;
	}
	
	public static String getImageDir() {
		// The root already ends in '/', so the result has "//" before image.
		return getRootDir() + "/" + "image" + "/";
	}
}
