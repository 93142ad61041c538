package com.quararex.recommend.ui;

import android.content.Context;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.core.RecommendState;

class AppListLoadTask implements Runnable {
    private final AppListActivity activity;

    AppListLoadTask(final AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        Context context = RecommendState.getInstance().getContext();
        // The four steps run strictly in sequence on whichever thread runs this task; publish
        // always comes last.
        RecommendManager.prepareAppList(context, activity);
        RecommendManager.requestAppList(context, activity);
        RecommendManager.mergeAppList(context, activity);
        RecommendManager.publishAppList(context, activity);
    }
}
