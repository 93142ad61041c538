/*
 * Chrome client for the HTML screen's web view. It replaces the page's JavaScript alert and
 * confirm boxes with native dialogs, grows the app cache quota on demand, and copies the page
 * title into the screen's title view. Returning true from the JS hooks tells the web view that the
 * dialog is handled, so the held JsResult must then be settled by one of the button listeners.
 */
package com.quararex.recommend.ui;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.TextView;

import com.quararex.recommend.util.MiscUtil;

class HtmlChromeClient extends WebChromeClient {
    final AppHtmlActivity activity;

    HtmlChromeClient(AppHtmlActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("提示");
        b.setMessage(message);
        b.setPositiveButton("确认", new JsAlertOkListener(this, result));
        // Not cancelable, so the dialog closes only through a button, and each button settles the
        // JsResult so the page script continues.
        b.setCancelable(false);
        b.create();
        b.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("提示");
        b.setMessage(message);
        b.setPositiveButton("确定", new JsConfirmOkListener(this, result));
        b.setNeutralButton("取消", new JsConfirmCancelListener(this, result));
        b.setCancelable(false);
        b.create();
        b.show();
        return true;
    }

    // 设置应用程序的缓存容量
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
            WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the requested size; for example, a request of 5,000,000 bytes gets a quota
        // of 10,000,000.
        quotaUpdater.updateQuota(requiredStorage * 2);// 扩大一倍
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Looked up by name on each title; a layout without a title view simply ignores titles.
        TextView titleView = (TextView) activity.findViewById(MiscUtil.getIdResIDByName(activity,
                "title"));
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
    }
}
