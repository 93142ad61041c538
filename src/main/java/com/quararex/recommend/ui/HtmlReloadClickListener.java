/*
 * Reload button for the HTML screen. After a successful load it shows a toast and forces a page
 * reload through JavaScript location.reload(true); if the page never loaded, it closes the screen.
 */
package com.quararex.recommend.ui;

import android.view.View;
import android.view.View.OnClickListener;

import com.quararex.recommend.dialog.DialogHelper;

class HtmlReloadClickListener implements OnClickListener {
    final AppHtmlActivity activity;

    HtmlReloadClickListener(AppHtmlActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.loadDone) {
            DialogHelper.showToast(activity.getApplicationContext(), "开始刷新");
            activity.webView.loadUrl("javascript:location.reload(true)");
        } else {
            activity.finish();
        }
    }
}
