/*
 * Collects the device's identifiers (IMEI, IMSI) and build properties (brand, model, OS release,
 * SDK level) into one shared instance. Every getInstance call re-reads them from the application
 * context that RecommendManager holds. When that context is null, the refresh is skipped and the
 * fields keep their earlier values, which are null before any successful read.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.recommend.data.RecommendManager;

public class DeviceInfo {

	//	保存的数据
	private String strIMEI;		//	IMEI
	private String strIMSI;		//	IMSI
	private String strSDKVer;	//	Android SDK版本号
	private String strOSVer;		//	Android OS
	private String strBrand;	//	手机品牌
	private String strModel;	//	手机型号

	//	这里提供单例
	private static DeviceInfo deviceInfo = new DeviceInfo();

	public static DeviceInfo getInstance()
	{
		// Runs on every call, not just the first, so callers always get freshly read values
		// whenever a context is available.
		deviceInfo.initValue();
		return deviceInfo;
	}

	private DeviceInfo()
	{
	}

	private void initValue()
	{
		Context ctx = RecommendManager.getInstance().appContext;
		if (ctx == null) return;

		TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		strIMEI = telManager.getDeviceId();		//	IMEI
		strIMSI = telManager.getSubscriberId();	//	IMSI

		strBrand = android.os.Build.MANUFACTURER;
		// Spaces become underscores, so a value "ab cd" is stored as "ab_cd"; the same rule
		// applies to model, OS release and SDK strings.
		strBrand = strBrand.replace(' ', '_');
		
		strModel = android.os.Build.MODEL;
		strModel = strModel.replace(' ', '_');
		
		strOSVer = android.os.Build.VERSION.RELEASE;	//	OS
		strOSVer = strOSVer.replace(' ', '_');
		
		strSDKVer = android.os.Build.VERSION.SDK;		//	SDK version
		strSDKVer = strSDKVer.replace(' ', '_');
	}

	public String getIMEI()
	{
		return strIMEI;
	}
	
	/**
	 * A value set here lasts only until the next getInstance call, which re-reads getDeviceId when
	 * a context exists.
	 */
	public void setIMEI(String IMEI) {
		strIMEI = IMEI;
	}
	
	public String getIMSI()
	{
		return strIMSI;
	}

	public String getAndroidOSVer()
	{
		return strOSVer;
	}
	
	public String getSDKVer()
	{
		return strSDKVer;
	}

	public String getBrand()
	{
		return strBrand;
	}

	public String getModel()
	{
		return strModel;
	}
	
}
