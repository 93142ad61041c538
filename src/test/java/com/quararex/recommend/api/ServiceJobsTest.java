/*
 * Drives the SDK's background service, stats upload, notify check, package-list exchange, download
 * retries and install tracking through Robolectric. Each test starts work with an API call, an
 * activity setup or a queued download. It then passes time with pass and waits with pump or
 * settle, helpers from ProgramTest, until the expected traffic reaches the recorded server.
 * Assertions read the requests the server recorded for each path, shared preferences,
 * notifications and the in-memory lists of the RecommendManager singleton. The helpers at the
 * bottom queue downloads, read LocationManager's worker by reflection and pull one parameter out
 * of each recorded request.
 */
package com.quararex.recommend.api;

import static com.quararex.recommend.data.TestState.install;
import static com.quararex.recommend.data.TestState.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.quararex.location.LocationManager;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.task2.DownloadManager;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The background service's checks, the stats, the retry loops and install tracking, run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends ProgramTest {

    /**
     * Request path for the notes package at version 12. It matches the URL listed() builds:
     * ("com.example.notes", 12) gives .../apk/com.example.notes_12.apk.
     */
    private static final String NOTES_APK = "/apk/com.example.notes_12.apk";

    /**
     * Starting the service must also start the location worker, and stopping it must clear both
     * the four periodic tasks and that worker.
     */
    @Test
    public void theServiceRunsItsFourChecksWhenDueAndStopsThemAndLocation() throws Exception {
        RecommendAPI.startService(app, "app1", "key1");
        assertNotNull(locationWorker());
        // Back-dating the action-log upload time to 1 and writing "0" into tj.rc makes both upload
        // checks due, so one day of passed time yields two ulog requests.
        PrefUtil.put(app, "recommend_pref", "l_time_uploadactionlog", 1L);
        MiscUtil.writeFile("0", "tj.rc");

        pass(Duration.ofHours(24));
        // Waits for both the two ulog uploads and the applist request. The order asserted below is
        // the action log first, then app info.
        pump(() -> server.received("/api/ulog").size() == 2 && server.received("/api/applist").size() == 1);

        assertEquals(List.of("actionlog", "appinfo"), values(server.received("/api/ulog"), "_kind"));
        // No notify cursor has been stored yet, so the query sends timestamp "0".
        assertEquals(List.of("0"), values(server.received("/api/queryNotify"), "timestamp"));
        assertEquals(List.of("app1"), values(server.received("/api/applist"), "appid"));
        RecommendAPI.stopService(app);
        for (PeriodicTask task : new PeriodicTask[] { RecommendService.actionLogTask, RecommendService.appInfoTask,
                RecommendService.notifyTask, RecommendService.appListTask }) {
            // After stopService, none of the four tasks may still be posted on the service
            // handler.
            assertFalse(RecommendService.handler.hasCallbacks(task));
        }
        assertNull(locationWorker());
    }

    @Test
    public void oneStopEndsTheChecksHoweverOftenTheServiceStarted() throws Exception {
        RecommendAPI.startService(app, "app1", "key1");
        RecommendAPI.startService(app, "app1", "key1");
        RecommendAPI.stopService(app);
        // The same back-dating as the first test would make every check due, so an empty request
        // record shows the checks are no longer running.
        PrefUtil.put(app, "recommend_pref", "l_time_uploadactionlog", 1L);
        MiscUtil.writeFile("0", "tj.rc");

        // Passes 25 hours, more than the 24 the first test needs to see all the checks fire.
        pass(Duration.ofHours(25));
        settle();

        for (String path : new String[] { "/api/ulog", "/api/queryNotify", "/api/applist" }) {
            assertTrue(path, server.received(path).isEmpty());
        }
    }

    @Test
    public void statsAreCountedPerHourThenUploadedByTheServiceAndCleared() throws Exception {
        // Stat keys are this hour prefix plus an event name, for example the prefix followed by
        // "crash".
        String slot = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date()) + "|";
        SharedPreferences stats = app.getSharedPreferences("recommend_stat_prefs", 0);
        RecommendAPI.startService(app, "app1", "key1");
        RecommendAPI.onCrash();
        RecommendAPI.onCrash();
        // Two crash reports in the same hour add up under one key.
        assertEquals(2, stats.getInt(slot + "crash", 0));
        PrefUtil.put(app, "recommend_pref", "l_time_uploadactionlog", 1L);

        pass(Duration.ofHours(24));
        // The upload has happened once the stored upload time moves past the back-dated value of
        // 1.
        pump(() -> PrefsUtil.getUploadLogTime(app) > 1L);

        assertTrue(server.received("/api/ulog").get(0).get("_log").contains("\"" + slot + "crash\":2"));
        // After upload the counter is removed from the stats preferences rather than reset to
        // zero.
        assertFalse(stats.contains(slot + "crash"));
        // ISO-8859-1 maps each byte to one char, so the multipart text can be split by string
        // search. The delimiter is the first line with its CRLF, that is "--" plus the boundary.
        String body = new String(server.bodies("/api/ulog").get(0), StandardCharsets.ISO_8859_1);
        String delimiter = body.substring(0, body.indexOf("\r\n") + 2);
        assertFalse(body.startsWith(delimiter + delimiter)); // no empty first part
        assertTrue(body.endsWith(delimiter.replace("\r\n", "--\r\n"))); // closed by the last delimiter
    }

    @Test
    public void installedUserAppsAreUploadedOnceACalendarWeekEvenAfterAReport() throws Exception {
        // One user app and one app flagged as system. Only the user app may appear in the upload.
        install("com.example.notes", 12, 0);
        install("com.example.system", 1, ApplicationInfo.FLAG_SYSTEM);
        RecommendAPI.init(app, "app1", "key1");
        // Records the last app-info upload as exactly one week ago: 7 × 86400000 = 604800000 ms.
        MiscUtil.writeFile(String.valueOf(System.currentTimeMillis() - 7 * 86400000L), "tj.rc");
        Robolectric.buildActivity(AppListActivity.class).setup();
        // Opening the list sends a dreport first, so the app-info upload below comes after a
        // report.
        pump(() -> server.received("/api/dreport").size() == 1);
        settle();

        pass(Duration.ofSeconds(10));
        pump(() -> server.received("/api/ulog").size() == 1);

        String log = server.received("/api/ulog").get(0).get("_log");
        assertEquals("appinfo", server.received("/api/ulog").get(0).get("_kind"));
        // Each package maps to a string that starts with its version code and a bar, here "12|".
        assertTrue(log.contains("\"com.example.notes\":\"12|"));
        assertFalse(log.contains("com.example.system"));
        settle();
        // This RecommendManager is a different class from the imported data one, hence the full
        // name. Right after the upload it must report the app-info check as not due.
        assertFalse(com.quararex.recommend.RecommendManager.checkAppInfo(app, null));
    }

    @Test
    public void theNotifyMessageIsShownAsANotificationOpeningItsLinkAndTheCursorIsKept() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        RecommendAPI.startService(app, "app1", "key1");

        pass(Duration.ofHours(6));
        // Six hours of passed time reach the notify check, and its message is shown as one
        // notification.
        pump(() -> shadowOf(nm).size() == 1);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("本周精选：5 款好用的工具应用", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Tapping the notification views the message's link.
        assertEquals(Uri.parse("http://h5.appstore.example/2000/index.html#notice"), open.getData());
        // The cursor from the server's answer is stored under l_timestamp_notify.
        assertEquals(1718000000000L, PrefsUtil.readTimestamp(app, "l_timestamp_notify"));

        nm.cancelAll();
        // Clears the shown notification and back-dates the notify check so it runs again.
        PrefUtil.put(app, "recommend_pref", "l_time_notifyad", 1L);
        pass(Duration.ofHours(6));
        pump(() -> server.received("/api/queryNotify").size() == 2);
        settle();
        // The second query carries the stored cursor instead of "0", and no new notification
        // follows it.
        assertEquals("1718000000000", server.received("/api/queryNotify").get(1).get("timestamp"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void thePackageNameListIsFetchedWeeklyAndSentBackAsPaknames() throws Exception {
        install("com.example.notes", 12, 0);
        // Chess is flagged as system, so it may be stored in the package-name list but is never
        // sent back as installed.
        install("com.example.chess", 118, ApplicationInfo.FLAG_SYSTEM);
        RecommendAPI.init(app, "app1", "key1");
        // The first applist answer fails with 500. The request is still recorded, so the count
        // below includes it.
        server.failNext("/api/applist", 500);
        Robolectric.buildActivity(AppListActivity.class).setup();
        pass(Duration.ofSeconds(10));
        // The package-name list has been fetched and stored once it contains chess.
        pump(() -> PrefUtil.get(app, "recommend_pref", "s_apppkg_names").contains("com.example.chess"));

        Robolectric.buildActivity(AppListActivity.class).setup();
        pump(() -> server.received("/api/applist").size() == 2);
        pass(Duration.ofSeconds(10));
        settle();

        // No names were stored when the first applist was sent, so it has no paknames. The second
        // carries only the installed user app.
        assertNull(server.received("/api/applist").get(0).get("paknames"));
        assertEquals("com.example.notes", server.received("/api/applist").get(1).get("paknames"));
        assertEquals(1, server.received("/api/packagelist").size());
    }

    @Test
    public void failedDownloadsAreRetriedByTheCheckLoopAndWifiWaitingOnesStartWhenWifiComes() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        RecommendAPI.init(app, "app1", "key1");
        // The first APK request fails, so the download ends FAILED before any retry.
        server.failNext(NOTES_APK, 500);
        DownloadInfo failed = download("1001", "com.example.notes", 12);
        pump(() -> failed.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED);

        // Two minutes let the check loop retry the failed download. The server then sees a second
        // request for the same APK.
        pass(Duration.ofMinutes(2));
        pump(() -> failed.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED);
        assertEquals(2, server.received(NOTES_APK).size());

        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network with Wi-Fi-only downloading switched on, a new download waits
        // instead of starting.
        PrefUtil.put(app, "recommend_settings_prefs", "b_wifi_download", 1);
        DownloadInfo waiting = download("1005", "com.example.chess", 118);
        settle();
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, waiting.nStatus);
        network(ConnectivityManager.TYPE_WIFI);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        // Wi-Fi comes back, is enabled, and the state-change broadcast is sent, which lets the
        // waiting download start.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        pass(Duration.ofSeconds(20));
        pump(() -> waiting.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED);
        assertTrue(new File(waiting.strLocalPath).length() > 0);
    }

    @Test
    public void packageBroadcastsUpdateInstallStatesReportThemAndClearAFinishedDownload() throws Exception {
        RecommendManager state = RecommendManager.getInstance();
        // Weather is installed at 300 before the list loads, so its list entry shows as needing an
        // update. Replacing it with 305 later makes it INSTALLED.
        install("com.example.weather", 300, 0);
        RecommendAPI.init(app, "app1", "key1");
        Robolectric.buildActivity(AppListActivity.class).setup();
        // The list screen has loaded when the singleton holds five apps.
        pump(() -> state.appInfoList.getSize() == 5);
        AppInfo notes = state.getAppInfo("1001");
        AppInfo weather = state.getAppInfo("1002");
        DownloadInfo done = download("1001", "com.example.notes", 12);
        pump(() -> done.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED);
        settle();
        assertEquals(AppInfo.INSTALL_STATUS_DOWNLOADED, notes.installStatus);
        assertEquals(AppInfo.INSTALL_STATUS_UNUPDATE, weather.installStatus);
        // Remembers the dreport count so that the three broadcasts below are counted from this
        // point.
        int reports = server.received("/api/dreport").size();

        install("com.example.notes", 12, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        pump(() -> server.received("/api/dreport").size() == reports + 1);
        // Installing the downloaded package drops its DownloadInfo from the in-memory list.
        assertNull(state.downloadList.getDownloadInfo("1001"));
        shadowOf(app.getPackageManager()).deletePackage("com.example.notes");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        pump(() -> server.received("/api/dreport").size() == reports + 2);
        install("com.example.weather", 305, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.weather")));
        pump(() -> server.received("/api/dreport").size() == reports + 3);

        List<Map<String, String>> sent = server.received("/api/dreport").subList(reports, reports + 3);
        // Each broadcast yields one report in order: add, remove, replace. The app ids are 1001,
        // 1001 and 1002.
        assertEquals(List.of("install", "uninstall", "update_install"), values(sent, "status"));
        assertEquals(List.of("1001", "1001", "1002"), values(sent, "appreco"));
        assertEquals(AppInfo.INSTALL_STATUS_UNINSTALL, notes.installStatus);
        assertEquals(AppInfo.INSTALL_STATUS_INSTALLED, weather.installStatus);
        // The finished download is also removed from the database, not only from memory.
        assertNull(state.database.getAllDownloads().getDownloadInfo("1001"));
    }

    /**
     * Builds a visible AppInfo whose download URL comes from the package and version. It adds the
     * entry to the singleton list so addTask can find it.
     */
    private AppInfo listed(String id, String pkg, int versionCode) {
        AppInfo info = new AppInfo();
        info.appId = id;
        info.name = pkg;
        info.pkgName = pkg;
        info.pkgVersionCode = versionCode;
        info.isShowInList = true;
        info.downloadUrl = "http://res.recommend.example/apk/" + pkg + "_" + versionCode + ".apk";
        RecommendManager.getInstance().appInfoList.addAppInfo(info);
        return info;
    }

    /** Queues the app's download as its download button does. */
    private DownloadInfo download(String id, String pkg, int versionCode) {
        // Reuses the app already loaded by the list screen when there is one, otherwise lists a
        // new entry. Tests poll the returned DownloadInfo, the one registered under the id, for
        // its status.
        AppInfo info = RecommendManager.getInstance().appInfoList.getAppInfo(id);
        DownloadManager.getInstance().addTask(info != null ? info : listed(id, pkg, versionCode), null);
        return RecommendManager.getInstance().downloadList.getDownloadInfo(id);
    }

    /**
     * Reads LocationManager's private static worker field. It is non-null while location runs and
     * null after stopService.
     */
    private static Object locationWorker() throws Exception {
        Field worker = LocationManager.class.getDeclaredField("worker");
        worker.setAccessible(true);
        return worker.get(null);
    }

    /**
     * Collects the key's value from each recorded request in order, with null for requests that
     * lack the key.
     */
    private static List<String> values(List<Map<String, String>> requests, String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> r : requests) {
            values.add(r.get(key));
        }
        return values;
    }
}
