/*
 * Handler for RecommendService's periodic messages. It reads the context from msg.obj, ignores
 * messages without one, and maps types 0 to 3 to the action-log, app-info, notify and app-list
 * checks, passing each a null second argument; other types run no check.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.RecommendManager;

final class ServiceHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        Context context = (Context) msg.obj;
        if (context == null) {
            return;
        }

        switch (msg.what) {
            case 0:
                RecommendManager.checkActionLog(context, null);
                break;
            case 1:
                RecommendManager.checkAppInfo(context, null);
                break;
            case 2:
                RecommendManager.checkNotify(context, null);
                break;

            case 3:
                RecommendManager.checkAppList(context, null);
                break;
        }
        super.handleMessage(msg);
    }

}
