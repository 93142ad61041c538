/*
 * Fetches the full detail record of one app and stores it. parseContent parses the reply text as
 * JSON and hands it to parseAppDetail. On success it adds the resulting AppInfo to the
 * data-package RecommendManager and saves it through the root-package RecommendManager.
 * parseAppDetail is static, so the same field mapping applies to any JSON object holding an
 * "AppDataDetail" entry. The result map always carries the task type and an error code: 106 when
 * the text is not JSON or the detail is incomplete, 1 otherwise.
 */
package com.quararex.recommend.task2;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.task.TaskConst;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.JsonTask;
import com.quararex.recommend.util.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailTask extends JsonTask {

    public AppDetailTask(Context context, ResultListener listener) {
        super(context, listener);
        this.taskType = TaskConst.TASKTYPE_GETAPPDETAIL;
        this.url = "http://recommend-api.example/api/appdetail";
    }

    @Override
    protected Map parseContent(String content) {
        Log.d("Rmd1.0.6h", getClass().getName() + ":" + content);

        Map result = new HashMap();
        result.put("tasktype", this.taskType);
        // Each return path below calls putError with 106 or 1 before returning.
        result.put("errcode", 1);

        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(content);
        } catch (Exception e) {
            putError(106, result);
            return result;
        }

        AppInfo appInfo = parseAppDetail(jsonData);
        if (appInfo == null) {
            putError(106, result);
            return result;
        }

        RecommendManager.getInstance().addAppInfo(appInfo);
        com.quararex.recommend.RecommendManager.saveAppInfo(appInfo);
        putError(1, result);
        return result;
    }

    /**
     * Returns null for a null object, a missing "AppDataDetail" object, or any missing or mistyped
     * required field; a partly filled AppInfo is never returned.
     */
    public static AppInfo parseAppDetail(JSONObject jsonData) {
        if (jsonData == null) return null;

        JSONObject detailData = null;
        try {
            detailData = jsonData.getJSONObject("AppDataDetail");
        } catch (JSONException e) {
            return null;
        }

        try {
            AppInfo appInfo = new AppInfo();
            appInfo.appId = detailData.getString("appid");
            // Marks a full record, unlike the brief entries built from the app list.
            appInfo.isBrief = false;
            appInfo.name = detailData.getString("appName");
            appInfo.desc = detailData.getString("appDesc");
            appInfo.author = detailData.getString("appauthor");
            appInfo.sortNo = detailData.getInt("appSortNO");
            appInfo.iconUrl = detailData.getString("appIconPath");
            appInfo.downloadUrl = detailData.getString("appDownPath");
            appInfo.pkgName = detailData.getString("appPkgName");
            try {
                // The version code is the only optional field: an absent or non-integer value
                // gives 0.
                appInfo.pkgVersionCode = detailData.getInt("appPkgVersionCode");
            } catch (Exception e) {
                appInfo.pkgVersionCode = 0;
            }
            appInfo.screenShotUrl = detailData.getString("appPicturePath");
            appInfo.downloadNum = detailData.getInt("appDownNum");
            appInfo.pkgSize = detailData.getString("appSize");
            appInfo.pkgVersionName = detailData.getString("appPkgVersionName");
            appInfo.language = detailData.getString("appLanguage");
            String timestampStr = detailData.getString("appCreateTime");
            // An unparseable creation time falls back to 0 instead of failing the record.
            Date createDate = DateFormatUtils.parseDate(timestampStr, null);
            if (createDate != null) {
                appInfo.createTime = createDate.getTime();
            } else {
                appInfo.createTime = 0L;
            }
            return appInfo;
        } catch (JSONException e) {
            Log.d("Rmd1.0.6h", e.getMessage());
            return null;
        }
    }
}
