/*
 * Builds and sends the location service calls: log reporting, address lookup from cell, Wi-Fi and
 * GPS readings, and coordinate conversion. Each public method puts routing and device fields into
 * the URL query through buildRequestUrl, puts appKey, a token and any payload into a POST body,
 * and hands both to HttpClientHelper.postForJson. A reply counts only when it is non-empty JSON
 * whose response field is 100. Its data object is then read by parseAddress or parseCoordinates,
 * or written into SdkSettings. Failures are swallowed and returned as false or null rather than
 * thrown, and one shared instance comes from a synchronized singleton bound to the first Context
 * passed in.
 */
package com.quararex.location.http;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.location.basetype.Address;
import com.quararex.location.basetype.KeyValuePair;
import com.quararex.location.basetype.LocationRequest;
import com.quararex.location.basetype.NeighborCell;
import com.quararex.location.basetype.WifiInfo;
import com.quararex.location.codec.CodecUtils;
import com.quararex.location.codec.TokenEncoder;
import com.quararex.location.config.SdkSettings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 定位服务接口客户端
 */
public class LocationApiClient {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static LocationApiClient instance = null;

    /**
     * Context from the first getInstance call, used for device identifiers, the package name and
     * every SdkSettings lookup.
     */
    private Context context;
    private static final String LOG_TAG = LocationApiClient.class.getName();

    private LocationApiClient(Context context) {
        super();
        this.context = context;
    }

    /**
     * Only the first caller's context is kept, and later calls return the same instance whatever
     * they pass. Synchronization keeps two threads from each creating an instance.
     */
    public static synchronized LocationApiClient getInstance(Context context) {
        if (null == instance) {
            instance = new LocationApiClient(context);
        }
        return instance;
    }

    /**
     * Every endpoint shares one host and the root path; the action is chosen by the "do" query
     * parameter.
     */
    private String buildRequestUrl(List<NameValuePair> params) {
        return createUrl("api.geoservice.example", "/", params);
    }

    /**
     * Returns null when params is null or empty or when building the URI throws, so callers may
     * hand a null URL on to postForJson. For example, params do=getloc and ct=2 give an http URL
     * on the root path with query do=getloc&ct=2, values UTF-8 form-encoded and no port because -1
     * leaves it out.
     */
    private String createUrl(String domain, String path, List<NameValuePair> params) {
        String url = null;

        if (null != params && params.size() > 0) {
            try {
                URI uri = URIUtils.createURI("http", domain, -1, path, URLEncodedUtils.format(params, HTTP.UTF_8), null);
                url = uri.toString();
            } catch (Exception e) {
            }
        }

        return url;
    }

    /**
     * 上报日志数据，并根据服务器返回的结果更新配置
     */
    public boolean reportLog(String info, boolean gzip) {
        // Query fields identify the call, SDK version, device and host app, while the log payload
        // itself goes into the POST body built below.
        List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();

        keyValuePairs.add(new KeyValuePair("do", "loclogapi"));
        keyValuePairs.add(new KeyValuePair("ct", "2"));
        keyValuePairs.add(new KeyValuePair("v", "sdk1.0"));
        keyValuePairs.add(new KeyValuePair("rv", SdkSettings.getInstance(context).sdkVersion));
        keyValuePairs.add(new KeyValuePair("imei", CodecUtils.getDeviceId(context)));

        // Mirrors the gzip argument that is also passed to postForJson for the body.
        keyValuePairs.add(new KeyValuePair("gzip", gzip ? "1" : "0"));

        // The from field joins the SDK source tag and the host app's version name with a colon.
        String strfrom = SdkSettings.getInstance(context).getSourceTag() + ":"
                + CodecUtils.getAppVersionName(context);
        keyValuePairs.add(new KeyValuePair("from", strfrom));
        keyValuePairs.add(new KeyValuePair("package", context.getPackageName()));
        String request_url = buildRequestUrl(keyValuePairs);

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        // A null info sends no data field at all rather than an empty one.
        if (info != null) {
            nvp.add(new KeyValuePair("data", info));
        }
        nvp.add(new KeyValuePair("appKey", SdkSettings.getInstance(context).appKey));
        // The token is derived from appKey followed by appSecret; if UTF-8 is reported
        // unsupported, the request still goes out without a token.
        try {
            TokenEncoder tk = new TokenEncoder();
            tk.setInput(SdkSettings.getInstance(context).appKey
                    + SdkSettings.getInstance(context).appSecret, "UTF-8");
            String token = tk.getToken();
            nvp.add(new KeyValuePair("token", token));
        } catch (UnsupportedEncodingException e) {
        }

        try {
            String strJSON = HttpClientHelper.getInstance(context)
                    .postForJson(request_url, nvp, gzip);
            // An empty reply, or one whose response field is missing (optInt gives 0) or not 100,
            // returns false without touching settings.
            if (TextUtils.isEmpty(strJSON)) {
                return false;
            }

            JSONObject jo = new JSONObject(strJSON);
            int responseCode = jo.optInt("response");

            if (responseCode != 100) {
                return false;
            }
            // A success reply with no data object still returns true and leaves settings
            // unchanged; missing data fields are stored as 0, which turns cdma and system off.
            JSONObject jo_data = jo.optJSONObject("data");
            if (null != jo_data) {
                int ntimeStamp = jo_data.optInt("timeStamp");
                int nstartTime = jo_data.optInt("start_time");
                int nendTime = jo_data.optInt("end_time");
                int ncdma = jo_data.optInt("cdma");
                int nSystem = jo_data.optInt("system");
                // The server timestamp is in seconds; casting to long before multiplying avoids
                // int overflow, for example 3000000 becomes 3000000000 milliseconds, beyond the
                // int range.
                SdkSettings.getInstance(context).setTimeStamp(
                        ((long) ntimeStamp) * 1000);
                SdkSettings.getInstance(context).setStartTime(nstartTime);
                SdkSettings.getInstance(context).setEndTime(nendTime);
                SdkSettings.getInstance(context).setCdma(ncdma != 0);
                SdkSettings.getInstance(context).setSystem(nSystem != 0);
            }
        } catch (Exception e) {
            // Any exception from the request or from JSON parsing is reported as false.
            return false;
        }
        return true;
    }

    /**
     * Returns null on any failure, otherwise the Address from parseAddress, which may hold only
     * default fields when the reply lacks usable data.
     */
    public Address queryAddress(LocationRequest req) {
        Address address = null;
        List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
        keyValuePairs.add(new KeyValuePair("do", "getloc"));
        keyValuePairs.add(new KeyValuePair("imei", CodecUtils.getDeviceId(context)));
        keyValuePairs.add(new KeyValuePair("geo", "10"));
        keyValuePairs.add(new KeyValuePair("ct", "2"));
        keyValuePairs.add(new KeyValuePair("v", "sdk1.0"));
        keyValuePairs.add(new KeyValuePair("rv", SdkSettings.getInstance(context).sdkVersion));
        // A null req throws NullPointerException here, outside any try. Without req.cell only
        // device and version fields go in the query, and phone types other than GSM and CDMA send
        // mcc and mnc without cell IDs or auth.
        if (req.cell != null) {
            keyValuePairs.add(new KeyValuePair("mcc", req.cell.mcc));
            keyValuePairs.add(new KeyValuePair("mnc", req.cell.mnc));

            int phone_type = CodecUtils.getPhoneType(context);
            if (phone_type == TelephonyManager.PHONE_TYPE_GSM) {

                // The GSM auth token is encoded from lac, then cid, then a fixed suffix; changing
                // that order or suffix changes the token.
                keyValuePairs.add(new KeyValuePair("cid", req.cell.cid));
                keyValuePairs.add(new KeyValuePair("lac", req.cell.lac));
                try {
                    TokenEncoder tk = new TokenEncoder();
                    tk.setInput(req.cell.lac + req.cell.cid
                            + "CRYPT_KEY_PLACEHOLDER", "UTF-8");
                    String token = tk.getToken();
                    keyValuePairs.add(new KeyValuePair("auth", token));
                } catch (UnsupportedEncodingException e) {
                }
            } else if (phone_type == TelephonyManager.PHONE_TYPE_CDMA) {
                // CDMA cells send bid, nid and sid instead, encoded in that order with the same
                // suffix for auth.
                keyValuePairs.add(new KeyValuePair("bid", req.cell.bid));
                keyValuePairs.add(new KeyValuePair("nid", req.cell.nid));
                keyValuePairs.add(new KeyValuePair("sid", req.cell.sid));
                try {
                    TokenEncoder tk = new TokenEncoder();
                    tk.setInput(req.cell.bid + req.cell.nid + req.cell.sid
                            + "CRYPT_KEY_PLACEHOLDER", "UTF-8");
                    String token = tk.getToken();
                    keyValuePairs.add(new KeyValuePair("auth", token));
                } catch (UnsupportedEncodingException e) {
                }

            }
        }

        String strfrom = SdkSettings.getInstance(context).getSourceTag()
                + ":" + CodecUtils.getAppVersionName(context);
        keyValuePairs.add(new KeyValuePair("from", strfrom));
        String request_url = buildRequestUrl(keyValuePairs);

        try {
            // Neighbor cells, Wi-Fi readings, GPS fields, appKey and token go in the POST body
            // rather than the query.
            List<NameValuePair> nvp = buildLocationParams(req);

            String strJSON = HttpClientHelper.getInstance(context)
                    .postForJson(request_url, nvp, false);
            // Empty replies and response codes other than 100 return null.
            if (TextUtils.isEmpty(strJSON)) {
                return address;
            }
            JSONObject jo = new JSONObject(strJSON);
            int responseCode = jo.optInt("response");
            if (responseCode != 100) {
                return address;
            }

            // parseAddress never returns null, so reaching here always yields a non-null Address.
            address = parseAddress(jo);

        } catch (Exception e) {
            return address;
        }

        return address;
    }

    /**
     * Array-style keys ending in [] repeat once per item, keeping each neighbor cell's lac, ci and
     * ss entries adjacent and in list order.
     */
    private List<NameValuePair> buildLocationParams(LocationRequest req) {

        //组织参数
        List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
        if (null != req.neighborCells) {
            int nsize = req.neighborCells.size();
            for (int i = 0; i < nsize; i++) {
                NeighborCell temp = req.neighborCells.get(i);
                KeyValuePair kv_lac = new KeyValuePair("nb_lac[]", temp.lac);
                KeyValuePair kv_ci = new KeyValuePair("nb_ci[]", temp.cid);
                KeyValuePair kv_ss = new KeyValuePair("nb_ss[]", temp.signalStrength);
                keyValuePairs.add(kv_lac);
                keyValuePairs.add(kv_ci);
                keyValuePairs.add(kv_ss);
            }
        }
        if (null != req.wifiList) {
            int nsize = req.wifiList.size();
            // At most five Wi-Fi networks are sent: a list of 8 sends its first 5 and a list of 3
            // sends all 3, so the list order decides which are kept.
            int npos = 5;
            int steps = (npos > nsize) ? nsize : npos;
            for (int i = 0; i < steps; i++) {
                WifiInfo temp = req.wifiList.get(i);
                KeyValuePair kv_mac = new KeyValuePair("wifi_mac[]", temp.mac);
                KeyValuePair kv_name = new KeyValuePair("wifi_name[]", temp.ssid);
                KeyValuePair kv_ss = new KeyValuePair("wifi_ss[]", temp.signalStrength);
                keyValuePairs.add(kv_mac);
                keyValuePairs.add(kv_name);
                keyValuePairs.add(kv_ss);
            }
        }
        // Coordinates, accuracy and source=1 are sent only when noGps is false.
        if (!req.noGps) {
            keyValuePairs.add(new KeyValuePair("lng", req.lng));
            keyValuePairs.add(new KeyValuePair("lat", req.lat));
            keyValuePairs.add(new KeyValuePair("acc", req.acc));
            keyValuePairs.add(new KeyValuePair("source", "1"));
        }
        // address=1 is always sent, followed by appKey and a token built the same way as in
        // reportLog; a failed encoding drops only the token.
        keyValuePairs.add(new KeyValuePair("address", "1"));
        keyValuePairs.add(new KeyValuePair("appKey", SdkSettings.getInstance(context).appKey));

        try {
            TokenEncoder tk = new TokenEncoder();
            tk.setInput(SdkSettings.getInstance(context).appKey + SdkSettings.getInstance(context).appSecret, "UTF-8");

            String token = tk.getToken();
            keyValuePairs.add(new KeyValuePair("token", token));
        } catch (UnsupportedEncodingException e) {
        }
        return keyValuePairs;
    }

    /**
     * Never returns null; an exception while reading keeps whatever fields were already filled and
     * returns the object anyway.
     */
    private Address parseAddress(JSONObject jo) {
        Address addr = new Address();
        try {
            JSONObject jo_data = jo.optJSONObject("data");

            if (null != jo_data) {
                // optString gives an empty string for missing keys, so the null checks below do
                // not trip and empty values skip parsing, leaving 0.
                String strLat = jo_data.optString("lat");
                String strLng = jo_data.optString("lng");
                String strAcc = jo_data.optString("ac");
                double dlat = 0;
                double dlng = 0;
                float facc = 0;

                if (strLat != null && !strLat.equals("")) {
                    // A plain number is used directly; otherwise the text goes through
                    // CodecUtils.decrypt and the result is parsed, an empty result meaning 0. A
                    // decrypted value that is not a number throws, and the outer catch ends
                    // parsing.
                    try {
                        dlat = Double.parseDouble(strLat);
                    } catch (Exception e) {
                        String strTmp = CodecUtils.decrypt(strLat);
                        if (strTmp.equals("")) {
                            dlat = 0;
                        } else {
                            dlat = Double.valueOf(strTmp);
                        }
                    }
                }

                // Longitude follows the same plain-then-decrypt rule as latitude.
                if (strLng != null && !strLng.equals("")) {
                    try {
                        dlng = Double.parseDouble(strLng);
                    } catch (Exception e) {
                        String strTmp = CodecUtils.decrypt(strLng);
                        if (strTmp.equals("")) {
                            dlng = 0;
                        } else {
                            dlng = Double.valueOf(strTmp);
                        }
                    }
                }
                // Accuracy follows the same rule, parsed as a float.
                if (strAcc != null && !strAcc.equals("")) {
                    try {
                        facc = Float.parseFloat(strAcc);
                    } catch (Exception e) {
                        String strTmp = CodecUtils.decrypt(strAcc);
                        if (strTmp.equals("")) {
                            facc = 0;
                        } else {
                            facc = Float.valueOf(strTmp);
                        }
                    }
                }
                // Coordinates are stored only when latitude and longitude are both non-zero, and
                // accuracy only with them, so a reply with lat 0 leaves all three at Address
                // defaults.
                if ((dlat != 0) && (dlng != 0)) {
                    addr.mLat = dlat;
                    addr.mLng = dlng;
                    addr.mAcc = facc;
                }

                JSONObject jo_addr = jo_data.optJSONObject("address");
                if (null != jo_addr) {
                    String strProvince = jo_addr.optString("provinceName");
                    String strCity = jo_addr.optString("cityName");
                    String strZone = jo_addr.optString("zoneName");
                    String strRoad = jo_addr.optString("roadName");
                    // When province and city names match, the city is blanked so it appears once:
                    // province and city "Shanghai" with zone "Xuhui" and road "Road A" give
                    // "ShanghaiXuhuiRoad A", with no separators.
                    if (strProvince.equals(strCity)) {
                        strCity = "";
                    }
                    addr.mAddress = strProvince + strCity + strZone + strRoad;
                }
            }
        } catch (Exception e) {
        }
        return addr;
    }

    /**
     * 调用坐标转换接口
     */
    public double[] convertCoordinates(double lat, double lng, String geo) {
        // Returns {lat, lng} on success or null otherwise; lat and lng travel as Java decimal
        // text, for example 31.2 as "31.2", and geo is passed through unchanged.
        double[] dVal = null;
        List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
        keyValuePairs.add(new KeyValuePair("do", "doLngLatapi"));
        keyValuePairs.add(new KeyValuePair("imei", CodecUtils.getDeviceId(context)));
        keyValuePairs.add(new KeyValuePair("lat", String.valueOf(lat)));
        keyValuePairs.add(new KeyValuePair("lng", String.valueOf(lng)));
        keyValuePairs.add(new KeyValuePair("geo", geo));
        keyValuePairs.add(new KeyValuePair("ct", "2"));
        keyValuePairs.add(new KeyValuePair("v", "sdk1.0"));
        keyValuePairs.add(new KeyValuePair("rv", SdkSettings.getInstance(context).sdkVersion));

        String strfrom = SdkSettings.getInstance(context).getSourceTag() + ":"
                + CodecUtils.getAppVersionName(context);
        keyValuePairs.add(new KeyValuePair("from", strfrom));

        String request_url = buildRequestUrl(keyValuePairs);

        try {

            // Only appKey and the token go in the body; if the token cannot be built, the request
            // is still sent without it.
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new KeyValuePair("appKey", SdkSettings.getInstance(context).appKey));

            try {
                TokenEncoder tk = new TokenEncoder();
                tk.setInput(SdkSettings.getInstance(context).appKey + SdkSettings.getInstance(context).appSecret, "UTF-8");
                String token = tk.getToken();
                nvp.add(new KeyValuePair("token", token));
            } catch (UnsupportedEncodingException e) {
            }
            String strJSON = HttpClientHelper.getInstance(context)
                    .postForJson(request_url, nvp, false);
            // Empty replies, codes other than 100 and any exception all yield null.
            if (TextUtils.isEmpty(strJSON)) {
                return null;
            }
            JSONObject jo = new JSONObject(strJSON);
            int responseCode = jo.optInt("response");
            if (responseCode != 100) {
                return null;
            }
            dVal = parseCoordinates(jo);
        } catch (Exception e) {
        }

        return dVal;
    }

    /**
     * -9999 marks a missing or unparsable value; if either coordinate ends up as -9999, null is
     * returned rather than a half-filled array.
     */
    private double[] parseCoordinates(JSONObject jo) {
        double[] dVal = null;
        try {
            JSONObject jo_data = jo.optJSONObject("data");
            if (jo_data == null) {
                return dVal;
            }
            double dLat = -9999;
            double dLng = -9999;
            String strLat = jo_data.optString("lat");
            String strLng = jo_data.optString("lng");
            if ((strLat != null) && !strLat.equals("")) {
                try {
                    dLat = Double.parseDouble(strLat);
                } catch (Exception e) {
                    dLat = -9999;
                }
            }
            if ((strLng != null) && !strLng.equals("")) {
                try {
                    dLng = Double.parseDouble(strLng);
                } catch (Exception e) {
                    dLng = -9999;
                }
            }

            if ((dLat == -9999) || (dLng == -9999)) {
                return null;
            }
            // Index 0 holds latitude and index 1 longitude, for example data lat "31.2" and lng
            // "121.5" give {31.2, 121.5}.
            dVal = new double[2];
            dVal[0] = dLat;
            dVal[1] = dLng;
        } catch (Exception e) {
        }

        return dVal;
    }

}
