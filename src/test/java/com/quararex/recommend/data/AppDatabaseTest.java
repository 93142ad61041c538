/*
 * Checks how AppDatabase saves and reloads downloads, app info and key-value pairs on
 * Robolectric's SQLite. Each test takes the database from a freshly reset TestState and closes it
 * through TestState.clear afterwards. The builders fill every field with fixed values, so reloaded
 * objects can be compared field by field. rows() counts rows through a separate DatabaseHelper,
 * which proves that a second save updates a row rather than adding one.
 */
package com.quararex.recommend.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.KeyValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Set anew before each test and closed after it through TestState.
     */
    private AppDatabase db;

    @Before
    public void setUp() {
        // reset opens a new AppDatabase over the test application on the singleton, and the test
        // uses that one.
        db = TestState.reset().database;
    }

    @After
    public void tearDown() {
        TestState.clear();
    }

    /**
     * Saving the same download twice with changed fields must keep one row, keyed by strAppKey,
     * that holds the later values.
     */
    @Test
    public void savedDownloadIsUpdatedInPlaceByAppKeyAndReloadsItsFields() {
        DownloadInfo info = download("k1", DownloadInfo.DOWNLOAD_STATUS_FINISHED);
        db.saveDownload(info);
        info.nFileDownloadedSize = 2048;
        info.bWiFiDownload = true;
        db.saveDownload(info);

        DownloadInfoList all = db.getAllDownloads();
        assertEquals(1, all.getSize());
        DownloadInfo loaded = all.getAt(0);
        assertEquals("k1", loaded.strAppKey);
        assertEquals(77, loaded.nCookie);
        assertEquals("Title", loaded.strFileTitle);
        assertEquals("p.k1", loaded.strPkgName);
        assertEquals(3, loaded.nPkgVersionCode);
        assertEquals(4096, loaded.nFileSize);
        assertEquals(2048, loaded.nFileDownloadedSize);
        assertEquals("http://h/k1.apk", loaded.strFileUrl);
        assertEquals("/d/k1.apk", loaded.strLocalPath);
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FINISHED, loaded.nStatus);
        assertTrue(loaded.bWiFiDownload);

        // Deleting by the same key leaves no download rows.
        db.deleteDownloadByKey("k1");
        assertEquals(0, db.getAllDownloads().getSize());
    }

    /**
     * A download left RUNNING or WAITING reloads as FAILED. One waiting for Wi-Fi keeps its state.
     */
    @Test
    public void runningAndQueuedDownloadsReloadAsFailed() {
        db.saveDownload(download("run", DownloadInfo.DOWNLOAD_STATUS_RUNNING));
        db.saveDownload(download("queued", DownloadInfo.DOWNLOAD_STATUS_WAITING));
        db.saveDownload(download("wifi", DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI));

        DownloadInfoList all = db.getAllDownloads();
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FAILED, all.getDownloadInfo("run").nStatus);
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FAILED, all.getDownloadInfo("queued").nStatus);
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, all.getDownloadInfo("wifi").nStatus);
    }

    @Test
    public void appInfoRoundTripsAndOnlyShownRowsAreListed() {
        AppInfo shown = app("a", true);
        db.saveAppInfoFull(shown);
        // The hidden app is stored but must stay out of both shown-app queries.
        db.saveAppInfoFull(app("hidden", false));

        AppInfo loaded = db.getAppInfo("a");
        assertEquals("Name a", loaded.name);
        assertEquals("p.a", loaded.pkgName);
        assertEquals(9, loaded.pkgVersionCode);
        assertEquals(4, loaded.sortNo);
        assertEquals(123456789L, loaded.createTime);
        assertEquals("http://h/a.apk", loaded.downloadUrl);
        assertEquals("1.2MB", loaded.pkgSize);
        assertTrue(loaded.isShowInList);
        // app() leaves isNew at its default, and it reloads as false.
        assertFalse(loaded.isNew);
        assertEquals(Arrays.asList("a"), db.getShownAppIds());
        assertEquals(1, db.getShownAppInfos().getSize());

        // Re-saving the same appid must update the row in place: one row, with the new name and
        // flag.
        shown.isNew = true;
        shown.name = "Renamed";
        db.saveAppInfoFull(shown);
        assertEquals(1, rows("r_appinfo", "appid='a'"));
        assertTrue(db.getAppInfo("a").isNew);
        assertEquals("Renamed", db.getAppInfo("a").name);
    }

    @Test
    public void keyValueIsInsertedThenUpdatedByKey() {
        // The second save under the same key replaces value and expire instead of adding a row.
        db.saveKeyValue(keyValue("k", "v1", 10L));
        db.saveKeyValue(keyValue("k", "v2", 20L));

        KeyValue loaded = db.getKeyValue("k");
        assertEquals("v2", loaded.value);
        assertEquals(20L, loaded.expire);
        assertEquals(1, rows("r_appkeyvalue", "key='k'"));
        // An unknown key gives null, not an empty KeyValue.
        assertNull(db.getKeyValue("missing"));
    }

    /**
     * Fills every saved download field except the downloaded size and the Wi-Fi flag, which the
     * first test sets itself.
     */
    private static DownloadInfo download(String key, int status) {
        DownloadInfo info = new DownloadInfo();
        info.strAppKey = key;
        info.nCookie = 77;
        info.strFileTitle = "Title";
        info.strPkgName = "p." + key;
        info.nPkgVersionCode = 3;
        info.nFileSize = 4096;
        info.strFileUrl = "http://h/" + key + ".apk";
        info.strLocalPath = "/d/" + key + ".apk";
        info.nStatus = status;
        return info;
    }

    private static AppInfo app(String id, boolean shown) {
        AppInfo info = new AppInfo();
        info.appId = id;
        info.name = "Name " + id;
        info.pkgName = "p." + id;
        info.pkgVersionCode = 9;
        info.sortNo = 4;
        info.createTime = 123456789L;
        info.downloadUrl = "http://h/" + id + ".apk";
        info.pkgSize = "1.2MB";
        info.isShowInList = shown;
        return info;
    }

    private static KeyValue keyValue(String key, String value, long expire) {
        KeyValue kv = new KeyValue();
        kv.key = key;
        kv.value = value;
        kv.expire = expire;
        return kv;
    }

    /**
     * Counts rows with raw SQL through its own helper on the same application, so saves are
     * checked outside AppDatabase. The where text is pasted in as given. The cursor and helper are
     * closed before returning.
     */
    private static int rows(String table, String where) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase raw = helper.getReadableDatabase();
        Cursor c = raw.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        helper.close();
        return count;
    }
}
