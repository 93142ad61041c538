/*
 * Demo screen that shows the number of available updates from RecommendAPI when the layout has the
 * text view. It then starts the recommendation service with two fixed string arguments and wires
 * button1 to a TestRecommendClickListener.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.api.RecommendService;
import com.quararex.recommend.util.MiscUtil;

public class TestActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MiscUtil.getLayoutResIDByName(this, "main"));
        TextView updateCountText = (TextView) findViewById(MiscUtil
                .getIdResIDByName(this, "updateCountText"));
        if (updateCountText != null) {
            int count = RecommendAPI.getUpdateCount(this);
            updateCountText.setText("可更新数目：" + count);

        }
        // The service is started with the application context rather than the activity.
        RecommendService.startRecommend(this.getApplicationContext(), "YOUR_APP_ID", "9999");

        Button button = (Button) findViewById(MiscUtil.getIdResIDByName(this, "button1"));
        TestRecommendClickListener listener = new TestRecommendClickListener(this);
        // button1 is not null-checked, so the layout must contain it.
        button.setOnClickListener(listener);
    }

}
