package com.quararex.recommend.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpUploadStreamTask;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActionLogTask extends HttpUploadStreamTask
{
    public UploadActionLogTask(Context context, ICallBack callback)
    {
        super(context, callback);
        bCached = false;
        nTaskType = TaskConst.TASKTYPE_UPLOADLOG;
        strUrl = "http://rc.example/api/ulog";
    }

    @Override
    protected Map<String, Object> parseResponse(String strResponse)
    {
        Log.d("Rmd1.0.5", "UploadActionLogTask:" + strResponse);

        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("tasktype", nTaskType);
        mapData.put("errcode", 1);          //正常

        JSONObject jsonResp = null;
        int nReturnCode = 1;
        try
        {
            jsonResp = new JSONObject(strResponse);
        }
        catch (Exception e)
        {
            setErr(106, mapData);
            return mapData;
        }

        try
        {
            nReturnCode = jsonResp.getInt("returnCode");
        }
        catch (JSONException e)
        {
            setErr(106, mapData);
            return mapData;
        }

        if (nReturnCode == 0)
        {
            SharedPreferences stat_pref = context.getSharedPreferences("recommend_stat_prefs", 0);
            if(stat_pref != null)
            	stat_pref.edit().clear().commit();
            
            PrefUtil.setActionLogCacheTime(context);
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

        header.accumulate("appid", DataCenter.getInstance().getAppId());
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
        header.accumulate("mss", DataCenter.getInstance().scnInfo.getSizeString());
        header.accumulate("mr", DataCenter.getInstance().scnInfo.getMetricsString());
        header.accumulate("pn", DataCenter.getInstance().strPhoneNum);

        header.accumulate("sdkVersion", "1.0.5");
        header.accumulate("sdkSubVersion", "");
        header.accumulate("username", DataCenter.getInstance().strSdId);
        header.accumulate("sdid", DataCenter.getInstance().strSdId);
        header.accumulate("channelid", DataCenter.getInstance().strChannelId);

        return header;
    }

    private JSONObject getStatPrefsToJson(Context context)
    {
        String appId = DataCenter.getInstance().getAppId();
        if (MiscHelper.isEmpty(appId))
        {
            return null;
        }

        JSONArray statInfo = new JSONArray();
        SharedPreferences stat_pref = context.getSharedPreferences("recommend_stat_prefs", 0);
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
