/*
 * Counts analytics events locally. Each accepted call adds a count to an integer stored in the
 * "recommend_stat_prefs" SharedPreferences. The key combines the current hour, the event tag and
 * an optional label. Every onEvent overload funnels into the four-argument version, with a default
 * count of 1 and no label. Calls with a missing context, an empty tag or a non-positive count are
 * logged and dropped.
 */
package com.quararex.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quararex.recommend.data.RecommendManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StatAgent {
    /**
     * Serializes the read-then-write of a counter below so that concurrent calls in this process
     * do not lose increments.
     */
    static final Object SYNC_OBJ = new Object();
    /**
     * Tag values become part of stored preference keys, so changing one starts a new key and
     * leaves counts under the old value separate.
     */
    public static final String EVENT_JS_VERSION = "jsversion";
    public static final String EVENT_CRASH = "crash";
    public static final String EVENT_INTO_LISTACTIVITY_TAG = "into_listActivity";//进入ListActivity
    public static final String EVENT_INTO_OPENLISTSUCCESS_TAG = "open_listSuccess";//打开列表成功
    public static final String EVENT_INTO_OPENLISTFAILED_TAG = "open_listFailed";//打开列表失败
    public static final String EVENT_INTO_DETAILACTIVITY_TAG = "into_detailActivity";//进入DetailActivity
    public static final String EVENT_INTO_WHICH_DETAIL_TAG = "into_whichDetail";//点击进入哪个详情页
    public static final String EVENT_CLICK_DOWNLOAD_TAG = "click_download";// 点击下载图标
    public static final String EVENT_SLIENCE_DOWNLOAD_TAG = "silence_download";// 静默下载
    public static final String EVENT_DOWNLOAD_FAIL_TAG = "download_fail";// 下载失败
    public static final String EVENT_DOWNLOAD_SUCCESS_TAG = "download_success";// 下载成功
    public static final String EVENT_CLICK_UPDATE_TAG = "click_update";// 点击更新图标
    public static final String EVENT_SLIENCE_UPDATE_TAG = "silence_update";// 静默更新
    public static final String EVENT_UPDATE_FAIL_TAG = "update_fail";// 更新失败
    public static final String EVENT_UPDATE_SUCCESS_TAG = "update_success";// 更新成功
    public static final String EVENT_DOWNLOAD_NO_NETWORK_TAG = "download_no_network";// 下载时没有网络
    public static final String EVENT_UPDATE_NO_NETWORK_TAG = "update_no_network"; // 更新时没有网络
    public static final String EVENT_INSTALL_TAG = "install_success";// 安装成功
    public static final String EVENT_UNINSTALL_TAG = "uninstall_success";// 卸载成功
    public static final String EVENT_LIST_LOADING_TAG = "list_loadtime";//列表加载时间
    public static final String EVENT_DETAIL_LOADING_TAG = "detail_loadtime";//详情加载时间
    
    /**
     * Failure tags that carry a reason, one set for downloads and one for updates.
     */
    public static final String EVENT_DOWNLOAD_FAIL_NO_WORK_TAG="download_failed_no_network";   //下载失败：没有网络
    public static final String EVENT_DOWNLOAD_FAIL_NO_SPACE_TAG="download_failed_no_space";   //下载失败：空间不足
    public static final String EVENT_DOWNLOAD_FAIL_CANEL_TAG="download_failed_cancel";   //下载失败：下载被取消
    public static final String EVENT_DOWNLOAD_FAIL_FILENOTEXIST_TAG="download_no_file";   //下载失败：文件不存在
    public static final String EVENT_DOWNLOAD_FAIL_SERVER_ERROR_TAG="download_server_error";   //下载失败：服务器错误
	
    public static final String EVENT_UPDATE_FAIL_NO_WORK_TAG="update_failed_no_network";   //更新失败：没有网络
    public static final String EVENT_UPDATE_FAIL_NO_SPACE_TAG="update_failed_no_space";   //更新失败：空间不足
    public static final String EVENT_UPDATE_FAIL_CANEL_TAG="update_failed_cancel";   //更新失败：更新被取消
    public static final String EVENT_UPDATE_FAIL_FILENOTEXIST_TAG="update_no_file";   //更新失败：文件不存在
    public static final String EVENT_UPDATE_FAIL_SERVER_ERROR_TAG="update_server_error";   //更新失败：服务器错误
    
    public static final String EVENT_DOWNLOAD_INSTALL_DIRECT_TAG="download_install_direct";   //下载完成后直接安装
    public static final String EVENT_UPDATE_INSTALL_DIRECT_TAG="update_install_direct";   //更新完成后直接安装
    
    public static final String EVENT_DOWNLOAD_CONTINUE_TAG="download_continue";   //继续下载
    public static final String EVENT_UPDATE_CONTINUE_TAG="update_continue";   //继续更新
    public static final String EVENT_SILENCE_DOWNLOAD_CONTINUE_TAG="sliencedownload_continue";   //继续静默下载
    public static final String EVENT_SILENCE_UPDATE_CONTINUE_TAG="silenceupdate_continue";   //继续静默更新
    
    public static final String EVENT_DOWNLOAD_FROM_LIST="download_from_list";//从列表点下载
    public static final String EVENT_DOWNLOAD_FROM_DETAIL="download_from_detail";//从明细点下载
    
    
    /**
     * Adds 1 with no label.
     */
    public static void onEvent(String tag) {
        onEvent(tag, 1);
    }

    /**
     * A null label keeps the label part out of the key.
     */
    public static void onEvent(String tag, int acc) {
        onEvent(tag, null, acc);
    }

    public static void onEvent(String tag, String label) {
        onEvent(tag, label, 1);
    }

    public static void onEvent(String tag, String label, int nAcc) {
    	
		// Without a context there is no preference store to write to, so the event is logged and
		// dropped.
		final Context context = RecommendManager.getInstance()
				.getContext();
		if (context == null) {
			Log.e("Rmd1.0.5", "upexpected null context");
			return;

		}

		if (tag == null || tag.length() == 0) {
			Log.e("Rmd1.0.5", "tag is null or empty");
			return;

		}
		// Zero and negative counts are rejected, so stored values only grow.
		if (nAcc <= 0) {
			Log.e("Rmd1.0.5", "Illegal value of acc");
			return;
		}

		// Uses the default time zone. An event at hour 14 with tag "click_download" and label "42"
		// gets a key made of the date in yyyy-MM-dd form followed by "-14|click_download-42". Each
		// new hour therefore starts fresh keys.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		String extra = sdf.format(new Date());
        StringBuilder sb = new StringBuilder(extra);
        sb.append('|');
        sb.append(tag);
        // An empty label is treated like null.
        if (label != null && label.length() > 0)
        {
            sb.append('-');
            sb.append(label);
        }

        String strKey = sb.toString();
        synchronized (SYNC_OBJ) {
            SharedPreferences sp = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
            // A missing key reads as 0. A stored 3 plus nAcc 2 writes 5, and a sum past
            // Integer.MAX_VALUE wraps negative by int arithmetic.
            int nCurrentAcc = sp.getInt(strKey, 0);
            // commit writes synchronously while the lock is held; its boolean result is not
            // checked.
            sp.edit().putInt(strKey, nCurrentAcc + nAcc).commit();
        }
    }

}
