/*
 * Fetches a server notice and, when the notice carries a message and a web link, posts a system
 * notification that opens that link. The fetch time is saved before the reply is examined, so even
 * a malformed reply counts as a fetch. Error 106 results from a non-JSON reply, a missing or
 * non-zero "resultCode", a missing field, or a failure while building the notification. A reply
 * with an empty message or a non-web link ends with code 1 and no notification.
 */
package com.quararex.recommend.task2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.task.TaskConst;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.task.JsonTask;
import com.quararex.recommend.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotifyInfoTask extends JsonTask {

    public NotifyInfoTask(Context context, ResultListener listener) {
        super(context, listener);
        this.taskType = TaskConst.TASKTYPE_GETNOTIFYCONTENT;
        this.url = "http://recommend-api.example/api/queryNotify";
    }

    @Override
    protected Map parseContent(String content) {
        Log.d("Rmd1.0.6h", "GetNotifyInfoTask:" + content);

        Map result = new HashMap();
        result.put("tasktype", this.taskType);
        result.put("errcode", 1);

        PrefsUtil.saveTimestamp(this.context, "l_time_notifyad");

        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(content);
        } catch (Exception e) {
            putError(106, result);
            return result;
        }

        int resultCode = 0;
        try {
            resultCode = jsonData.getInt("resultCode");
            if (resultCode != 0) {
                putError(106, result);
                return result;
            }
        } catch (Exception e) {
            putError(106, result);
            return result;
        }

        try {
            String notifyTime = jsonData.getString("timestamp");
            // A numeric "timestamp" is kept both in preferences and in the file nt.rc; a
            // non-numeric one is ignored and the rest still runs.
            if (StringUtil.isNumeric(notifyTime)) {
                PrefsUtil.setNotifyTime(this.context, Long.parseLong(notifyTime));
                MiscUtil.writeFile(notifyTime, "nt.rc");
            }

            String title = jsonData.getString("msg");
            String clickUrl = jsonData.getString("url");
            // Only a web link is opened from the notification.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(clickUrl) || !clickUrl.matches("(?i)https?://.*")) {
                putError(1, result);
                return result;
            }

            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clickUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for matching
            // intents; FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String notificationTitle = this.context.getString(MiscUtil.getStringResIDByName(this.context, "rc_sys_notify"));
            Notification notification = new Notification(
                    MiscUtil.getDrawableResIDByName(this.context, "sdw_recommend_notify_icon"),
                    notificationTitle,
                    System.currentTimeMillis());
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            // Plain assignment clears any earlier flags and leaves only auto-cancel, so a tap
            // removes the notice.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The legacy notification is turned back into a builder so the title, message text and
            // click intent can be set. It is posted with id 0, so each new notice replaces the
            // previous one.
            notification = Notification.Builder.recoverBuilder(this.context, notification).setContentTitle(notificationTitle).setContentText(title).setContentIntent(pendingIntent).build();
            ((NotificationManager) this.context.getSystemService("notification")).notify(0, notification);
        } catch (Exception e) {
            putError(106, result);
            return result;
        }

        putError(1, result);
        return result;
    }
}
