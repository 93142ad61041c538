/*
 * register attaches this receiver to the given context for WiFi state-change broadcasts, and each
 * broadcast is answered by asking WifiManager whether WiFi is now enabled. Only the enabled case
 * calls RecommendManager; a disabled state is just logged. unregister must run on the same context
 * and receiver object that register used.
 */
package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quararex.recommend.RecommendManager;

/**
 * Asks RecommendManager to requeue wifi-waiting downloads each time WiFi becomes enabled.
 */
public class WiFiReceiver extends BroadcastReceiver {
    /**
     * Replaced with a new filter on each register call.
     */
    protected static IntentFilter wifiFilter;

    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();        
        if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Reads the current state from WifiManager, not from the broadcast's extras.
            if (wm.isWifiEnabled()) {
            	Log.d("Rmd1.0.6h", "WiFi change enable");
        		RecommendManager.getInstance().wakeupWiFiDownload();
            } else {
            	Log.d("Rmd1.0.6h", "WiFi change unenable");
            }
        }
    }
    
    public void register(Context context) {
    	wifiFilter = new IntentFilter();
    	wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	context.registerReceiver(this, wifiFilter);
    }
    
    public void unregister(Context context) {
    	// Android throws IllegalArgumentException if this receiver is not registered on the given
    	// context.
    	context.unregisterReceiver(this);
    }

}
