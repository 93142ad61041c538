/*
 * Turns download and install outcomes for an app, looked up by key in the manager's app list, into
 * stat events through StatReporter, choosing the event from the app's installStatus. Success and
 * failure also write an hourly per-app flag into the "recommend_stat_prefs" preferences, and the
 * two methods share the same keys. reportFail passes the error code to reportFailReason, which
 * records a second event that names the cause. The methods keep no state of their own and need no
 * call order, because each reads the manager's state at call time.
 */
package com.quararex.recommend.helper;

import android.content.Context;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.stats.StatReporter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Maps AppInfo.installStatus to stat events. Statuses 1 and 3 count as downloads and 0 and 2 as updates.
 * Unknown keys are ignored silently.
 */
public final class StatsReporter {

    public static void reportInstallDirect(String appKey) {
        if (appKey == null) {
            return;
        }
        AppInfo app = RecommendManager.getInstance().appInfoList.getAppInfo(appKey);
        if (app == null) {
            return;
        }
        // Direct installs report only statuses 1 and 0, unlike the other methods, which use 3 and
        // 2.
        if (app.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED) {
            // The event is recorded with the app key and also sent by name through sendStatus; no
            // other method in this class calls sendStatus.
            StatReporter.recordStat("download_install_direct", appKey);
            StatReporter.sendStatus("download_install_direct");
        } else if (app.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED) {
            StatReporter.recordStat("update_install_direct", appKey);
            StatReporter.sendStatus("update_install_direct");
        }
    }

    public static void reportClick(String appKey, long fileSize) {
        if (appKey == null) {
            return;
        }
        AppInfo app = RecommendManager.getInstance().appInfoList.getAppInfo(appKey);
        if (app == null) {
            return;
        }

        // Clicks are recorded only for statuses 3 and 2. A positive fileSize also records the
        // matching *_continue event.
        if (app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL
                || app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
            // Only this inner check decides between download and update, because the outer
            // condition already limits installStatus to these two values.
            if (app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
                StatReporter.recordStat("click_download", appKey);
            } else if (app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
                StatReporter.recordStat("click_update", appKey);
            }
            if (fileSize > 0) {
                if (app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
                    // Unlike the click events, the continue events are recorded without the app
                    // key.
                    StatReporter.recordStat("download_continue");
                } else if (app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
                    StatReporter.recordStat("update_continue");
                }
            }
        }
    }

    public static void reportSuccess(String appKey) {
        if (appKey == null) {
            return;
        }
        AppInfo app = RecommendManager.getInstance().appInfoList.getAppInfo(appKey);
        if (app == null) {
            return;
        }
        // The context is needed only for the preferences write, but a null context also stops the
        // stat event from being recorded.
        Context ctx = RecommendManager.getInstance().appContext;
        if (ctx == null) {
            return;
        }

        // Keys are bucketed by hour in the default time zone, e.g.
        // "yyyy-MM-dd-HH|download_app_success-<appId>".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        // Appending the char '|' to a String adds it as text, so the prefix is the formatted hour
        // followed by a pipe.
        String date = sdf.format(new Date()) + '|';
        if (app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
            StatReporter.recordStat("download_success", appKey);
            // The preference key uses app.appId, while the stat event uses appKey, so the two
            // records may carry different identifiers for the same app.
            PrefUtil.put(ctx, "recommend_stat_prefs", date
                    + "download_app_success-" + app.appId, 1);
        } else if (app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
            StatReporter.recordStat("update_success", appKey);
            PrefUtil.put(ctx, "recommend_stat_prefs", date
                    + "update_app_success-" + app.appId, 1);
        }
    }

    /**
     * Error codes not listed here record no reason event.
     */
    private static void reportFailReason(boolean isDownload, int errorCode) {
        // reportFail passes true for the uninstalled status and false for the not-updated status,
        // and both branches map the same codes to parallel event names. For example, code 104 on
        // an uninstalled app records download_fail and then download_failed_no_space.
        if (isDownload) {
            if (errorCode == 103
                    || errorCode == 105) {
                StatReporter.recordStat("download_failed_no_network");
            } else if (errorCode == 109
                    || errorCode == 104
                    || errorCode == 203) {
                StatReporter.recordStat("download_failed_no_space");
            } else if (errorCode == 2) {
                StatReporter.recordStat("download_failed_cancel");
            } else if (errorCode == 107) {
                StatReporter.recordStat("download_no_file");
            } else if (errorCode == 202) {
                StatReporter.recordStat("download_server_error");
            }
        } else {
            if (errorCode == 103
                    || errorCode == 105) {
                StatReporter.recordStat("update_failed_no_network");
            } else if (errorCode == 109
                    || errorCode == 104
                    || errorCode == 203) {
                StatReporter.recordStat("update_failed_no_space");
            } else if (errorCode == 2) {
                StatReporter.recordStat("update_failed_cancel");
            } else if (errorCode == 107) {
                StatReporter.recordStat("update_no_file");
            } else if (errorCode == 202) {
                StatReporter.recordStat("update_server_error");
            }
        }
    }

    public static void reportFail(String appKey, int errorCode) {
        if (appKey == null) {
            return;
        }
        AppInfo app = RecommendManager.getInstance().appInfoList.getAppInfo(appKey);
        if (app == null) {
            return;
        }
        Context ctx = RecommendManager.getInstance().appContext;
        if (ctx == null) {
            return;
        }

        // A new formatter is built on each call, so no formatter state is shared between calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String date = sdf.format(new Date()) + '|';
        // As in reportSuccess, any status other than these two records nothing, not even the fail
        // event, and writes no flag.
        if (app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
            StatReporter.recordStat("download_fail", appKey);
            // The reason event is recorded after the general fail event, so the fail event is
            // counted even when the code has no matching reason.
            reportFailReason(true, errorCode);
            // A failure writes 0 under the same key a success writes 1. The last outcome within
            // the same hour wins.
            PrefUtil.put(ctx, "recommend_stat_prefs", date
                    + "download_app_success-" + app.appId, 0);
        } else if (app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
            StatReporter.recordStat("update_fail", appKey);
            reportFailReason(false, errorCode);
            PrefUtil.put(ctx, "recommend_stat_prefs", date
                    + "update_app_success-" + app.appId, 0);
        }
    }
}
