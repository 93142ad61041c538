/*
 * Back button for the HTML screen: after a successful load it calls the page's WebJS.back script;
 * before that, or after a load error, it finishes the activity.
 */
package com.quararex.recommend.ui;

import android.view.View;
import android.view.View.OnClickListener;

class HtmlBackClickListener implements OnClickListener {
    final AppHtmlActivity activity;

    HtmlBackClickListener(AppHtmlActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.loadDone) {
            activity.webView.loadUrl("javascript:WebJS.back()");
        } else {
            activity.finish();
        }
    }
}
