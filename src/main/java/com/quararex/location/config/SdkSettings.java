/*
 * Holds one process-wide settings object. getInstance creates it on the first call, bound to a
 * private preferences file, and later calls return it whatever context they pass. appKey and
 * appSecret are public fields set directly by callers. The server values are only written here,
 * and each setter saves asynchronously with apply().
 */
package com.quararex.location.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 定位 SDK 的配置：应用的 key/secret、来源标识、SDK 版本；服务器下发的参数保存在 SharedPreferences 中
 */
public class SdkSettings {

    private static final String PREFS_NAME = "com.quararex.location.settings";

    private static SdkSettings instance = null;

    private final SharedPreferences prefs;

    public final String sdkVersion = "1.0";
    public String appKey = "";
    public String appSecret = "";
    private String sourceTag = "";

    private SdkSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SdkSettings getInstance(Context context) {
        if (null == instance) {
            // The first caller's context decides the preferences. The application context keeps
            // the singleton from holding an activity.
            Context appContext = context.getApplicationContext();
            instance = new SdkSettings(appContext != null ? appContext : context);
        }
        return instance;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        // Null is stored as an empty string, so getSourceTag never returns null.
        this.sourceTag = (sourceTag == null) ? "" : sourceTag;
    }

    /**
     * 服务器时间戳，毫秒
     */
    public void setTimeStamp(long timeStamp) {
        prefs.edit().putLong("timeStamp", timeStamp).apply();
    }

    public void setStartTime(int startTime) {
        prefs.edit().putInt("startTime", startTime).apply();
    }

    public void setEndTime(int endTime) {
        prefs.edit().putInt("endTime", endTime).apply();
    }

    public void setCdma(boolean cdma) {
        prefs.edit().putBoolean("cdma", cdma).apply();
    }

    public void setSystem(boolean system) {
        prefs.edit().putBoolean("system", system).apply();
    }
}
