/*
 * Main-thread handler for the HTML recommendation screen that turns numbered messages into an APK
 * install, a toast, or the final display of the page. Message 3 reads the activity's loadDone
 * flag, so a sender must set that flag before sending. The web client sets the flag to false on an
 * error, and the timeout runnable sends 3 without touching it.
 */
package com.quararex.recommend.ui;

import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.util.PackageUtil;
import com.quararex.recommend.stats.StatReporter;

class AppHtmlHandler extends Handler {
    final AppHtmlActivity activity;

    AppHtmlHandler(AppHtmlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:// install
                // msg.obj must be the APK path as a String for message 0.
                String file = (String) msg.obj;
                PackageUtil.installApk(activity, file);
                break;
            case 1:// download error
                DialogHelper.showToast(activity.getApplicationContext(), "网络连接异常，下载失败");
                break;
            case 2:// download start
                DialogHelper.showToast(activity.getApplicationContext(), "开始下载");
                break;
            case 3:// load result
                // Only the flag decides the outcome: false records the failure stat and shows the
                // retry text, true reveals the content.
                if (!activity.loadDone) {
                    StatReporter.recordStat("open_listFailed");
                    activity.showLoading("加载精品推荐列表失败，请稍候重试");
                } else {
                    StatReporter.recordStat("open_listSuccess");
                    activity.showContent();
                }
                break;
        }
        super.handleMessage(msg);
    }
}
