/*
 * Tests the static helpers of com.quararex.recommend.RecommendManager. These work on shared state
 * held by the data-package RecommendManager returned from TestState: its download list, its app
 * list and its AppDatabase. setUp resets that state and tearDown clears it, so each test starts
 * with empty lists and an empty database. The helpers build AppInfo and DownloadInfo records.
 * download also writes an APK file of a chosen length into the cache directory, so readiness
 * checks compare real file sizes against the size the task expects.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import static com.quararex.recommend.data.TestState.install;
import static com.quararex.recommend.data.TestState.list;

@RunWith(RobolectricTestRunner.class)
public class RecommendManagerTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * The data-package state object, a different class from the RecommendManager whose static
     * methods are under test here.
     */
    private com.quararex.recommend.data.RecommendManager state;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = TestState.reset();
    }

    @After
    public void tearDown() {
        TestState.clear();
    }

    @Test
    public void installStateCodesFollowInstalledVersionAndReadyApk() throws IOException {
        install("p.cur", 5);
        install("p.old", 4);
        assertEquals(4, RecommendManager.getInstallState(app, "p.cur", 5));
        // Code 4 means installed at the asked version or newer: installed 5 against asked 5 or
        // asked 3.
        assertEquals(4, RecommendManager.getInstallState(app, "p.cur", 3));
        // Installed version 4 is older than the asked 5, so the code is 2.
        assertEquals(2, RecommendManager.getInstallState(app, "p.old", 5));
        assertEquals(3, RecommendManager.getInstallState(app, "p.none", 5));
        // A null context gives 3 even though p.cur is installed.
        assertEquals(3, RecommendManager.getInstallState(null, "p.cur", 5));

        download("old", "p.old", 5, 10, 10);
        download("none", "p.none", 5, 10, 10);
        // With a complete version-5 APK held, the older install turns 2 into 0 and the missing
        // package turns 3 into 1.
        assertEquals(0, RecommendManager.getInstallState(app, "p.old", 5));
        assertEquals(1, RecommendManager.getInstallState(app, "p.none", 5));
    }

    @Test
    public void apkIsReadyOnlyWhenVersionMatchesAndTheFileIsCompleteAndNonEmpty() throws IOException {
        download("full", "p.full", 7, 10, 10);
        // part holds 4 of the expected 10 bytes, empty holds 0 of 0, and gone has its file deleted
        // after the task is added.
        download("part", "p.part", 7, 4, 10);
        download("empty", "p.empty", 7, 0, 0);
        new File(download("gone", "p.gone", 7, 10, 10).strLocalPath).delete();

        assertTrue(RecommendManager.isApkReady("p.full", 7));
        // The task is for version 7, so asking for 8 fails even though the file is complete.
        assertFalse(RecommendManager.isApkReady("p.full", 8));
        assertFalse(RecommendManager.isApkReady("p.part", 7));
        // Matching sizes are not enough: a file of 0 bytes against an expected 0 still fails.
        assertFalse(RecommendManager.isApkReady("p.empty", 7));
        assertFalse(RecommendManager.isApkReady("p.gone", 7));
        assertFalse(RecommendManager.isApkReady("p.unknown", 7));
    }

    @Test
    public void savedListMarksUnseenAppsWithinTwoWeeksNewAndReplacesOldRows() {
        long now = System.currentTimeMillis();
        AppDatabase db = state.database;
        // "seen" and "gone" are already stored, so the saved list is compared against them.
        db.saveAppInfoFull(app("seen", now));
        db.saveAppInfoFull(app("gone", now));
        // Creation times are now, a day ago, a day ahead and 15 days ago.
        AppInfoList list = list(app("seen", now), app("fresh", now - DAY), app("ahead", now + DAY),
                app("stale", now - 15 * DAY));

        RecommendManager.saveAppList(app, list);

        assertFalse(list.getAppInfo("seen").isNew);
        assertTrue(list.getAppInfo("fresh").isNew);
        assertTrue(list.getAppInfo("ahead").isNew);
        // "stale" was never stored but is older than two weeks, so it is not new. "ahead", with a
        // future time, counts as new.
        assertFalse(list.getAppInfo("stale").isNew);
        // The stored ids now match the new list exactly, so "gone" has been removed.
        assertEquals(new HashSet<>(Arrays.asList("seen", "fresh", "ahead", "stale")),
                new HashSet<>(db.getShownAppIds()));
        assertSame(list, state.appInfoList);
    }

    @Test
    public void firstSavedListMarksNothingNewAndRefreshesInstallState() {
        AppInfoList before = state.appInfoList;
        // Saving an empty list while none is held leaves the held list untouched (the same
        // instance).
        RecommendManager.saveAppList(app, new AppInfoList());
        assertSame(before, state.appInfoList);

        install("p.first", 1);
        AppInfo first = app("first", System.currentTimeMillis());
        first.pkgName = "p.first";
        first.pkgVersionCode = 1;
        AppInfoList list = list(first);

        RecommendManager.saveAppList(app, list);

        // With nothing stored to compare against, even an app created just now is not marked new.
        assertFalse(first.isNew);
        // Saving also refreshes the install state: p.first version 1 is installed, so the app is
        // marked INSTALLED.
        assertEquals(AppInfo.INSTALL_STATUS_INSTALLED, first.installStatus);
        assertEquals(Arrays.asList("first"), state.database.getShownAppIds());
        assertSame(list, state.appInfoList);
    }

    @Test
    public void appListIsRequestedWhenADayOldOrWhenNoListIsHeld() {
        PrefsUtil.setAppListTime(app, System.currentTimeMillis());
        // A recent fetch time still asks for a list when the held list is empty.
        assertTrue(RecommendManager.checkAppList(app, null));

        state.appInfoList.addAppInfo(app("held", 0));
        assertFalse(RecommendManager.checkAppList(app, null));

        // A fetch time exactly one day old already counts as due.
        PrefsUtil.setAppListTime(app, System.currentTimeMillis() - DAY);
        assertTrue(RecommendManager.checkAppList(app, null));
    }

    @Test
    public void anInstallDropsTheDownloadRecordWhileAnUninstallKeepsIt() {
        AppInfo installed = app("a", 0);
        installed.pkgName = "p.a";
        installed.pkgVersionCode = 5;
        // The record claims DOWNLOADED, but p.a version 5 is installed below, so
        // handleInstallChanges should move it to INSTALLED.
        installed.installStatus = AppInfo.INSTALL_STATUS_DOWNLOADED;
        AppInfo removed = app("b", 0);
        removed.pkgName = "p.b";
        removed.pkgVersionCode = 5;
        // The record claims INSTALLED, but p.b is never installed, so it becomes UNINSTALL.
        removed.installStatus = AppInfo.INSTALL_STATUS_INSTALLED;
        state.appInfoList = list(installed, removed);
        for (AppInfo info : Arrays.asList(installed, removed)) {
            DownloadInfo task = new DownloadInfo();
            task.strAppKey = info.appId;
            task.strPkgName = info.pkgName;
            task.nPkgVersionCode = 5;
            state.downloadList.addDownloadInfo(task);
            // Each task sits in both the in-memory list and the database, so the removal can be
            // checked in both places.
            state.database.saveDownload(task);
        }
        install("p.a", 5);

        RecommendManager.getInstance().handleInstallChanges();

        DownloadInfoList stored = state.database.getAllDownloads();
        assertNull(state.downloadList.getDownloadInfo("a"));
        // Only the installed app's download record is dropped, from memory and from the database.
        // The uninstalled app's record stays in both.
        assertNull(stored.getDownloadInfo("a"));
        assertNotNull(state.downloadList.getDownloadInfo("b"));
        assertNotNull(stored.getDownloadInfo("b"));
        assertEquals(AppInfo.INSTALL_STATUS_INSTALLED, installed.installStatus);
        assertEquals(AppInfo.INSTALL_STATUS_UNINSTALL, removed.installStatus);
    }

    /** A download task for pkg whose file holds fileBytes bytes while the task expects size. */
    private DownloadInfo download(String key, String pkg, int versionCode, int fileBytes, long size)
            throws IOException {
        File file = new File(app.getCacheDir(), key + ".apk");
        // The file's length (fileBytes) is set apart from the expected nFileSize, which lets a
        // test build partial or empty downloads.
        Files.write(file.toPath(), new byte[fileBytes]);
        DownloadInfo task = new DownloadInfo();
        task.strAppKey = key;
        task.strPkgName = pkg;
        task.nPkgVersionCode = versionCode;
        task.nFileSize = size;
        task.strLocalPath = file.getPath();
        state.downloadList.addDownloadInfo(task);
        return task;
    }

    private static AppInfo app(String id, long createTime) {
        AppInfo info = new AppInfo();
        info.appId = id;
        // The package is "p." + id, so install("p.x") matches app "x". isShowInList marks the app
        // as one shown in the list.
        info.pkgName = "p." + id;
        info.createTime = createTime;
        info.isShowInList = true;
        return info;
    }

}
