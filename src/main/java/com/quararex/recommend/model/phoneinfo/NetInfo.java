/*
 * Reports the mobile operator name and a pair of network labels for the active connection: a
 * coarse type and a finer detail. Like DeviceInfo, the shared instance is refreshed on every
 * getInstance call, and nothing is refreshed when RecommendManager has no context. The static
 * helpers answer connectivity questions. isHasNetwork queries the system directly, while isWifi
 * goes through getInstance so it sees the refreshed labels. isDirectConnection builds on isWifi.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quararex.recommend.data.RecommendManager;

public class NetInfo {
	
	//	保存的数据
	private String strMobileName;
	private String strNetworkType;
	private String strNetworkDetail;
	
	//	这里提供单例
	private static NetInfo networkInfo = new NetInfo();
	
	public static NetInfo getInstance() {
		networkInfo.initValue();
		return networkInfo;
	}
	
	private NetInfo() {
	}
	
	/**
	 * Description:		为各成员变量设初值
	 * 
	 */
	private void initValue() {
		Context ctx = RecommendManager.getInstance().appContext;
		if (ctx == null) return;
		
		TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		
		//	运营商
		strMobileName = telManager.getNetworkOperatorName();
		
		//	网络类型和子网络类型
		initNetwork();
	}
	
	/**
	 * Description: 获取网络类型和子网络类型, 如: WiFi, CDMA2000/EVDOA
	 * 
	 */
	private void initNetwork() {
		Context ctx = RecommendManager.getInstance().appContext;
		if (ctx == null) return;
		
		TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		
		// get network connect status
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network. Both labels then
		// become empty strings, so isWifi returns false.
		NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null) {
        	strNetworkType = "";
        	strNetworkDetail = "";
        	
        } else {
        	//	wifi
        	if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        		strNetworkType = "WiFi";
        		strNetworkDetail = "WiFi";

        	}
        	//	mob
        	else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
        		//	子网络类型
        		int subtype = telManager.getNetworkType();
        		// Mobile subtypes map as follows: CDMA gives CDMA/CDMA. 1xRTT, EVDO_0 and EVDO_A
        		// give CDMA2000 with "1xRTT", "EVDO0" or "EVDOA". EDGE and GPRS give GPRS. UMTS
        		// gives WCDMA/UMTS.
        		if (subtype == TelephonyManager.NETWORK_TYPE_CDMA) {
        			strNetworkType = "CDMA";
        			strNetworkDetail = "CDMA";
        		} else if (subtype == TelephonyManager.NETWORK_TYPE_1xRTT) {
        			strNetworkType = "CDMA2000";
        			strNetworkDetail = "1xRTT";
            	}else if (subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
            		strNetworkType = "GPRS";
            		strNetworkDetail = "EDGE";
            	} else if (subtype == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            		strNetworkType = "CDMA2000";
            		strNetworkDetail = "EVDO0";
            	} else if (subtype == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            		strNetworkType = "CDMA2000";
            		strNetworkDetail = "EVDOA";
            	} else if (subtype == TelephonyManager.NETWORK_TYPE_GPRS) {
            		strNetworkType = "GPRS";
            		strNetworkDetail = "GPRS";
            	} else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
            		strNetworkType = "WCDMA";
            		strNetworkDetail = "UMTS";
            	} else {
            		// Every other subtype lands here with this exact spelling, so code comparing
            		// against the label must use "Unknow".
            		strNetworkType = "Unknow";
            		strNetworkDetail = "Unknow";
            		
            	}
        	}
        }
	}
	
	public String getOperatorName() {
		return strMobileName;
	}
	
	public String getNetworkType() {
		return strNetworkType;
	}
	
	public String getNetworkName() {
		return strNetworkDetail;
	}
	
	/**
	 * Reads no cached field. It returns false for a missing context, no active network, or a
	 * network reported as not available.
	 */
	public static boolean isHasNetwork(){
		Context ctx = RecommendManager.getInstance().appContext;
		if(ctx==null){
			return false;
		}else{
			ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				return false;
			}
			return true;
		}
	}
	public static boolean isWifi(){
		// getInstance refreshes the labels first. The comparison ignores case and matches only the
		// "WiFi" label set above.
		String networkType=getInstance().getNetworkType();
		if("WiFi".equalsIgnoreCase(networkType)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * True when requests need no proxy: on WiFi, or when no (APN) proxy host is configured.
	 */
	public static boolean isDirectConnection(){
		// isWifi is evaluated first, so the proxy host is looked up only when not on WiFi.
		return isWifi() || android.net.Proxy.getDefaultHost() == null;
	}
}
