package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAppInfoTask extends UploadTask 
{
	public UploadAppInfoTask(Context context, ResultListener callback)
    {
        super(context, callback);
        taskType = TaskConst.TASKTYPE_UPLOADAPPINFO;
        url = "http://rc.example/api/ulog";
    }

    @Override
    protected Map<String, Object> parseContent(String strResponse)
    {
        Log.d("Rmd1.0.5", "UploadAppInfoTask:" + strResponse);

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

        mapData.put("returncode", nReturnCode);
        if (nReturnCode == 0)
        {
            MiscUtil.writeFile(System.currentTimeMillis() + "", "tj.rc");
        }

        return mapData;
    }

    public byte[] getAppInfoData()
    {
        JSONObject jsonData = getUpLoadAppInfo(context);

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
        header.accumulate("username", RecommendManager.getInstance().sdid);
        header.accumulate("sdid", RecommendManager.getInstance().sdid);
        header.accumulate("channelid", RecommendManager.getInstance().appKey);

        return header;
    }

    private JSONObject getUpLoadAppInfo(Context context)
    {
        String appId = RecommendManager.getInstance().getAppId();
        if (TextUtils.isEmpty(appId))
        {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        if (packages == null || packages.size() == 0)
        {
            return null;
        }

        try
        {
            JSONArray appInfo = new JSONArray();
            for (PackageInfo packageInfo : packages)
            {
                if (packageInfo != null)
                {
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0)
                    {
                        continue;
                    }

                    JSONObject obj = new JSONObject();
                    String strPackageName = packageInfo.packageName.trim();

                    StringBuilder sb = new StringBuilder(10);
                    String strName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    strName = strName.trim();

                    while (strName.startsWith("\u00A0"))
                    {
                        strName = strName.substring(1, strName.length()).trim();
                    }
                    while (strName.endsWith("\u00A0"))
                    {
                        strName = strName.substring(0, strName.length() - 1).trim();
                    }

                    sb.append(packageInfo.versionCode).append("|").append(packageInfo.versionName).append("|").append(strName);
                    obj.accumulate(strPackageName, sb);
                    appInfo.put(obj);
                }
            }

            JSONObject header = getHeader(context);
            JSONObject postData = new JSONObject();
            postData.put("header", header);
            postData.put("apps", appInfo);

            return postData;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
