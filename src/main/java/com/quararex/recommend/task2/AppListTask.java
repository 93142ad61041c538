/*
 * Downloads the recommended app list, turns it into an AppInfoList and persists it with a fetch
 * timestamp. parseContent only rejects text that is not JSON, with error 106. Once the text
 * parses, the list is saved and the time recorded even when both arrays are missing, which yields
 * an empty list. parseAppList reads the "topData" array first and then "others", appending brief
 * AppInfo entries from parseAppItem in that order. Each entry is marked as shown in the list and
 * gets its install status from the device.
 */
package com.quararex.recommend.task2;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.task.TaskConst;
import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.JsonTask;
import com.quararex.recommend.util.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListTask extends JsonTask {

    public AppListTask(Context context, ResultListener listener) {
        super(context, listener);
        this.taskType = TaskConst.TASKTYPE_GETAPPLIST;
        this.url = "http://recommend-api.example/api/applist";
    }

    @Override
    protected Map parseContent(String content) {
        Log.d("Rmd1.0.6h", "GetAppListTask:" + content);

        Map result = new HashMap();
        result.put("tasktype", this.taskType);
        result.put("errcode", 1);

        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(content);
        } catch (Exception e) {
            putError(106, result);
            return result;
        }

        AppInfoList appList = parseAppList(jsonData, context);
        // The list is written before the timestamp, so the stored time only advances after a list,
        // possibly empty, has been saved.
        RecommendManager.saveAppList(context, appList);
        PrefsUtil.saveAppListTime(context);
        putError(1, result);
        return result;
    }

    /**
     * Each array is read in its own try block, so a missing "topData" still lets "others" load. A
     * bad element inside an array stops that array at that point but keeps the entries already
     * appended; with three topData items where the second is not an object, only the first is kept
     * from topData.
     */
    public static AppInfoList parseAppList(JSONObject jsonData, Context context) {
        AppInfoList appList = new AppInfoList();
        try {
            JSONArray topData = jsonData.getJSONArray("topData");
            if (topData != null) {
                int count = topData.length();
                for (int i = 0; i < count; i++) {
                    JSONObject json = topData.getJSONObject(i);
                    // Items missing a required field come back null and are skipped without
                    // stopping the loop.
                    AppInfo appInfo = parseAppItem(json);
                    if (appInfo != null) {
                        appInfo.isShowInList = true;
                        appInfo.setInstallStatus(context);
                        appList.addAppInfo(appInfo);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("Rmd1.0.6h", e.getMessage());
        }

        try {
            JSONArray others = jsonData.getJSONArray("others");
            if (others != null) {
                int count = others.length();
                for (int i = 0; i < count; i++) {
                    JSONObject json = others.getJSONObject(i);
                    AppInfo appInfo = parseAppItem(json);
                    if (appInfo != null) {
                        appInfo.isShowInList = true;
                        appInfo.setInstallStatus(context);
                        appList.addAppInfo(appInfo);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("Rmd1.0.6h", e.getMessage());
        }

        return appList;
    }

    /**
     * Builds a brief entry: "slogan" fills the description, and detail-only fields such as
     * screenshot and size stay unset. Any missing required field returns null; the version code
     * defaults to 0 and an unparseable creation time to 0.
     */
    public static AppInfo parseAppItem(JSONObject json) {
        if (json == null) return null;

        try {
            AppInfo appInfo = new AppInfo();
            appInfo.appId = json.getString("appid");
            appInfo.name = json.getString("appName");
            appInfo.desc = json.getString("slogan");
            appInfo.author = json.getString("appauthor");
            appInfo.sortNo = json.getInt("appSortNO");
            appInfo.pkgName = json.getString("appPkgName");
            try {
                appInfo.pkgVersionCode = json.getInt("appPkgVersionCode");
            } catch (Exception e) {
                appInfo.pkgVersionCode = 0;
            }
            appInfo.iconUrl = json.getString("appIconPath");
            appInfo.downloadUrl = json.getString("appDownPath");
            appInfo.isBrief = true;
            String timestampStr = json.getString("appCreateTime");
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
