package com.quararex.recommend.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActionLogTask extends UploadTask
{
    public UploadActionLogTask(Context context, ResultListener callback)
    {
        super(context, callback);
        taskType = TaskConst.TASKTYPE_UPLOADLOG;
        url = "http://rc.example/api/ulog";
    }

    @Override
    protected Map<String, Object> parseContent(String strResponse)
    {
        Log.d("Rmd1.0.5", "UploadActionLogTask:" + strResponse);

        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("tasktype", taskType);
        mapData.put("errcode", 1);          //正常

        JSONObject jsonResp = null;
        int nReturnCode = 1;
        try
        {
            jsonResp = new JSONObject(strResponse);
        }
        catch (Exception e)
        {
            putError(106, mapData);
            return mapData;
        }

        try
        {
            nReturnCode = jsonResp.getInt("returnCode");
        }
        catch (JSONException e)
        {
            putError(106, mapData);
            return mapData;
        }

        if (nReturnCode == 0)
        {
            SharedPreferences stat_pref = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
            if(stat_pref != null)
            	stat_pref.edit().clear().commit();
            
            PrefsUtil.saveUploadLogTime(context);
        }

        mapData.put("returncode", nReturnCode);

        return mapData;
    }

    public byte[] getStatLogData()
    {
        //收集数据
        JSONObject jsonData = getStatPrefsToJson(context);

        if (jsonData == null)
        {
            return null;
        }

        String contents = "[" + (jsonData.toString()) + "]";

        byte[] data = null;
        try
        {
            data = contents.getBytes("utf-8");
            data = ThreeDES.encrypt("PLACEHOLDER_3DES_KEY_24B".getBytes("utf-8"), data);
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }

        try
        {
            data = MiscUtil.gzip(data);
        }
        catch (Exception e)
        {
            return null;
        }

        return data;
    }

    private JSONObject getHeader(Context context) throws JSONException
    {
        JSONObject header = new JSONObject();

        header.accumulate("appid", RecommendManager.getInstance().getAppId());
        header.accumulate("ostype", "0");
        header.accumulate("v", "5.0");
        header.accumulate("deviceName", Build.MODEL);
        header.accumulate("osVersion", Build.VERSION.RELEASE);
        header.accumulate("imei", DeviceInfo.getInstance().getIMEI());
        header.accumulate("imsi", DeviceInfo.getInstance().getIMSI());
        header.accumulate("mn", DeviceInfo.getInstance().getModel());
        header.accumulate("mb", DeviceInfo.getInstance().getBrand());
        header.accumulate("mnt", NetInfo.getInstance().getNetworkType());
        header.accumulate("mnn", NetInfo.getInstance().getNetworkName());
        header.accumulate("ma", NetInfo.getInstance().getOperatorName());
        header.accumulate("mss", RecommendManager.getInstance().config == null ? "0" : RecommendManager.getInstance().config.getSizeString());
        header.accumulate("mr", RecommendManager.getInstance().config == null ? "0" : RecommendManager.getInstance().config.getMetricsString());
        header.accumulate("pn", RecommendManager.getInstance().phoneNum);

        header.accumulate("sdkVersion", "1.0.5");
        header.accumulate("sdkSubVersion", "");
        header.accumulate("username", RecommendManager.getInstance().sdid);
        header.accumulate("sdid", RecommendManager.getInstance().sdid);
        header.accumulate("channelid", RecommendManager.getInstance().appKey);

        return header;
    }

    private JSONObject getStatPrefsToJson(Context context)
    {
        String appId = RecommendManager.getInstance().getAppId();
        if (StringUtil.isEmpty(appId))
        {
            return null;
        }

        JSONArray statInfo = new JSONArray();
        SharedPreferences stat_pref = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
        if (stat_pref != null)
        {
            Map<String, ?> map = stat_pref.getAll();
            if (map != null && !map.isEmpty())
            {
                Iterator entries = map.entrySet().iterator();
                Map.Entry entry;
                while (entries.hasNext())
                {
                    JSONObject json = new JSONObject();
                    entry = (Map.Entry) entries.next();
                    try
                    {
                        json.accumulate(entry.getKey().toString(), entry.getValue());
                        statInfo.put(json);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        try
        {
            JSONObject header = getHeader(context);
            JSONObject postData = new JSONObject();
            postData.put("header", header);
            postData.put("click", statInfo);
            
            Log.d("Rmd1.0.5", "Upload Action Log:" + postData.toString());
            return postData;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
