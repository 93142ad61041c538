package com.quararex.recommend.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetNotifyInfoTask extends JsonTask
{
    public GetNotifyInfoTask(Context context, ResultListener callback)
    {
        super(context, callback);
        taskType = TaskConst.TASKTYPE_GETNOTIFYCONTENT;
        url = "http://rc.example/api/queryNotify";
    }

    @Override
    protected Map<String, Object> parseContent(String strResponse)
    {
        Log.d("Rmd1.0.5", "GetNotifyInfoTask:" + strResponse);
        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("tasktype", taskType);
        mapData.put("errcode", 1);          //正常

        PrefUtil.setNotifyCacheTime(context);

        JSONObject jsonResp = null;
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
            int resultCode = jsonResp.getInt("resultCode");
            if (resultCode != 0)
            {
                putError(106, mapData);
                return mapData;
            }
        }
        catch (Exception e)
        {
            putError(106, mapData);
            return mapData;
        }

        try
        {
            String currentTimestamp = jsonResp.getString("timestamp");
            PrefUtil.setNotifyCacheTimestamp(context, currentTimestamp);
            MiscUtil.writeFile(currentTimestamp, "nt.rc");
            String msg = jsonResp.getString("msg");
            String url = jsonResp.getString("url");
            
            // Only a web link is opened from the notification.
            if(!StringUtil.isEmpty(msg) && !StringUtil.isEmpty(url) && url.matches("(?i)https?://.*")){
            	Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent intent = PendingIntent.getActivity(context, 0, appIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String notifyTitle = context.getString(MiscUtil.getStringResIDByName(context, "rc_sys_notify"));
                Notification notifi = new Notification(MiscUtil.getDrawableResIDByName(context, "sdw_recommend_notify_icon"), notifyTitle, System.currentTimeMillis());
                notifi.defaults |= Notification.DEFAULT_LIGHTS;
                notifi.flags = Notification.FLAG_AUTO_CANCEL;
                notifi = Notification.Builder.recoverBuilder(context, notifi).setContentTitle(notifyTitle).setContentText(msg).setContentIntent(intent).build();
                NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                final int NOTIFICATION_ID = 0;
                noti.notify(NOTIFICATION_ID, notifi);
            }
            
        }
        catch (Exception e)
        {
            putError(106, mapData);
            return mapData;
        }

        putError(1, mapData);

        return mapData;
    }
}
