package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.api.ServiceManager;
import com.quararex.recommend.util.MiscUtil;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MiscUtil.getLayoutResIDByName(this, "main"));
        
        // The update count is read before the service is started.
        TextView tx = (TextView)(findViewById(MiscUtil.getIdResIDByName(this, "updateCountText")));
        if ( tx != null ) {
        	int nUpdateCount = RecommendAPI.getUpdateCount(this);
        	tx.setText("可更新数目："+nUpdateCount);
        }
        
        // Started with the application context, so it is not tied to this activity.
        ServiceManager.startService(getApplicationContext());
        
        Button openBtn = (Button)(findViewById(MiscUtil.getIdResIDByName(this, "button1")));
        openBtn.setOnClickListener( new View.OnClickListener() {  
            public void onClick(View v) {  
            	// These calls run on every click, so init is repeated each time the button is
            	// pressed. init comes before the other setters and before the recommend screen
            	// opens.
            	RecommendAPI.init(TestActivity.this, "YOUR_APP_ID", "9999");
    	        RecommendAPI.setSdid("1000000");
    	        RecommendAPI.setPhoneNum("13800000000");
    	        RecommendAPI.setFromPos(TestActivity.this, 0);
            	RecommendAPI.openRecommendActivity(TestActivity.this);
            }  
        });  
    }
}
