/*
 * Web view client that keeps every link inside the same web view and turns a page load error into
 * the failure display.
 */
package com.quararex.recommend.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.recommend.stats.StatReporter;

class HtmlWebViewClient extends WebViewClient {
    final AppHtmlActivity activity;

    HtmlWebViewClient(AppHtmlActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps navigation inside this web view rather
        // than handing it to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.loadDone = false; // 显示错误
        activity.handler.sendEmptyMessage(3);
        // Removing the pending timeout stops it from sending message 3 a second time after this
        // error.
        activity.handler.removeCallbacks(activity.timeoutTask); // 不需要启动超时程序
        StatReporter.recordStat("open_listFailed");
    }
}
