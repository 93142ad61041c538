/*
 * Robolectric tests for the location library. Each test first resets the three library singletons
 * through reflection and starts a StubServer as the HTTP proxy. It then drives either
 * LocationManager.startLocation, which reads cells, wifi and GPS from shadowed system services and
 * sends its request asynchronously, or the LocationApiClient calls queryAddress,
 * convertCoordinates and reportLog, which answer directly. Assertions read back the parameters the
 * stub recorded for path "/", and for reportLog the SharedPreferences the client wrote. tearDown
 * stops location before stopping the server, so background work from one test cannot reach the
 * next.
 */
package com.quararex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;

import com.quararex.location.basetype.Address;
import com.quararex.location.basetype.LocationRequest;
import com.quararex.location.basetype.NeighborCell;
import com.quararex.location.config.SdkSettings;
import com.quararex.location.http.HttpClientHelper;
import com.quararex.location.http.LocationApiClient;
import com.quararex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * One provider name is used both to build the fix and to register it as the last known
     * location, so the two must match.
     */
    private static final String GPS = android.location.LocationManager.GPS_PROVIDER;

    private Application app;
    private StubServer server;
    /**
     * Built in setUp only after the singletons are cleared, so it is bound to this test's
     * application.
     */
    private LocationApiClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the library's singletons keep the context of the test that first made them
        for (Class<?> c : new Class<?>[] {LocationApiClient.class, HttpClientHelper.class, SdkSettings.class}) {
            // Each of the three classes must declare a static field named exactly "instance".
            // Nulling it makes the next getInstance build a fresh object. A missing field throws
            // NoSuchFieldException and fails setUp.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = StubServer.start();
        // From here on the library's HTTP traffic goes through the stub, which records each
        // request's parameters by path for received("/").
        server.useAsProxy();
        client = LocationApiClient.getInstance(app);
    }

    @After
    public void tearDown() {
        // Runs before server.stop so that any location work still under way is ended while the
        // stub is still up.
        LocationManager.stopLocation();
        server.stop();
    }

    @Test
    public void startLocationSendsTheCellsWifiAndGpsTheDeviceReports() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("46000");
        shadowOf(tm).setAllCellInfo(Arrays.asList(gsm(true, 4096, 12345, -70), gsm(false, 4097, 222, -90)));
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        List<ScanResult> scans = new ArrayList<>();
        // i = 0..5 gives BSSIDs ending 50..55 with RSSI -90..-85, so the last scan is the
        // strongest and the first the weakest.
        for (int i = 0; i < 6; i++) {
            scans.add(new WifiScanResultBuilder().setBssid("00:11:22:33:44:5" + i).setSsid("\"ap" + i + "\"").setRssi(-90 + i).build());
        }
        shadowOf(wm).setScanResults(scans);
        Location gps = new Location(GPS);
        gps.setLatitude(31.2304);
        gps.setLongitude(121.4737);
        gps.setAccuracy(12);
        // The last-known GPS fix supplies the lat and lng the request is expected to carry.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setLastKnownLocation(GPS, gps);

        // as RecommendService starts it
        LocationManager.startLocation(app, "SNRecommend", "YOUR_LOCATION_APP_ID", "YOUR_LOCATION_APP_KEY", "0");

        // Waits for exactly one request, since awaitGeo fails on more as well as on fewer.
        Map<String, String> r = awaitGeo(1).get(0);
        assertEquals("api.geoservice.example", r.get("_host"));
        assertEquals("getloc", r.get("do"));
        // The source name passed to startLocation, followed by ":1.0.6".
        assertEquals("SNRecommend:1.0.6", r.get("from"));
        // The operator string "46000" is split into mcc "460" (first three digits) and mnc "00"
        // (the rest).
        assertEquals("460", r.get("mcc"));
        assertEquals("00", r.get("mnc"));
        // The serving lac and cid come from the registered cell, 4096/12345. The unregistered cell
        // 4097/222 turns up only in the nb_ lists.
        assertEquals("4096", r.get("lac"));
        assertEquals("12345", r.get("cid"));
        // The digest input is lac then cid then a fixed string: "4096" + "12345" +
        // "CRYPT_KEY_PLACEHOLDER".
        assertEquals(md5("409612345CRYPT_KEY_PLACEHOLDER"), r.get("auth"));
        assertEquals("4097", r.get("nb_lac[]"));
        assertEquals("222", r.get("nb_ci[]"));
        // Only five of the six networks are sent, ordered strongest first (-85 down to -89). The
        // -90 network ending in 50 is dropped. The recorded map shows the repeated values joined
        // by commas.
        assertEquals("00:11:22:33:44:55,00:11:22:33:44:54,00:11:22:33:44:53,00:11:22:33:44:52,00:11:22:33:44:51",
                r.get("wifi_mac[]"));
        assertEquals("31.2304", r.get("lat"));
        assertEquals("121.4737", r.get("lng"));
        // The appKey parameter carries the third startLocation argument, the app id. The token
        // below is MD5 of the id followed by the key.
        assertEquals("YOUR_LOCATION_APP_ID", r.get("appKey"));
        assertEquals(md5("YOUR_LOCATION_APP_IDYOUR_LOCATION_APP_KEY"), r.get("token"));
    }

    @Test
    public void stopLocationWhileTheDeviceIsReadKeepsTheRequestFromBeingSent() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the anonymous list record the reading thread for the test to
        // join.
        Thread[] worker = new Thread[1];
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        shadowOf(wm).setScanResults(new ArrayList<ScanResult>() {
            // toArray is where the library reads the scan list. Blocking here holds the worker in
            // the middle of reading the device, so stopLocation lands exactly then.
            @Override
            public Object[] toArray() {
                worker[0] = Thread.currentThread();
                reading.countDown();
                try {
                    // The bounded wait keeps a broken test from hanging forever.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.toArray();
            }
        });

        LocationManager.startLocation(app, "SNRecommend", "id", "key", "0");
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        // The order matters: stop first, then release the worker. After the release the worker
        // must notice the stop and skip sending.
        LocationManager.stopLocation();
        release.countDown();
        worker[0].join(5000);

        // The worker ended within the 5 s join, and the stub saw no request at all.
        assertFalse(worker[0].isAlive());
        assertTrue(server.received("/").isEmpty());
    }

    @Test
    public void queryAddressDecodesTheCodedCoordinatesAndJoinsTheAddress() {
        LocationRequest req = new LocationRequest();
        req.cell = cell("460", "00");
        req.cell.lac = "4096";
        req.cell.cid = "12345";
        // With noGps false the lat, lng and acc strings go into the request. The stub's answer
        // must come back as the same values: 31.2304, 121.4737, and "12.5" as 12.5f.
        req.noGps = false;
        req.lat = "31.2304";
        req.lng = "121.4737";
        req.acc = "12.5";

        Address addr = client.queryAddress(req);

        assertEquals(31.2304, addr.mLat, 1e-9);
        assertEquals(121.4737, addr.mLng, 1e-9);
        assertEquals(12.5f, addr.mAcc, 0);
        // The stub's address parts arrive as one joined string.
        assertEquals("上海市黄浦区南京东路", addr.mAddress);
    }

    @Test
    public void queryAddressOnACdmaPhoneSignsTheCdmaCell() {
        // With the phone type set to CDMA, the cell is identified by bid, nid and sid rather than
        // by lac and cid.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        LocationRequest req = new LocationRequest();
        req.cell = cell("460", "03");
        req.cell.bid = "3001";
        req.cell.nid = "14";
        req.cell.sid = "13824";

        Address addr = client.queryAddress(req);

        Map<String, String> r = server.received("/").get(0);
        assertEquals("3001", r.get("bid"));
        // The request carries bid, and no cid key is sent.
        assertNull(r.get("cid"));
        assertNotNull(addr.mAddress);
        assertNotEquals(0, addr.mLat, 0);
    }

    @Test
    public void convertCoordinatesReturnsTheServersShiftedPoint() {
        // "10" is passed through as the geo parameter.
        double[] p = client.convertCoordinates(39.908692, 116.397477, "10");

        assertEquals("10", server.received("/").get(0).get("geo"));
        assertEquals(39.908692, p[0], 0.01);
        assertEquals(116.397477, p[1], 0.01);
        // The result lies within 0.01 of the input but differs by more than 1e-5, so the point
        // really was shifted and not echoed back.
        assertNotEquals(39.908692, p[0], 1e-5);
    }

    @Test
    public void reportLogStoresTheSettingsTheServerSends() {
        long now = System.currentTimeMillis();

        // The second argument true is sent as gzip "1".
        assertTrue(client.reportLog("log-data", true));

        Map<String, String> r = server.received("/").get(0);
        assertEquals("loclogapi", r.get("do"));
        assertEquals("log-data", r.get("data"));
        assertEquals("1", r.get("gzip"));
        SharedPreferences prefs = app.getSharedPreferences("com.quararex.location.settings", 0);
        // The defaults -1 and true differ from the expected values, so a missing key fails the
        // assertion.
        assertEquals(8, prefs.getInt("startTime", -1));
        assertEquals(22, prefs.getInt("endTime", -1));
        assertFalse(prefs.getBoolean("cdma", true));
        assertFalse(prefs.getBoolean("system", true));
        // timeStamp must lie within 5 s of the moment the test began.
        assertEquals(now, prefs.getLong("timeStamp", 0), 5000);
    }

    @Test
    public void answersOtherThanSuccessGiveNoResult() {
        assertNull(client.queryAddress(new LocationRequest()));   // response 104: nothing to locate
        assertNull(client.convertCoordinates(39.9, 116.4, null)); // response 101: no geo
        // The next request to "/" gets HTTP 500, so reportLog returns false.
        server.failNext("/", 500);
        assertFalse(client.reportLog("log-data", false));

        // All three calls reached the stub even though none gave a result.
        assertEquals(3, server.received("/").size());
        // No settings key was written after the failed report.
        assertFalse(app.getSharedPreferences("com.quararex.location.settings", 0).contains("startTime"));
    }

    private static CellInfo gsm(boolean registered, int lac, int cid, int dbm) {
        // The dbm value is passed as the first constructor argument of the GSM signal strength,
        // and only a registered cell counts as the serving cell.
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(lac).setCid(cid).build())
                .setCellSignalStrength(new CellSignalStrengthGsm(dbm, 0, 0)).build();
    }

    private static NeighborCell cell(String mcc, String mnc) {
        NeighborCell cell = new NeighborCell();
        cell.mcc = mcc;
        cell.mnc = mnc;
        return cell;
    }

    private List<Map<String, String>> awaitGeo(int count) throws InterruptedException {
        // Polls every 50 ms, up to 200 times (about 10 s), and stops as soon as count requests
        // have arrived.
        for (int i = 0; i < 200 && server.received("/").size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, server.received("/").size());
        return server.received("/");
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // BigInteger(1, d) reads the digest as positive, and %032x pads it to 32 lowercase hex
        // digits so leading zeros are kept.
        return String.format("%032x", new BigInteger(1, d));
    }
}
