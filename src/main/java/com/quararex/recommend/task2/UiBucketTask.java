/*
 * Asks the server which presentation bucket to use and records whether the html5 view is selected.
 * buildParams gathers the device and SDK fields for the request. parseContent sets the shared
 * html5 switch, saves it as "1" or "0" with a timestamp, and always reports code 1. StatReporter
 * reads the html5 switch for its counter keys, and DownloadManager reads it for the download
 * address.
 */
package com.quararex.recommend.task2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.helper.RequestParams;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.JsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UiBucketTask extends JsonTask {

    public UiBucketTask(Context context, ResultListener listener) {
        super(context, listener);
        this.taskType = 116;
        this.forceRefresh = false;
        this.url = "http://recommend-api.example/api/uibucket";
    }

    public Bundle buildParams() {
        Bundle params = new Bundle();
        params.putString("osVersion", Build.VERSION.RELEASE);
        String sessionToken = RequestParams.buildSessionToken();
        params.putString("session", sessionToken);
        params.putString("deviceName", Build.MODEL);
        params.putString("v", "6.0");
        params.putString("sdk_v", "1.0.6h");
        params.putString("appid", RecommendManager.getInstance().getAppId());
        return params;
    }

    @Override
    protected Map parseContent(String content) {
        Log.d("Rmd1.0.6h", "GetUIBucketTask:" + content);

        // Starts false, so a null reply, bad JSON, a missing field or any bucket other than
        // "html5" all select the non-html5 view.
        boolean isHtml5 = false;
        if (content != null) {
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject(content);
                String bucket = jsonData.getString("bucket");
                String version = jsonData.getString("version");
                // Case does not matter, so "HTML5" also matches; the version is stored only for
                // the html5 bucket.
                if (bucket.equalsIgnoreCase("html5")) {
                    isHtml5 = true;
                    RecommendManager.getInstance().htmlVersion = version;
                }
            } catch (Exception e) {
                // a malformed reply keeps the non-html5 view
            }
        }

        RecommendManager.getInstance().isHtml5 = isHtml5;
        PrefsUtil.saveHtml5Pref(this.context, "s_last_select", isHtml5 ? "1" : "0");
        PrefsUtil.saveTimestamp(this.context, "l_time_select_view");

        Map result = new HashMap();
        result.put("tasktype", this.taskType);
        result.put("errcode", 1);
        return result;
    }
}
