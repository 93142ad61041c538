/*
 * Fetches full details for one app, turns the JSON into an AppInfo, and stores it both in the
 * in-memory data center and through AppManager. parseContent first sets errcode 1, then sets 106
 * through putError if the response is not JSON or lacks the detail object or a required field.
 * parseJsonForAppInfo is static; it returns null on any missing required field and sets isBrief to
 * false.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.util.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求获得完整的应用信息
 */
public class GetAppDetailTask extends JsonTask {

    public GetAppDetailTask(Context context, ResultListener xHandler) {
        super(context, xHandler);

        // Sets the task type and the endpoint this request is sent to.
        taskType = TaskConst.TASKTYPE_GETAPPDETAIL;
        url = "http://r.recommend.example/api/appdetail";
    }

    protected Map<String, Object> parseContent(String response) {
        Log.d("Rmd1.0.5", getClass().getName() + ":" + response);
        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("tasktype", taskType);
        mapData.put("errcode", 1);
        JSONObject jo = null;
        try {
            jo = new JSONObject(response);
        }
        catch (Exception e) {
            putError(106, mapData);
            return mapData;
        }

        // Malformed JSON and missing fields both give error code 106.
        AppInfo info = parseJsonForAppInfo(jo);
        if (info == null) {
            putError(106, mapData);
            return mapData;
        }
        // Nothing is stored unless the whole detail object parses.
        DataCenter.getInstance().updateAppInfo(info);
        AppManager.saveAppInfo(context, info);
        putError(1, mapData);
        return mapData;
    }

    public static AppInfo parseJsonForAppInfo(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        // 取出AppDataDetail字段,没有则解析失败
        JSONObject jo2 = null;
        try {
            // All fields come from the nested "AppDataDetail" object; if it is absent, the method
            // returns null.
            jo2 = jo.getJSONObject("AppDataDetail");
        }
        catch (JSONException e1) {
            return null;
        }

        try {
            AppInfo appInfo = new AppInfo();
            appInfo.appId = jo2.getString("appid");
            appInfo.isBrief = false;
            appInfo.name = jo2.getString("appName");
            appInfo.desc = jo2.getString("appDesc");
            appInfo.author = jo2.getString("appauthor");
            appInfo.sortNo = jo2.getInt("appSortNO");
            appInfo.iconUrl = jo2.getString("appIconPath");
            // The icon bitmap is looked up in the database's image store by the resource host
            // prefix joined with the icon path.
            appInfo.iconBitmap = DataCenter.getInstance().getDB().getImageInfo("http://res.recommend.example" + appInfo.iconUrl);
            appInfo.downloadUrl = jo2.getString("appDownPath");
            appInfo.pkgName = jo2.getString("appPkgName");
            try {
                // The version code is optional and defaults to 0. Any other missing field aborts
                // the parse and returns null.
                appInfo.pkgVersionCode = jo2.getInt("appPkgVersionCode");
            }
            catch (Exception e) {
                appInfo.pkgVersionCode = 0;
            }
            appInfo.screenShotUrl = jo2.getString("appPicturePath");
            appInfo.downloadNum = jo2.getInt("appDownNum");
            appInfo.pkgSize = jo2.getString("appSize");
            appInfo.pkgVersionName = jo2.getString("appPkgVersionName");
            appInfo.language = jo2.getString("appLanguage");
            Date createDate = DateFormatUtils.parseDate(jo2.getString("appCreateTime"), null);
            // A date that does not parse gives a createTime of 0.
            appInfo.createTime = createDate != null ? createDate.getTime() : 0L;
           

            return appInfo;
        }
        catch (JSONException e) {
            Log.d("Rmd1.0.5", e.getMessage());
        }
        return null;
    }
}
