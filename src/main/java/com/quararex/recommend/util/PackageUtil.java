/*
 * Queries package and manifest data through PackageManager, for this app or a named package, and
 * also offers a ZIP check and an install intent. Lookup failures are caught and answered with
 * false, 0 or null.
 */
package com.quararex.recommend.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class PackageUtil {
	/**
	 * zipFile is non-null only if the ZipFile constructor succeeded, so a path that cannot be
	 * opened as a ZIP returns false. The entries themselves are not inspected.
	 */
	public static boolean isValidZip(String path){
		ZipFile zipFile=null;
		try{
			zipFile=new ZipFile(path);
			zipFile.close();
		}catch(IOException e){
		}
		if(zipFile!=null)
			return true;
		return false;
	}
	/**
	 * Returns 0 when the named package is not installed.
	 */
	public static int getVersionCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
       
        try {
            pi = pm.getPackageInfo(packageName, 0);
            if (pi == null) {
                return 0;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return pi.versionCode;
    }
	/**
	 * 判断某个Activity是否在AndroidManifast.xml中进行了配置
	 * 
	 * @param context
	 *            Context
	 * 
	 * @param strClsPkg
	 *            Acitivty的具体类名（包括包名路径）
	 * 
	 * @return true 当前开发定义的Activity存在 ，false 不存在
	 */
	public static boolean hasActivity(Context context, String strClsPkg) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
			if (packageInfo != null) {
				// The match ignores case and needs the fully qualified class name as it appears in
				// this app's manifest.
				for (int i = 0; i < packageInfo.activities.length; i++) {
					final ActivityInfo activityInfo = packageInfo.activities[i];
					if (activityInfo.name.equalsIgnoreCase(strClsPkg)) {
						// 当前开发定义的Activity存在
						return true;
					}
				}
			}
		} catch (NameNotFoundException e) {
		}
		return false;
	}
	
	/**
	 * Only checks the permissions this app's manifest requests, not whether they were granted at
	 * run time. Case is ignored.
	 */
	public static boolean hasPermission(Context context,String permission){
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
			if (packageInfo != null&&packageInfo.requestedPermissions != null) {
				for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
					String selfPermission=packageInfo.requestedPermissions[i];
					if (selfPermission.equalsIgnoreCase(permission)) {
						return true;
					}
				}
			}
		} catch (NameNotFoundException e) {
		}
		return false;			
	}
	
	/**
	 * 开始安装
	 */
	public static void installApk(Activity activity, String path) {
		// Starts the system handler for the APK MIME type with a file uri built from path; no
		// result is awaited.
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
	
	/**
	 * 读取AndroidManifest.xml中application的meta-data值；不存在时返回null
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Non-string values are turned into text with String.valueOf, so an integer meta-data
			// value 5 comes back as "5".
			Object value = ai.metaData == null ? null : ai.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
