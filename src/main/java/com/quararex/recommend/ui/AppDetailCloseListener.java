/*
 * Click listener that closes the app detail screen it holds by finishing that activity, whatever
 * view was clicked.
 */
package com.quararex.recommend.ui;

import android.view.View;
import android.view.View.OnClickListener;

class AppDetailCloseListener implements OnClickListener {
    final AppDetailActivity activity;

    AppDetailCloseListener(AppDetailActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }
}
