/*
 * Static entry points a host app calls into the recommendation SDK. init stores the ids, starts
 * the refresh loop and the manager, and queues a UI bucket request when the cached view choice is
 * missing or more than a day old. It sets bInit, which both open methods require. Those open
 * methods read the current and last view prefs, wipe cached app, download and key-value data when
 * the two differ, then launch either the list activity or the HTML5 activity. Other members count
 * pending updates, release resources on exit and check the manifest.
 */
package com.quararex.recommend.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.refresh.RefreshLoop;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.util.PackageUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.stats.StatReporter;
import com.quararex.recommend.task2.UiBucketTask;
import com.quararex.recommend.ui.AppHtmlActivity;
import com.quararex.recommend.ui.AppListActivity;

public class RecommendAPI {
    /**
     * Set only by a successful init; both open methods refuse to run and show a toast while it is
     * false.
     */
    public static boolean bInit = false;
    /**
     * Overwritten by each open call; afterwards it holds the view just launched, true for HTML5.
     */
    public static boolean bCurrentHTML5 = false;
    /**
     * Last view choice, read from the s_last_select pref by each open call.
     */
    public static boolean bLastIsHTML5 = false;
    /**
     * Result of isNeedUpdate at the successful init; true means a UI bucket request was queued.
     */
    public static boolean bNeedUpdate = false;

    /**
     * Counts shown apps that need attention. An app counts once if its install state is unupdated,
     * downloaded or update-downloaded; otherwise it counts once if it is marked new. Uses the
     * manager's database, or opens its own when the manager has none, and returns 0 if that open
     * throws SQLiteException or no shown list exists. Example: three shown apps, one downloaded,
     * one with another state but isNew, one with neither, gives 2.
     */
    public static int getUpdateCount(Context context) {
        AppDatabase db = RecommendManager.getInstance().getDatabase();
        try {
            if (db == null) {
                db = new AppDatabase(context);
            }
        } catch (SQLiteException ex) {
            return 0;
        }

        int updateCount = 0;
        AppInfoList shownAppInfos = db.getShownAppInfos();
        if (shownAppInfos == null) {
            // The early return must follow the same ownership rule as the end of the method, so a
            // locally opened database is not left open.
            if (db != RecommendManager.getInstance().getDatabase())
                db.close();
            return 0;
        }
        for (int i = 0; i < shownAppInfos.getSize(); ++i) {
            AppInfo appInfo = shownAppInfos.getAt(i);
            // Entries that are null or have no package name are skipped and never counted.
            if ((appInfo != null) && (appInfo.pkgName != null)) {
                int installState = com.quararex.recommend.RecommendManager.getInstallState(
                        context, appInfo.pkgName, appInfo.pkgVersionCode);
                if ((installState == AppInfo.INSTALL_STATUS_UNUPDATE) || (installState == AppInfo.INSTALL_STATUS_DOWNLOADED)
                        || (installState == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED)) {
                    ++updateCount;
                    // continue keeps an app that is both pending and new from being counted twice.
                    continue;
                }
                if (appInfo.isNew)
                    ++updateCount;
            }
        }
        // Only a database opened here is closed; the manager's stays open for the SDK.
        if (db != RecommendManager.getInstance().getDatabase())
            db.close();
        return updateCount;
    }

    /**
     * The from_pos values documented on setFromPos.
     */
    public static final int MAIN_TOP = 0;
    public static final int MAIN_BUTTOM = 1;
    public static final int SETTING = 2;

    /**
     * After one success, later calls return true without rechecking arguments. Both ids must be
     * non-blank after trimming. A blank id shows a toast, returns false and leaves bInit false, so
     * the call can be retried. appId is already stored when only appKey is rejected.
     */
    public static boolean init(Context context, String appId, String appKey) {
        if (bInit) {
            return true;
        }

        if ((appId == null) || appId.trim().equalsIgnoreCase("")) {
            DialogHelper.showToast(context, "AppId must be seted");
            return false;
        }
        RecommendManager.getInstance().appId = appId;

        if ((appKey == null) || appKey.trim().equalsIgnoreCase("")) {
            DialogHelper.showToast(context, "ChannelId must be seted");
            return false;
        }
        RecommendManager.getInstance().appKey = appKey;

        // Background work starts only after both ids are stored; a rejected call returns before
        // starting anything.
        RefreshLoop.getInstance().start();
        com.quararex.recommend.RecommendManager.getInstance().start(context);

        // Decided from the cached view prefs: an empty current or last choice, or a choice saved
        // more than a day ago, queues a fresh UI bucket request.
        bNeedUpdate = isNeedUpdate(context);
        if (bNeedUpdate) {
            Log.d("Rmd1.0.6h", "begin to get ui bucket");
            UiBucketTask task = new UiBucketTask(context, null);
            RequestQueue.submit(task, task.buildParams(), false);
        }

        // Set last, so an exception in any step above leaves bInit false and init can be called
        // again.
        bInit = true;
        return true;

    }

    /**
     * null is stored as an empty string, so this call never leaves sdid null.
     */
    public static void setSdid(String sdid) {
        if (sdid == null) {
            sdid = "";
        }
        RecommendManager.getInstance().sdid = sdid;
    }

    /**
     * @param phone
     *            用户预留手机号码
     */
    public static void setPhoneNum(String phone) {
        // null is stored as an empty string, so this call never leaves phoneNum null.
        if (phone == null) {
            phone = "";
        }
        RecommendManager.getInstance().phoneNum = phone;
    }

    /**
     * @param from_pos
     *            0主界面上排 1： 主界面下排 2：设置界面
     */
    public static void setFromPos(Context context, int from_pos) {
        // Stored under key from_pos in the recommend_stat_prefs preferences; the value is not
        // range-checked, so any int is kept.
        PrefUtil.put(context, "recommend_stat_prefs", "from_pos", from_pos);
    }

    /**
     * 该接口用于处理app即将被结束前需要做的一些操作
     */
    public static void close() {

        // Runs before the null checks, so the database is closed even when there are no downloads
        // or no context.
        RecommendManager.getInstance().closeDatabase();

        DownloadInfoList downloads = RecommendManager.getInstance().downloadList;
        if (downloads == null) {
            return;
        }
        Context ctx = RecommendManager.getInstance().getContext();
        if (ctx == null) {
            return;
        }

        NotificationManager mNotifyMgr = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr == null) {
            return;
        }
        // Cancels each download's notification by its nCookie id; null entries are skipped.
        for (int i = 0; i < downloads.getSize(); ++i) {
            DownloadInfo task = downloads.getAt(i);
            if (task != null) {
                mNotifyMgr.cancel(task.nCookie);
            }
        }

    }

    /**
     * crash的时候调用这个接口
     */
    public static void onCrash() {
        StatReporter.recordStat("crash");
    }

    /**
     * Only the exact string "1" means HTML5; empty, "0" or any other value reads as false.
     */
    private static boolean isCurrentHtml5(Context context) {
        String curHtml = PrefsUtil.readHtml5Pref(context, "s_cur_select");
        if (TextUtils.isEmpty(curHtml)) {
            return false;
        }
        if (curHtml.equals("1")) {
            return true;
        }
        if (curHtml.equals("0")) {
            return false;
        }
        return false;
    }

    /**
     * Unlike isCurrentHtml5, this trims and ignores case, so " 1 " also means HTML5; anything else
     * is false.
     */
    private static boolean isLastHtml5(Context context) {
        String result = PrefsUtil.readHtml5Pref(context, "s_last_select");
        if (StringUtil.isEmpty(result)) {
            return false;
        }
        if (result.trim().equalsIgnoreCase("1")) {
            return true;
        }
        if (result.trim().equalsIgnoreCase("0")) {
            return false;
        }
        return false;
    }

    /**
     * True when either cached choice is empty, or when the l_time_select_view timestamp is more
     * than a day old. Example: a timestamp 25 hours ago gives a gap of 90,000,000 ms, above
     * 86,400,000, so true; 23 hours gives 82,800,000, so false. A timestamp in the future gives a
     * negative gap and so false.
     */
    private static boolean isNeedUpdate(Context context) {
        String result = PrefsUtil.readHtml5Pref(context, "s_cur_select");
        if (StringUtil.isEmpty(result)) {
            return true;
        }
        String result2 = PrefsUtil.readHtml5Pref(context, "s_last_select");
        if (StringUtil.isEmpty(result2)) {
            return true;
        }
        long lastTime = PrefsUtil.readTimestamp(context, "l_time_select_view");
        long gap = System.currentTimeMillis() - lastTime;
        if (gap > 24 * 3600 * 1000) {
            Log.d("Rmd1.0.6h", "html5 view cache time outdate:" + String.valueOf(gap));
            return true;
        } else {
            Log.d("Rmd1.0.6h", "html5 view cache time not outdate:" + String.valueOf(gap));
            return false;
        }
    }

    /**
     * Same flow as openRecommendActivity, but starts the activity from a plain Context instead of
     * an Activity.
     */
    public static boolean openRecommendActivityFromService(Context context) {
        if (!bInit) {
            DialogHelper.showToast(context, "init failed");
            return false;
        }

        bCurrentHTML5 = isCurrentHtml5(context);
        bLastIsHTML5 = isLastHtml5(context);
        // When the two prefs differ, cached app infos, downloads and key values are wiped and the
        // app-list time is reset to 0 before the new view opens; with no database only the time is
        // reset.
        if (bCurrentHTML5 != bLastIsHTML5) {
            AppDatabase db = RecommendManager.getInstance().getDatabase();
            if (db != null) {
                db.deleteAllAppInfos();
                db.deleteAllDownloads();
                db.deleteAllKeyValues();
            }
            PrefsUtil.setAppListTime(context, 0);
        }
        // The last choice wins: s_cur_select is rewritten from s_last_select, so the two prefs
        // agree until s_last_select changes again. Example: current "0" and last "1" wipe the
        // cache, save "1" and open the HTML5 activity.
        bCurrentHTML5 = bLastIsHTML5;
        PrefsUtil.saveHtml5Pref(context, "s_cur_select", bCurrentHTML5 ? "1"
                : "0");
        // isHtml5 mirrors the choice and is true only for the HTML5 view.
        RecommendManager.getInstance().isHtml5 = bCurrentHTML5;
        if (!bCurrentHTML5) {
            Log.d("Rmd1.0.6h", "Current view is non html5");
            Intent intent = new Intent();
            intent.setClass(context, AppListActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context such as a service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Log.d("Rmd1.0.6h", "Current view is html5");
            Intent intent = new Intent();
            intent.setClass(context, AppHtmlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Activity variant of openRecommendActivityFromService: prefs are read and written through the
     * application context, and the new screen starts in the caller's task without extra flags.
     */
    public static boolean openRecommendActivity(Activity activity) {

        if (!bInit) {
            DialogHelper.showToast(activity, "init failed");
            return false;
        }

        bCurrentHTML5 = isCurrentHtml5(activity.getApplicationContext());
        bLastIsHTML5 = isLastHtml5(activity.getApplicationContext());
        if (bCurrentHTML5 != bLastIsHTML5) {
            AppDatabase db = RecommendManager.getInstance().getDatabase();
            if (db != null) {
                db.deleteAllAppInfos();
                db.deleteAllDownloads();
                db.deleteAllKeyValues();
            }
            PrefsUtil.setAppListTime(activity.getApplicationContext(), 0);
        }
        bCurrentHTML5 = bLastIsHTML5;
        PrefsUtil.saveHtml5Pref(activity.getApplicationContext(),
                "s_cur_select", bCurrentHTML5 ? "1" : "0");
        RecommendManager.getInstance().isHtml5 = bCurrentHTML5;
        if (!bCurrentHTML5) {
            Log.d("Rmd1.0.6h", "Current view is non html5");
            activity.startActivity(new Intent(activity, AppListActivity.class));
        } else {
            Log.d("Rmd1.0.6h", "Current view is html5");
            activity.startActivity(new Intent(activity, AppHtmlActivity.class));
        }

        return true;

	}

    /**
     * Delegates to RecommendService.startRecommend and drops its boolean result, so callers cannot
     * tell whether the ids were rejected; unlike init, it never sets bInit.
     */
    public static void startService(Context context, String appId, String appKey) {
        RecommendService.startRecommend(context, appId, appKey);
    }

    /**
     * The context argument is not used; stopping only removes the scheduled tasks and stops
     * location.
     */
    public static void stopService(Context context) {
        RecommendService.stopRecommend();
    }

    /**
     * Checks, in order, three required activities and then five permissions; the first missing one
     * shows a toast naming it and returns false. A null activity returns false without a toast.
     */
    public static boolean check(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (!PackageUtil.hasActivity(activity, "com.quararex.recommend.ui.AppListActivity")) {
            DialogHelper.showToast(activity, "com.quararex.recommend.ui.AppListActivity not exist, please add first");
            return false;
        }

        if (!PackageUtil.hasActivity(activity, "com.quararex.recommend.ui.AppDetailActivity")) {
            DialogHelper.showToast(activity, "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
            return false;
        }

        if (!PackageUtil.hasActivity(activity, "com.quararex.recommend.ui.DownloadActivity")) {
            DialogHelper.showToast(activity, "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
            return false;
        }

        if (!PackageUtil.hasPermission(activity, "android.permission.INTERNET")) {
            DialogHelper.showToast(activity, "android.permission.INTERNET permission not allow, please add first");
            return false;
        }

        if (!PackageUtil.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            DialogHelper.showToast(activity, "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
            return false;
        }

        if (!PackageUtil.hasPermission(activity, "android.permission.READ_PHONE_STATE")) {
            DialogHelper.showToast(activity, "android.permission.READ_PHONE_STATE permission not allow, please add first");
            return false;
        }

        if (!PackageUtil.hasPermission(activity, "android.permission.ACCESS_WIFI_STATE")) {
            DialogHelper.showToast(activity, "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
            return false;
        }

        if (!PackageUtil.hasPermission(activity, "android.permission.ACCESS_NETWORK_STATE")) {
            DialogHelper.showToast(activity,
                    "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
            return false;
        }

        return true;
    }
}
