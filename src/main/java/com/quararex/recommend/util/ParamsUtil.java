/*
 * Builds request parameters and download URLs for the recommendation server. getCommonParams
 * collects the app id, OS type, encrypted phone number, SDK and API version strings, the session
 * and an optional encrypted channel id. The other builders start from it, or from getSession, and
 * add fields for their request. Values come from the DataCenter and DeviceInfo singletons and from
 * PrefUtil.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;

import java.io.UnsupportedEncodingException;

public class ParamsUtil {
	
	/**
	 * Joins IMEI, IMSI and SD id as "imei|imsi|sdid", then 3DES-encrypts the UTF-8 bytes with
	 * ThreeDES and passes them through byte2hex. Returns an empty string if UTF-8 encoding is
	 * unsupported.
	 */
	public static String getSession() {
		String strSession = DeviceInfo.getInstance().getIMEI() + "|";
		strSession += DeviceInfo.getInstance().getIMSI() + "|";
		strSession += DataCenter.getInstance().strSdId;
		try {
			strSession = ThreeDES.byte2hex(ThreeDES.encrypt("YOUR_3DES_KEY_24_CHARS__".getBytes("utf-8"), 
					strSession.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			strSession = "";
		}
		return strSession;
	}
	
	public static Bundle getCommonParams(final Context ctx) {
		Bundle params = new Bundle();
		params.putString("appid", String.valueOf(DataCenter.getInstance().strAppId));
		params.putString("ostype", Const.OSTYPE_ANDROID);
		params.putString("username", PrefUtil.getPhoneNum(ctx));
		params.putString("sdk_v", "1.0.5");
		params.putString("sdk_sub_v", "");
		params.putString("v", "5.0");
		
		String strSession = getSession();
		params.putString("session", strSession);
		
		String strChannelId = DataCenter.getInstance().strChannelId;
		// channelid is added only when the channel id is non-blank. If encryption fails on
		// encoding, an empty channelid is sent.
		if (strChannelId != null && !strChannelId.trim().equalsIgnoreCase("")) {
			String strEncryptChannelId = "";
			try {
				strEncryptChannelId = ThreeDES.byte2hex(
						ThreeDES.encrypt("YOUR_3DES_KEY_24_CHARS__".getBytes("utf-8"), 
								strChannelId.getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.putString("channelid", strEncryptChannelId);
		}
		return params;
	}
	
	/**
	 * Appends query parameters to the app's download URL and returns "" for a null app.
	 * status=install is added for uninstalled apps and status=update for updatable ones; any other
	 * status adds no status parameter.
	 */
	public static String getDownloadUrl(AppInfo appInfo) {
		if (appInfo == null) {
			return "";
		}
		String strDownloadUrl = appInfo.downloadUrl + "?";
		strDownloadUrl += "appid=" + DataCenter.getInstance().strAppId;
		strDownloadUrl += "&appreco=" + appInfo.appId;
		strDownloadUrl += "&v=5.0";
		strDownloadUrl += "&sdk_v=1.0.5";
		strDownloadUrl += "&sdk_sub_v=";
		String strSession = getSession();
		strDownloadUrl += "&session=" + strSession;
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
			strDownloadUrl += "&status=install";
		}
		else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			strDownloadUrl += "&status=update";
		}
		return strDownloadUrl;
	}
	
	/**
	 * Maps install status to "download" for uninstalled or downloaded apps, and to "update" for
	 * updatable or update-downloaded ones; any other status gets no status field. result is "1" on
	 * success and "0" otherwise.
	 */
	public static Bundle getReportDownloadParam(final Context ctx, AppInfo appInfo, 
                                                boolean bSuccess) {
		if (appInfo == null) {
			return null;
		}
		Bundle params = getCommonParams(ctx);
		params.putString("appreco", appInfo.appId);
		
		if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED) {
			params.putString("status", "download");
		}
		else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED
				|| appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
			params.putString("status", "update");
		}
		
		if (bSuccess == true) {
			params.putString("result", "1");
		}
		else {
			params.putString("result", "0");
		}
		return params;
	}

    /**
     * Adds the host app's version code and, when non-blank, the colon-joined installed package
     * list from PrefUtil.getRmdAppPkgNames. Returns null for a null context.
     */
    public static Bundle getAppListParams(final Context ctx) {
    	if (ctx == null) {
    		return null;
    	}
    	Bundle params = getCommonParams(ctx);
    	int versioncode = PackageUtil.getVersionCode(ctx, ctx.getPackageName());
    	params.putString("versioncode", String.valueOf(versioncode));
    	String strPkgNames = PrefUtil.getRmdAppPkgNames(ctx);
        if (strPkgNames != null 
        		&& !"".equals(strPkgNames.trim())) {
        	params.putString("paknames", strPkgNames);
        }
    	return params;
    }

    /**
     * timestamp is the stored notify timestamp, or 0 when none has been saved.
     */
    public static Bundle getNotifyParams(final Context ctx) {
    	Bundle params = getCommonParams(ctx);
    	params.putString("v", "5.0");
    	params.putString("timestamp", String.valueOf(PrefUtil.getNotifyCacheTimestamp(ctx)));
    	return params;
    }
    


}
