/*
 * Fetches the list of app package names and joins them with "|". For example, "a" and "b" become
 * "a|b". The joined string and its cache time go into preferences. Missing "data", or any entry
 * without "appPkgName", fails the whole response with 106, and nothing is stored.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求获得应用包名列表
 */
public class GetAppNameListTask extends JsonTask {
    public GetAppNameListTask(Context context, ResultListener mHandler) {
        super(context, mHandler);
        taskType = TaskConst.TASKTYPE_GETAPPNAMELIST;
        // Sets the task type and the endpoint this request is sent to.
        url = "http://r.recommend.example/api/packagelist";
    }

    protected Map<String, Object> parseContent(String response) {
        Log.d("Rmd1.0.5", "GetAppNameListTask:" + response);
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
        JSONArray names = null;
        try {
            names = jo.getJSONArray("data");
        } catch (JSONException e) {
            putError(106, mapData);
            return mapData;
        }
        final StringBuffer sb = new StringBuffer();
        try{
            for(int i = 0; i < names.length(); i++){
                JSONObject jo1 = names.getJSONObject(i);
                if(jo1 != null){
                    String pkgName = jo1.getString("appPkgName");
                    // Adds the separator only between names, so the joined string has no leading
                    // or trailing "|".
                    if(sb.length()>0){
                        sb.append("|");
                    }
                    sb.append(pkgName);
                }
            }
        }catch(JSONException e){
            putError(106, mapData);
            return mapData;
        }
        // An empty "data" array stores nothing and leaves the earlier cache in place, yet still
        // reports success.
        if(sb.length()>0){
            PrefUtil.setAppNameList(context, sb.toString());
            PrefUtil.setAppNameListCacheTime(context);
        }
        putError(1, mapData);
        return mapData;
    }
}
