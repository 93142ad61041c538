/*
 * Click listener on the HTML screen that opens the download manager by starting DownloadActivity
 * with an explicit intent from that activity.
 */
package com.quararex.recommend.ui;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class HtmlOpenDownloadClickListener implements OnClickListener {
    final AppHtmlActivity activity;

    HtmlOpenDownloadClickListener(AppHtmlActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        Intent intent = new Intent(activity, DownloadActivity.class);
        activity.startActivity(intent);
    }
}
