/*
 * Schedules the SDK's background checks on one shared Handler. startRecommend validates and stores
 * the ids, starts the refresh loop, resumes the manager and clears earlier tasks. It then posts
 * four PeriodicTasks of types 0 to 3, which ServiceHandler maps to the action-log, app-info,
 * notify and app-list checks, and starts location. stopRecommend removes the tasks and stops
 * location.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quararex.location.LocationManager;
import com.quararex.recommend.refresh.RefreshLoop;
import com.quararex.recommend.data.RecommendManager;

public class RecommendService {
    /**
     * 86,400,000 ms, one day.
     */
    private static final long appListPeriod = 24 * 60 * 60 * 1000;
    /**
     * The action-log and app-info periods equal the app-list one. Three jobs therefore run once a
     * day and the notify job runs every six hours (21,600,000 ms).
     */
    private static final long actionLogPeriod = 24 * 60 * 60 * 1000;
    private static final long appInfoPeriod = 24 * 60 * 60 * 1000;
    private static final long notifyPeriod = 6 * 60 * 60 * 1000;

    /**
     * Kept static so stopChecks can remove the instances posted by the last start.
     */
    public static PeriodicTask appListTask = null;
    public static PeriodicTask actionLogTask = null;
    public static PeriodicTask appInfoTask = null;
    public static PeriodicTask notifyTask = null;

    /**
     * Handler() with no arguments binds to the looper of the thread that loads this class; every
     * PeriodicTask sends and reposts through this field.
     */
    static Handler handler = new ServiceHandler();

    public static boolean startRecommend(Context context, String appId, String appKey) {
        Log.d("Rmd1.0.6h", "recommend-----startService-----");
        // Blank ids only log and return false, with no toast, unlike RecommendAPI.init; appId is
        // still stored when only appKey is blank.
        if ((appId == null) || appId.trim().equalsIgnoreCase("")) {
            Log.d("Rmd1.0.6h", "AppId must be seted");
            return false;
        }
        RecommendManager.getInstance().appId = appId;

        if ((appKey == null) || appKey.trim().equalsIgnoreCase("")) {
            Log.d("Rmd1.0.6h", "ChannelId must be seted");
            return false;
        }
        RecommendManager.getInstance().appKey = appKey;

        RefreshLoop.getInstance().start();
        com.quararex.recommend.RecommendManager.getInstance().resume(context);
        // Removing the old tasks first keeps a repeated start from leaving two copies of each job
        // running.
        stopChecks();
        actionLogTask = new PeriodicTask(context, 0, actionLogPeriod);
        appInfoTask = new PeriodicTask(context, 1, appInfoPeriod);
        notifyTask = new PeriodicTask(context, 2, notifyPeriod);
        appListTask = new PeriodicTask(context, 3, appListPeriod);
        // Each job first runs one full period after start, not immediately; every run then reposts
        // itself.
        handler.postDelayed(actionLogTask, actionLogPeriod);
        handler.postDelayed(appInfoTask, appInfoPeriod);
        handler.postDelayed(notifyTask, notifyPeriod);
        handler.postDelayed(appListTask, appListPeriod);
        LocationManager.startLocation(context, "SNRecommend",
                "YOUR_LOCATION_APP_ID", "YOUR_LOCATION_APP_KEY",
                "0");
        return true;
    }

    public static void stopRecommend() {
        Log.d("Rmd1.0.6h", "recommend-----stopService-----");
        stopChecks();
        LocationManager.stopLocation();
    }

    /** Removes the four tasks that the last start posted. */
    private static void stopChecks() {
        handler.removeCallbacks(appListTask);
        handler.removeCallbacks(actionLogTask);
        handler.removeCallbacks(appInfoTask);
        handler.removeCallbacks(notifyTask);
    }
}
