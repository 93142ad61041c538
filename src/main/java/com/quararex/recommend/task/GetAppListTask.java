/*
 * Fetches the brief app list and parses its "topData" array, then its "others" array, into one
 * AppInfoList in that order. The list is saved through AppManager, and the list cache time is
 * stamped. parseContent fails with 106 only when the response is not JSON. Missing or broken
 * arrays still report success, possibly with an empty list. The static parsers turn one JSON
 * object into an AppInfo, in a brief or a full form, and return null when a required field is
 * missing.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.DateFormatUtils;
import com.quararex.recommend.util.PrefUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求获得简略应用列表信息
 */
public class GetAppListTask extends JsonTask {

    public GetAppListTask(Context context, ResultListener mHandler) {
        super(context, mHandler);
        taskType = TaskConst.TASKTYPE_GETAPPLIST;
        // Sets the task type and the endpoint this request is sent to.
        url = "http://r.recommend.example/api/applist";
    }

    protected Map<String, Object> parseContent(String response) {
        Log.d("Rmd1.0.5", "GetAppListTask:" + response);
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
        // The list is saved and the cache time stamped even when both arrays were missing and the
        // list is empty.
        AppInfoList infoList = getBriefAppInfoList(jo, context);
        AppManager.saveBriefAppList(context, infoList);
        PrefUtil.setAppListCacheTime(context);

        putError(1, mapData);
        return mapData;
    }

    /**
     * Each array has its own try block, so a missing "topData" does not stop "others" from being
     * read.
     */
    public static AppInfoList getBriefAppInfoList(JSONObject jo, Context context) {
        AppInfoList infoList = new AppInfoList();
        try {
            JSONArray topDataJA = jo.getJSONArray("topData");
            if (topDataJA != null) {
                int count = topDataJA.length();
                for (int i = 0; i < count; i++) {
                    // If getJSONObject throws, the rest of this array is dropped, but entries
                    // already added stay in the list.
                    JSONObject job = topDataJA.getJSONObject(i);
                    AppInfo info = parseJsonForBriefAppInfo(job);
                    // An entry with a missing required field parses to null and is skipped. Each
                    // kept entry gets its install status before it is added.
                    if (info != null) {
                        info.setInstallStatus(context);
                        infoList.addAppInfo(info);
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.d("Rmd1.0.5", e.getMessage());
        }

        try {
            JSONArray otherJA = jo.getJSONArray("others");
            if (otherJA != null) {
                int count = otherJA.length();
                for (int i = 0; i < count; i++) {
                    // Same handling as the top array. These entries follow the top ones in the
                    // list.
                    JSONObject job = otherJA.getJSONObject(i);
                    AppInfo info = parseJsonForBriefAppInfo(job);
                    if (info != null) {
                        info.setInstallStatus(context);
                        infoList.addAppInfo(info);
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.d("Rmd1.0.5", e.getMessage());
        }
        return infoList;
    }

    /**
     * Reads full fields straight from the given object, not from a nested detail object, and
     * leaves isBrief unset.
     */
    public static AppInfo parseJsonForAppInfo(JSONObject jo) {
        //格式错误
        if (jo == null) {
            return null;
        }

          try {
            AppInfo info = new AppInfo();
            info.pkgName = jo.getString("appPkgName");
            info.appId = jo.getString("appid");
            info.name = jo.getString("appName");
            info.desc = jo.getString("appDesc");
            info.author = jo.getString("appauthor");
            info.iconUrl = jo.getString("appIconPath");
            // The icon bitmap comes from the database's image store, keyed by the resource host
            // prefix joined with the icon path.
            info.iconBitmap = DataCenter.getInstance().getDB().getImageInfo("http://res.recommend.example" + info.iconUrl);
            info.screenShotUrl = jo.getString("appPicturePath");
            info.downloadNum = jo.getInt("appDownNum");
            info.pkgSize = jo.getString("appSize");
            try {
                // Only the version code is optional and defaults to 0; any other missing field
                // returns null.
                info.pkgVersionCode = jo.getInt("appPkgVersionCode");
            }
            catch (Exception e) {
                info.pkgVersionCode = 0;
            }
            info.pkgVersionName = jo.getString("appPkgVersionName");
            info.downloadUrl = jo.getString("appDownPath");
            info.language = jo.getString("appLanguage");
            Date createDate = DateFormatUtils.parseDate(jo.getString("appCreateTime"), null);
            // A date that does not parse gives a createTime of 0.
            info.createTime = createDate != null ? createDate.getTime() : 0L;
            info.sortNo = jo.getInt("appSortNO");
            return info;
        }
        catch (JSONException e) {
            Log.d("Rmd1.0.5", e.getMessage());
        }
        return null;
    }
    /**
     * Parses the short form used by the list. The description comes from "slogan", and the record
     * is marked brief.
     */
    public static AppInfo parseJsonForBriefAppInfo(JSONObject jo) {
        //格式错误
        if (jo == null) {
            return null;
        }

          try {
            AppInfo info = new AppInfo();
            info.appId = jo.getString("appid");
            info.name = jo.getString("appName");
            info.desc = jo.getString("slogan");
            info.author = jo.getString("appauthor");
            info.sortNo = jo.getInt("appSortNO");
            info.pkgName = jo.getString("appPkgName");
            try{
                // A missing version code becomes 0 and does not reject the entry.
                info.pkgVersionCode = jo.getInt("appPkgVersionCode");
            }catch(Exception e){
                info.pkgVersionCode = 0;
            }
            info.iconUrl = jo.getString("appIconPath");
            // The icon bitmap is looked up in the local image store with the same prefixed key as
            // the full form.
            info.iconBitmap = DataCenter.getInstance().getDB().getImageInfo("http://res.recommend.example" + info.iconUrl);
            info.downloadUrl = jo.getString("appDownPath");
            info.isBrief = true;
            return info;
        }
        catch (JSONException e) {
            Log.d("Rmd1.0.5", e.getMessage());
        }
        return null;
    }
}
