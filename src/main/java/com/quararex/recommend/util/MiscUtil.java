/*
 * Static helpers for the recommendation UI and its storage. They style download buttons and bind
 * their clicks from an app's install status, queue downloads, install APKs, convert between dp and
 * px, read text from a URL or a file, gzip bytes, find cached images, compare weeks and look up
 * resource IDs by name. bindButton styles the button through setDownloadBtnStatus and then
 * attaches a click that leads either to installApk or to addDownload; installApk's re-download
 * dialog leads to reDownloadApk. Several helpers take their context from the RecommendManager
 * singleton and return 0 or null when it has none. fetchImage and getImageCachedPath name an image
 * file the same way, from a hash of the URL plus ".png" in the image dir.
 */
package com.quararex.recommend.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.helper.DownloadLauncher;
import com.quararex.recommend.helper.StatsReporter;
import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.stats.StatReporter;
import com.quararex.recommend.task2.DownloadManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public final class MiscUtil {
	
	/**
	 * Chooses the background drawable, text color and label from the install status, looking each
	 * resource up by name at runtime. A status matching none of the four branches leaves the
	 * button unchanged. Downloaded and update-downloaded apps share the install style and the
	 * "downloaded" label.
	 */
	public static void setDownloadBtnStatus(Context mApplicationContext, Button downloadBtn,
			AppInfo appInfo) {
		if (downloadBtn == null || appInfo == null) {
			return ;
		}
		
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
			downloadBtn.setBackgroundResource(getDrawableResIDByName(mApplicationContext,"sdw_recommend_btn_download_style"));
			downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
			downloadBtn.setText(getStringResIDByName(mApplicationContext,"rc_download"));
		}
		else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_INSTALLED) {
			downloadBtn.setBackgroundResource(getDrawableResIDByName(mApplicationContext,"sdw_recommend_btn_background_gray_normal"));
			downloadBtn.setTextColor(Const.INSTALLED_TEXT_COLOR);
			downloadBtn.setText(getStringResIDByName(mApplicationContext,"rc_installed"));
		}
		else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			downloadBtn.setBackgroundResource(getDrawableResIDByName(mApplicationContext,"sdw_recommend_btn_update_style"));
			downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_WHITE_COLOR);
			downloadBtn.setText(getStringResIDByName(mApplicationContext,"rc_update"));
		}
		else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
			downloadBtn.setBackgroundResource(getDrawableResIDByName(mApplicationContext,"sdw_recommend_btn_install_style"));
			downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_WHITE_COLOR);
			downloadBtn.setText(getStringResIDByName(mApplicationContext,"rc_downloaded"));
		}
	}
	
	/**
	 * Sets the button from the install status and binds its click: 0/1 install the downloaded apk,
	 * 2/3 queue a download (fromList picks the "download_from_list" or "download_from_detail" stat);
	 * any other status clears the click.
	 */
	public static void bindButton(final Activity ac, final ResultListener cb, Button downloadBtn,
			final AppInfo appInfo, final boolean fromList) {
		if (downloadBtn == null || appInfo == null) {
			return ;
		}
		// The button is styled before the listener is chosen, so its look and its click action
		// come from the same status.
		setDownloadBtnStatus(ac, downloadBtn, appInfo);
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The download record is looked up by app id when the click happens, so the
					// path used is the current one. With no record, the click does nothing and no
					// stat is reported.
					DownloadInfo dInfo = RecommendManager.getInstance().getDownloadInfo(appInfo.appId);
					if (dInfo != null) {
						installApk(ac, cb, dInfo.strLocalPath);
						StatsReporter.reportInstallDirect(appInfo.appId);
					}
				}
			});
		} else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addDownload(ac, appInfo, cb);
					StatReporter.recordStat(fromList ? "download_from_list" : "download_from_detail");
				}
			});
		} else {
			// Removes any listener from an earlier binding of this button, so a status with no
			// action leaves no stale click behind.
			downloadBtn.setOnClickListener(null);
		}
	}
	
	/** Queues the app's download and toasts what the download manager answered. */
	public static void addDownload(Context context, AppInfo appInfo, ResultListener cb) {
		// The toast depends on the code returned: -2 says the app is already waiting in the queue,
		// 1 says it will download automatically once WiFi is connected, and 0 says it was added to
		// the queue. Any other value shows nothing.
		int ret = DownloadManager.getInstance().addTask(appInfo, cb);
		if (ret == -2) {
			DialogHelper.showToast(context, appInfo.name + "已经在下载队列中等待");
		} else if (ret == 1) {
			DialogHelper.showToast(context, appInfo.name + "在WiFi联网后将自动下载");
		} else if (ret == 0) {
			DialogHelper.showToast(context, appInfo.name + "已经加入队列等待下载");
		}
	}
	
	/**
	 * Calls the four-argument form with message boxes on, so a missing or corrupt file brings up
	 * the re-download prompt.
	 */
	public static void installApk(final Activity ac, ResultListener cb, final String strApkPath) {
		installApk(ac, cb, strApkPath, true);
	}
	
	/**
	 * Cancels the notification keyed by the download's cookie, then starts the same download again
	 * through DownloadLauncher. Does nothing when dInfo is null.
	 */
	private static void reDownloadApk(DownloadInfo dInfo, 
			final Activity ac, ResultListener cb) {
		if (dInfo == null) {
			return ;
		}
		
		NotificationManager updateNotificationManager = (NotificationManager)
        	ac.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        updateNotificationManager.cancel(dInfo.nCookie);
		DownloadLauncher.startDownload(dInfo, cb, false, false);
	}
	
	/**
	 * Checks run in this order: a null path returns at once, then a missing file, then an invalid
	 * zip; only a file that passes both goes to PackageUtil. With bShowMessageBox false, both
	 * failure cases return without any prompt.
	 */
	public static void installApk(final Activity ac, final ResultListener cb, final String strApkPath, 
			boolean bShowMessageBox) {
		if (strApkPath == null) {
			return ;
		}
		if (FileUtil.fileExists(strApkPath) == false) {
			if (bShowMessageBox == false) {
				return ;
			}
			DialogInterface.OnClickListener DialogConfirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On confirm, the download record is found by file path, not by app id. If no
					// record has this path, nothing is downloaded again.
					DownloadInfo dInfo = RecommendManager.getInstance().downloadList.getDownloadInfoByPath(strApkPath);
					if (dInfo == null) {
						return ;
					}
					reDownloadApk(dInfo, ac, cb);
				}
			};
			// Cancel takes no action beyond the dialog's own handling.
			DialogInterface.OnClickListener DialogCancleListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			DialogHelper box = new DialogHelper(ac);
			box.showDialog("提示", "文件已经不存在，是否要重新下载?",
					DialogConfirmListener, 
					DialogCancleListener, null);
			return ;
		}
		
		// Reached only when the file exists. A file that fails the zip check gets the same
		// re-download offer, with a message saying the file is damaged.
		if (PackageUtil.isValidZip(strApkPath) == false) {
			if (bShowMessageBox == false) {
				return ;
			}
			DialogInterface.OnClickListener DialogConfirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadInfo dInfo = RecommendManager.getInstance().downloadList.getDownloadInfoByPath(strApkPath);
					if (dInfo == null) {
						return ;
					}
					reDownloadApk(dInfo, ac,cb);
				}
			};
			DialogInterface.OnClickListener DialogCancleListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			DialogHelper box = new DialogHelper(ac);
			box.showDialog("提示", "文件已经被损坏，是否要重新下载?",
					DialogConfirmListener, 
					DialogCancleListener, null);
			return ;
		}
		else {
			PackageUtil.installApk(ac, strApkPath);
		}
	}
	
	/**
	 * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
	 * nearest pixel. For example, 3dp at density 1.5 gives 4.5 + 0.5 = 5. Returns 0 when the
	 * manager has no context.
	 */
	public static int dp2px(float dipValue) {
		Context ctx = RecommendManager.getInstance().getContext();
		if (ctx != null) {
			final float scale = ctx.getResources().getDisplayMetrics().density;
			return (int) (dipValue * scale + 0.5f);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * The inverse rounding: 5px at density 1.5 gives 3.33 + 0.5 = 3.83, which truncates to 3.
	 * Returns 0 without a context.
	 */
	public static int px2dp(float pxValue) {
		Context ctx = RecommendManager.getInstance().getContext();
		if (ctx != null) {
			final float scale = ctx.getResources().getDisplayMetrics().density;
			return (int) (pxValue / scale + 0.5f);
		}
		else {
			return 0;
		}
	}

	/**
	 * Whitespace-only strings count as empty, because the value is trimmed before the comparison.
	 */
	public static boolean isEmpty(String s) {
		if (s == null || s.trim().equalsIgnoreCase("")){
			return true;
		} else {			
			return false;
		}
	}
	
	/**
	 * Returns the body decoded as UTF-8, an empty string for an empty body, or null if opening or
	 * reading fails.
	 */
	public static String readFromUrl(String strUrl) {
		URL url;
		InputStream is = null;
		if (is == null) {
			try {
				// Any exception while opening is caught, including a ClassCastException when the
				// content is not an InputStream, and gives null.
				url = new URL(strUrl);
				is = (InputStream) url.getContent();
			} catch (Exception e) {
				return null;
			}
		}
		String strResponse = "";
		BufferedReader breader = null;
		try {
			breader = new BufferedReader(new InputStreamReader(is, "utf8"));
			String strLine = breader.readLine();
			while (strLine != null) {
				// Line separators are dropped: a body of "a\nb" comes back as "ab".
				strResponse += strLine;
				strLine = breader.readLine();
			}
		} catch (Exception e) {
			strResponse = null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return strResponse;
	}
	
	/**
	 * Reads from the "file" subdirectory under the storage root and creates that directory if it
	 * is missing. Returns null when the directory can't be made, the file doesn't exist or reading
	 * fails. Lines are joined without separators.
	 */
	public static String readFile(String fileName) {
	    File path = new File(StoragePaths.getRootDir(), "file");
	    if (!path.exists() && !path.mkdirs()) {
	    	return null;
	    }
	    File file = new File(path, fileName);
	    if (!file.exists()) {
	    	return null;
	    }
	    BufferedReader br = null;
	    try {
	        br = new BufferedReader(new FileReader(file));
	        StringBuffer sb = new StringBuffer();
	        String s;
	        while ((s = br.readLine()) != null) {
	            sb.append(s);
	        }
	        return sb.toString();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (br != null) {
	        	try {
	        		br.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
	    }
	    return null;
	}
	
	// 写文件
	public static boolean writeFile(String contents, String fileName) {
	    BufferedWriter bw = null;
	    File path = new File(StoragePaths.getRootDir(), "file");
	    if (!path.exists() && !path.mkdirs()) {
	    	return false;
	    }
	    try {
	    	bw = new BufferedWriter(new FileWriter(new File(path, fileName)));
	    	bw.write(contents);
	    	bw.flush();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	return false;
	    } finally {  
	    	if (bw != null) {
	    		try {
	    			bw.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    return true;
	}

	/**
	 * Saves the download under the same hash-based ".png" name that getImageCachedPath computes,
	 * so a later getImageCachedBitmap for this URL finds the file. Returns null without a manager
	 * context.
	 */
	public static Bitmap fetchImage(String strImageUrl) {
    	final Context ctx = RecommendManager.getInstance().getContext();
		if (ctx == null) {
			return null;
		}
		return ImageLoader.downloadBitmap(strImageUrl, StoragePaths.getImageDir(), HashUtil.hash(strImageUrl) + ".png");
	}
	
	/**
	 * Any failure is rethrown as an Exception with the message "gzip failed", keeping the original
	 * as its cause.
	 */
	public static byte[] gzip(byte[] content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream zipOut = new GZIPOutputStream(out);
			zipOut.write(content);
			// finish() writes the remaining compressed data and the gzip trailer; reading the
			// array before it would give an incomplete stream.
			zipOut.finish();
			zipOut.close();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("gzip failed", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("gzip failed", e);
		}
	}
	
	/**
	 * Only computes the path; the file may not exist. Returns null when the manager has no
	 * context.
	 */
	public static String getImageCachedPath(String strUrl) {
    	final Context ctx = RecommendManager.getInstance().getContext();
		if (ctx == null) {
			return null;
		}
		return new File(StoragePaths.getImageDir(), HashUtil.hash(strUrl) + ".png").getAbsolutePath();
	}
	
	/**
	 * Returns null when the file is missing; otherwise returns whatever BitmapFactory decodes.
	 */
	public static Bitmap getBitmapFromPath(String strImagePath) {
		File imageFile = new File(strImagePath);
		if (imageFile.exists() == false) {
			return null;
		}
    	InputStream is = null;
    	try {
			is = new FileInputStream(imageFile);
		} catch (FileNotFoundException e) {
			Log.d("Rmd1.0.5", e.getMessage());
		}
    	BufferedInputStream bIs = new BufferedInputStream(is);
    	bIs.mark(0);
    	Bitmap bitmap = BitmapFactory.decodeStream(is);
    	try {
    		if (is != null) is.close();
    	} catch (IOException e) {
    	}
    	return bitmap;
	}
    
	/**
	 * Combines the path computation with decoding, so it is null when there is no context or no
	 * cached file.
	 */
	public static Bitmap getImageCachedBitmap(String strUrl) {
		String strCachedPath = getImageCachedPath(strUrl);
		if (strCachedPath == null) {
			return null;
		}
		return getBitmapFromPath(strCachedPath);
	}
	
	
	/**
	 * Compares the year and Time's ISO 8601 week number, both in the default time zone. Two days
	 * in the same ISO week on either side of New Year have different years, so they give false.
	 */
	public static boolean isSameWeek(long date1,long date2) {
    	Time time = new Time();
    	time.set(date1);
    	int year1 = time.year;
    	int weekNumber1 = time.getWeekNumber();
    	time.set(date2);
    	if (time.year == year1 && time.getWeekNumber() == weekNumber1) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Resolves resources by name in the context's own package rather than through R constants.
	 * getIdentifier returns 0 when no resource matches.
	 */
	public static int getLayoutResIDByName(Context context, String name) {
    	return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
    
    public static int getIdResIDByName(Context context, String name) {
    	return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
    
    public static int getStringResIDByName(Context context, String name) {
    	return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
    
    public static int getDrawableResIDByName(Context context, String name) {
    	return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
    
    public static int getRawResIDByName(Context context, String name) {
    	return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
