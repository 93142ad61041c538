package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quararex.recommend.AppManager;

public class WiFiReceiver extends BroadcastReceiver{

	protected static IntentFilter mIntentFilter;
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        // Only WiFi state changes are handled. The current enabled state is read from WifiManager,
        // and enabling wakes the pending WiFi downloads.
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        	if (wifiManager.isWifiEnabled()) {
        		Log.d("Rmd1.0.5", "WiFi change enable");
        		AppManager.getInstance().wakeupWiFiDownload();
        	} else {
        		Log.d("Rmd1.0.5", "WiFi change unenable");	//	disabling等状态可以在此判断
        	}
        	
        }
	}
	
	public void registerReceiver(Context context) {
		// The static filter is replaced on every registration. Each registerReceiver needs a
		// matching unregisterReceiver on the same instance, because Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);	//	WiFi状态改变，可处理静默下载
		context.registerReceiver(this, mIntentFilter);
	}
	
	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(this);
	}
	
}
