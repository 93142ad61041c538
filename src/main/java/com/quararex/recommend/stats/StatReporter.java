/*
 * Counts stat events per hour in shared preferences and sends one-off status reports to the
 * server. recordStat and addStat build a counter key from the current hour slot, the event name,
 * an html5 marker and an optional key, then add to the stored integer under LOCK. sendStatEvent
 * and sendStatus instead queue a ReportDownloadInfoTask with a single key/value bundle. Every
 * method does nothing while RecommendManager has no context.
 */
package com.quararex.recommend.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.task.ReportDownloadInfoTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StatReporter {
    /**
     * Guards the read, add and commit in addStat, so two concurrent calls for the same key do not
     * lose a count.
     */
    static final Object LOCK = new Object();

    public static void recordStat(String eventName) {
        addStat(eventName, null, 1);
    }

    public static void recordStat(String eventName, String key) {
        addStat(eventName, key, 1);
    }

    public static void addStat(String eventName, String key, int count) {
        Context context = RecommendManager.getInstance().getContext();
        if (context == null) return;
        // Empty event names and non-positive counts are dropped, so a stored counter only grows.
        if (eventName == null || eventName.length() == 0 || count <= 0) return;
        boolean isHtml5 = RecommendManager.getInstance().isHtml5;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String timeSlot = sdf.format(new Date());

        // Counter key: hour slot|event, "h" in html5 mode, then "-key" if given
        StringBuilder sb = new StringBuilder();
        // For example, event "open" with key "a1" in html5 mode gives the hour slot followed by
        // "|openh-a1"; counts from different hours land under different keys.
        sb.append(timeSlot).append('|').append(eventName);
        if (isHtml5) sb.append("h");
        if (key != null && key.length() > 0) {
            sb.append('-').append(key);
        }
        String identifier = sb.toString();

        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", 0);
            int existing = prefs.getInt(identifier, 0);
            // commit writes synchronously, so the next caller inside the lock reads the updated
            // value.
            prefs.edit().putInt(identifier, existing + count).commit();
        }
    }

    public static void sendStatEvent(String eventName, String data) {
        Context context = RecommendManager.getInstance().getContext();
        if (context == null) return;
        Bundle params = RequestParams.buildKeyValueBundle(eventName, data);
        RequestQueue.submit(new ReportDownloadInfoTask(context, null), params, false);
    }

    public static void sendStatus(String status) {
        Context context = RecommendManager.getInstance().getContext();
        if (context == null) return;
        Bundle params = RequestParams.buildKeyValueBundle("status", status);
        RequestQueue.submit(new ReportDownloadInfoTask(context, null), params, false);
    }
}
