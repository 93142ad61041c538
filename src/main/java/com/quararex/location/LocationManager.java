/*
 * Runs one background location pass for each accepted startLocation call. The settings singleton
 * is updated first. A worker thread then gathers the serving and neighbor cells, a Wi-Fi scan list
 * sorted by signal and the last GPS fix into a LocationRequest, and passes it to
 * LocationApiClient. The static worker field is read and written only under the class lock, and a
 * new thread is started only when the field holds no live one. Each collection step catches its
 * own SecurityException, so a missing permission blanks only that part of the request.
 */
package com.quararex.location;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quararex.location.basetype.LocationRequest;
import com.quararex.location.basetype.NeighborCell;
import com.quararex.location.basetype.WifiInfo;
import com.quararex.location.config.SdkSettings;
import com.quararex.location.http.LocationApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位入口：保存配置，在后台线程收集基站、Wi-Fi 和 GPS 信息并向定位服务发起一次定位请求
 */
public class LocationManager {

    private static final String TAG = LocationManager.class.getName();

    /**
     * Shared by startLocation and stopLocation. Both are synchronized on the class, so the alive
     * check and the reassignment cannot interleave.
     */
    private static Thread worker = null;

    private LocationManager() {
    }

    /**
     * appId 作为请求中的 appKey 明文上传，appKey 作为密钥只参与 token 计算。
     * mode 目前只有一种行为，不影响处理。上一次定位还没结束时只更新配置。
     */
    public static synchronized void startLocation(Context context, String sourceTag, String appId,
            String appKey, String mode) {
        // A null context is ignored, and the settings are left unchanged as well.
        if (context == null) {
            return;
        }
        // Using the application context keeps the worker thread and the singletons it reaches from
        // holding the caller's context. A null result falls back to the given context.
        final Context appContext = (context.getApplicationContext() != null)
                ? context.getApplicationContext() : context;
        SdkSettings settings = SdkSettings.getInstance(appContext);
        settings.setSourceTag(sourceTag);
        settings.appKey = (appId == null) ? "" : appId;
        settings.appSecret = (appKey == null) ? "" : appKey;

        // While a pass is running, this call changes only the settings written above.
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread("quararex-location") {
            @Override
            public void run() {
                try {
                    LocationRequest req = collect(appContext);
                    // Interruption is checked only here. Collection is not cut short, and a
                    // request already inside queryAddress is not cancelled.
                    if (!isInterrupted()) {
                        LocationApiClient.getInstance(appContext).queryAddress(req);
                    }
                } catch (Exception e) {
                    // Any exception, including one from queryAddress, is logged and ends the
                    // thread. Nothing reaches the caller.
                    Log.w(TAG, "location failed", e);
                }
            }
        };
        worker.start();
    }

    /**
     * 停止后台定位；已经发出的网络请求会自行结束，但不再发起新的请求
     */
    public static synchronized void stopLocation() {
        if (worker != null) {
            worker.interrupt();
            // Clearing the field lets the next startLocation begin a fresh thread without waiting
            // for the interrupted one to finish.
            worker = null;
        }
    }

    /**
     * Steps run in a fixed order. Fields that a throwing step never reaches keep their defaults:
     * null lists and noGps true.
     */
    private static LocationRequest collect(Context context) {
        LocationRequest req = new LocationRequest();
        try {
            readCells(context, req);
        } catch (SecurityException e) {
            // 没有定位权限
        }
        try {
            readWifi(context, req);
        } catch (SecurityException e) {
            // 没有定位或 Wi-Fi 权限
        }
        try {
            readGps(context, req);
        } catch (SecurityException e) {
            // 没有定位权限
        }
        return req;
    }

    /**
     * The first registered cell becomes req.cell, with mcc and mnc split from the operator code;
     * for example, "12345" gives "123" and "45". Every other cell with both lac and cid becomes a
     * neighbor. CDMA cells have no lac or cid, so they appear only as the serving cell. A null
     * list leaves both fields null.
     */
    private static void readCells(Context context, LocationRequest req) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        List<CellInfo> infos = tm.getAllCellInfo();
        if (infos == null) {
            return;
        }
        String operator = tm.getNetworkOperator();
        List<NeighborCell> neighbors = new ArrayList<NeighborCell>();
        for (CellInfo info : infos) {
            NeighborCell cell = new NeighborCell();
            if (info instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                cell.lac = value(id.getLac());
                cell.cid = value(id.getCid());
            } else if (info instanceof CellInfoWcdma) {
                CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                cell.lac = value(id.getLac());
                cell.cid = value(id.getCid());
            } else if (info instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                cell.lac = value(id.getTac());
                cell.cid = value(id.getCi());
            } else if (info instanceof CellInfoCdma) {
                CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
                cell.bid = value(id.getBasestationId());
                cell.nid = value(id.getNetworkId());
                cell.sid = value(id.getSystemId());
            } else {
                // Unknown cell types are dropped before their signal is read.
                continue;
            }
            cell.signalStrength = value(info.getCellSignalStrength().getDbm());
            if (info.isRegistered() && req.cell == null) {
                if (operator != null && operator.length() > 3) {
                    cell.mcc = operator.substring(0, 3);
                    cell.mnc = operator.substring(3);
                }
                req.cell = cell;
            } else if (cell.lac != null && cell.cid != null) {
                neighbors.add(cell);
            }
        }
        req.neighborCells = neighbors;
    }

    /**
     * Leaves wifiList null when Wi-Fi is off or no scan list is returned. Otherwise every result
     * is kept.
     */
    private static void readWifi(Context context, LocationRequest req) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null || !wm.isWifiEnabled()) {
            return;
        }
        List<ScanResult> results = wm.getScanResults();
        if (results == null) {
            return;
        }
        // Sorting a copy leaves WifiManager's list as it is. compare(b, a) orders by descending
        // level, so -40 comes before -70.
        List<ScanResult> sorted = new ArrayList<ScanResult>(results);
        sorted.sort((a, b) -> Integer.compare(b.level, a.level));
        List<WifiInfo> wifiList = new ArrayList<WifiInfo>();
        for (ScanResult result : sorted) {
            WifiInfo wifi = new WifiInfo();
            wifi.mac = result.BSSID;
            wifi.ssid = result.SSID;
            wifi.signalStrength = String.valueOf(result.level);
            wifiList.add(wifi);
        }
        req.wifiList = wifiList;
    }

    /**
     * Reads only the GPS provider's cached fix and requests no new one. Without a fix, lat, lng
     * and acc stay null and noGps stays true.
     */
    private static void readGps(Context context, LocationRequest req) {
        android.location.LocationManager lm =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        Location location = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        if (location == null) {
            return;
        }
        req.lat = String.valueOf(location.getLatitude());
        req.lng = String.valueOf(location.getLongitude());
        req.acc = String.valueOf(location.getAccuracy());
        req.noGps = false;
    }

    /** CellInfo.UNAVAILABLE 表示取不到，返回 null */
    private static String value(int v) {
        return (v == CellInfo.UNAVAILABLE) ? null : String.valueOf(v);
    }
}
