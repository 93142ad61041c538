/*
 * Load timeout action that sends message 3, so the handler shows the page or the error according
 * to loadDone at that moment.
 */
package com.quararex.recommend.ui;

class HtmlLoadTimeoutRunnable implements Runnable {
    final AppHtmlActivity activity;

    HtmlLoadTimeoutRunnable(AppHtmlActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.handler.sendEmptyMessage(3);
    }
}
