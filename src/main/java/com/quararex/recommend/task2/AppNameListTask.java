/*
 * Fetches the list of recommended package names and stores them as one "|"-joined string in
 * preferences, with a fetch timestamp. Text that is not JSON, a missing "data" array, or any
 * element lacking "appPkgName" fails the task with error 106 and saves nothing.
 */
package com.quararex.recommend.task2;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.task.TaskConst;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.JsonTask;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNameListTask extends JsonTask {

    public AppNameListTask(Context context, ResultListener listener) {
        super(context, listener);
        this.taskType = TaskConst.TASKTYPE_GETAPPNAMELIST;
        this.url = "http://recommend-api.example/api/packagelist";
    }

    @Override
    protected Map parseContent(String content) {
        Log.d("Rmd1.0.6h", "GetAppNameListTask:" + content);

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

        JSONArray dataArray = null;
        try {
            dataArray = jsonData.getJSONArray("data");
        } catch (JSONException e) {
            putError(106, result);
            return result;
        }

        StringBuffer pkgNames = new StringBuffer();
        try {
            int count = dataArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject item = dataArray.getJSONObject(i);
                if (item != null) {
                    String pkgName = item.getString("appPkgName");
                    // The separator goes only between names, so ["a","b","c"] is stored as
                    // "a|b|c", with no leading or trailing bar.
                    if (pkgNames.length() > 0) {
                        pkgNames.append("|");
                    }
                    pkgNames.append(pkgName);
                }
            }
        } catch (JSONException e) {
            putError(106, result);
            return result;
        }

        // An empty array saves neither the names nor the timestamp, yet the task still reports
        // code 1, so previously stored names remain.
        if (pkgNames.length() > 0) {
            Context context = this.context;
            String savedValue = pkgNames.toString();
            if (context != null) {
                PrefUtil.put(context, "recommend_pref", "s_apppkg_names", savedValue);
            }
            PrefsUtil.saveTimestamp(this.context, "l_time_getappname");
        }

        putError(1, result);
        return result;
    }
}
