/*
 * Builds the parameters sent with recommendation requests, either as a JSONObject of device,
 * network, screen and SDK fields or as Bundles of string values. buildBaseBundle supplies the
 * fields shared by every bundle: app id, encrypted phone number, SDK and HTML versions, the
 * session token from buildSessionToken and, for a non-blank appKey, an encrypted channel id.
 * buildAppBundle, buildKeyValueBundle and buildInstalledBundle each start from that base and add
 * their own keys. Values are read from the RecommendManager, DeviceInfo and NetInfo singletons at
 * call time, so each call reflects their current state. Each encrypted value is ThreeDES.encrypt
 * with a fixed key string, then ThreeDES.encode.
 */
package com.quararex.recommend.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.util.PackageUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /**
     * Joins imei, imsi and sdid with '|' (e.g. "A|B|C"), encrypts the UTF-8 bytes and
     * encodes the cipher text. Returns "" only if UTF-8 is unsupported.
     */
    public static String buildSessionToken() {
        String originalToken = DeviceInfo.getInstance().getIMEI() + "|";
        String privateKey = "ENCRYPTION_KEY_PLACEHOLDER";
        // The key is declared between the appends, but the token order stays imei, imsi, sdid.
        originalToken += DeviceInfo.getInstance().getIMSI() + "|";

        originalToken += RecommendManager.getInstance().sdid;
        // On UnsupportedEncodingException the partly built plain token is discarded and "" is
        // returned instead.
        try {
            byte[] keyBytes = privateKey.getBytes("utf-8");
            byte[] contentBytes = originalToken.getBytes("utf-8");
            byte[] cipherText = ThreeDES.encrypt(keyBytes, contentBytes);
            originalToken = ThreeDES.encode(cipherText);
        } catch (UnsupportedEncodingException e) {
            originalToken = "";
        }
        return originalToken;
    }

    public static JSONObject buildJsonParams() throws JSONException {
        JSONObject params = new JSONObject();
        // Every key in this object is distinct, so each accumulate stores a single value rather
        // than building an array.
        params.accumulate("appid", RecommendManager.getInstance().getAppId());
        params.accumulate("v", "6.0");
        params.accumulate("deviceName", Build.MODEL);
        params.accumulate("osVersion", Build.VERSION.RELEASE);
        params.accumulate("imei", DeviceInfo.getInstance().getIMEI());
        params.accumulate("imsi", DeviceInfo.getInstance().getIMSI());
        params.accumulate("mn", DeviceInfo.getInstance().getModel());
        params.accumulate("mb", DeviceInfo.getInstance().getBrand());
        params.accumulate("mnt", NetInfo.getInstance().getNetworkType());
        params.accumulate("mnn", NetInfo.getInstance().getNetworkName());
        params.accumulate("ma", NetInfo.getInstance().getNetworkName());

        // Without screen info both mss and mr are sent as "0", so the keys are always present.
        if (RecommendManager.getInstance().config == null) {
            params.accumulate("mss", "0");
            params.accumulate("mr", "0");
        } else {
            params.accumulate("mss", RecommendManager.getInstance().config.getSizeString());
            params.accumulate("mr", RecommendManager.getInstance().config.getMetricsString());
        }

        // The phone number goes out in plain text here, while buildBaseBundle sends it encrypted
        // under username.
        params.accumulate("pn", RecommendManager.getInstance().phoneNum);
        params.accumulate("sdkVersion", "1.0.6h");

        // Both username and sdid carry the sdid, while channelid carries appKey.
        String username = RecommendManager.getInstance().sdid;
        params.accumulate("username", username);

        String sdid = RecommendManager.getInstance().sdid;
        params.accumulate("sdid", sdid);

        String channelId = RecommendManager.getInstance().appKey;
        params.accumulate("channelid", channelId);

        return params;
    }

    public static Bundle buildBaseBundle() {
        // Every value in the bundle is a string, and sdk_sub_v is always empty.
        Bundle b = new Bundle();
        b.putString("appid", String.valueOf(RecommendManager.getInstance().appId));
        b.putString("username", PrefsUtil.encryptPhoneNum());
        b.putString("sdk_v", "1.0.6h");
        b.putString("sdk_sub_v", "");
        b.putString("v", "6.0");
        b.putString("htmlv", RecommendManager.getInstance().htmlVersion);
        // The session token is rebuilt on each call from the current device and manager values.
        b.putString("session", buildSessionToken());

        String channelId = RecommendManager.getInstance().appKey;
        // A null or blank appKey (for example "  ", which trims to "") leaves channelid out
        // entirely, while an encoding failure still sends channelid as "".
        if (channelId != null && !channelId.trim().equalsIgnoreCase("")) {
            String cipherText = "";
            try {
                cipherText = ThreeDES.encode(ThreeDES.encrypt("ENCRYPTION_KEY_PLACEHOLDER".getBytes("utf-8"),
                        channelId.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            b.putString("channelid", cipherText);
        }
        return b;
    }

    public static Bundle buildAppBundle(AppInfo app, boolean result) {
        // A null app yields null, not a base bundle.
        if (app == null) {
            return null;
        }
        Bundle b = buildBaseBundle();
        b.putString("appreco", app.appId);
        // html5 is "1" while the HTML5 view is chosen, otherwise "0".
        if (RecommendManager.getInstance().isHtml5) {
            b.putString("html5", "1");
        } else {
            b.putString("html5", "0");
        }
        // Downloaded or uninstalled apps map to "download", the two update states map to "update",
        // and any other installStatus leaves status absent.
        if (app.installStatus == AppInfo.INSTALL_STATUS_DOWNLOADED
                || app.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
            b.putString("status", "download");
        } else if (app.installStatus == AppInfo.INSTALL_STATUS_UPDATEDOWNLOADED
                || app.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
            b.putString("status", "update");
        }
        if (result) {
            b.putString("result", "1");
        } else {
            b.putString("result", "0");
        }
        return b;
    }

    public static Bundle buildKeyValueBundle(String key, String value) {
        Bundle b = buildBaseBundle();
        if (RecommendManager.getInstance().isHtml5) {
            b.putString("html5", "1");
        } else {
            b.putString("html5", "0");
        }
        // The caller's key is put last, so a key equal to a base field such as "appid" replaces
        // that value.
        b.putString(key, value);
        return b;
    }

    public static Bundle buildInstalledBundle(Context ctx) {
        Bundle b = buildBaseBundle();
        if (RecommendManager.getInstance().isHtml5) {
            b.putString("html5", "1");
        } else {
            b.putString("html5", "0");
        }
        // Without a context the bundle holds only the base fields and html5, with no versioncode
        // or paknames.
        if (ctx == null) {
            return b;
        }
        String version = String.valueOf(PackageUtil.getVersionCode(ctx, ctx.getPackageName()));
        b.putString("versioncode", version);
        String pkgNames = getMorePkgNames(ctx);
        // paknames is added only when at least one stored name matched an installed non-system
        // app.
        if (!StringUtil.isEmpty(pkgNames)) {
            b.putString("paknames", pkgNames);
        }
        return b;
    }

    /**
     * joins with ':' the stored package names that are installed as non-system apps
     */
    private static String getMorePkgNames(Context ctx) {
        if (ctx == null) {
            return "";
        }
        String pkgString = PrefUtil.get(ctx, "recommend_pref", "s_apppkg_names");
        // split takes a regex, so the bar must be escaped; a bare "|" matches the empty string and
        // would split between every character.
        String[] pkgNames = pkgString.split("\\|");
        if (pkgNames == null || pkgNames.length == 0) {
            return "";
        }
        List<String> list = Arrays.asList(pkgNames);
        StringBuffer sb = new StringBuffer();
        List<PackageInfo> pkgList = ctx.getPackageManager().getInstalledPackages(0);
        // The loop walks installed packages rather than the stored list, so the output follows the
        // package manager's order and stored names that are not installed are dropped. For
        // example, stored "a|b|c" with only a and c installed as user apps gives "a:c".
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo info = pkgList.get(i);
            // A package counts as a system app when FLAG_SYSTEM is set in its application flags.
            boolean isSystem = ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0);
            if (!isSystem) {
                if (list.contains(info.packageName)) {
                    // The separator goes only between names, so the result has no leading or
                    // trailing ':'.
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    sb.append(info.packageName);
                }
            }
        }
        return sb.toString();
    }
}
