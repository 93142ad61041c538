/*
 * Runnable that takes the app context from the data-layer manager singleton and passes it, with
 * the list activity, to four static checks on the top-level RecommendManager class.
 */
package com.quararex.recommend.ui;

import android.content.Context;

import com.quararex.recommend.RecommendManager;

class AppListCheckTask implements Runnable {
    private final AppListActivity activity;

    AppListCheckTask(final AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // appContext stays null until setupContext has run, so the checks can receive a null
        // context.
        Context context = com.quararex.recommend.data.RecommendManager.getInstance().getContext();
        // The four checks run strictly in sequence on whichever thread runs this task.
        RecommendManager.checkAppName(context, activity);
        RecommendManager.checkActionLog(context, activity);
        RecommendManager.checkAppInfo(context, activity);
        RecommendManager.checkNotify(context, activity);
    }
}
