/*
 * Test click listener that sets up RecommendAPI with fixed sample values and then opens the
 * recommend screen.
 */
package com.quararex.recommend.ui;

import android.view.View;

import com.quararex.recommend.api.RecommendAPI;

class TestRecommendClickListener implements View.OnClickListener {

    private final TestActivity activity;

    TestRecommendClickListener(final TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Init and the setters all run before openRecommendActivity, so the screen opens with the
        // app id, ids, phone number and position already set.
        RecommendAPI.init(activity, "YOUR_APP_ID", "9999");
        RecommendAPI.setSdid("1000000");
        RecommendAPI.setPhoneNum("00000000000");
        RecommendAPI.setFromPos(activity, 0);
        RecommendAPI.openRecommendActivity(activity);
    }
}
