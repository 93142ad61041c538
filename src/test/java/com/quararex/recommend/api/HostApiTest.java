/*
 * Tests RecommendAPI as a host app calls it, on top of ProgramTest. Before each test ProgramTest
 * starts the StubServer as proxy, resets state, clears bInit and empties the request queue. After
 * each test it stops the service, location and the server. Work started by init finishes
 * asynchronously, so tests pump the main looper until a condition holds, or call settle when
 * nothing further is expected. Assertions read the requests the stub recorded by path,
 * SharedPreferences, the state singleton's fields, the latest toast, and the activity intents
 * Robolectric records.
 */
package com.quararex.recommend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.AppHtmlActivity;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import static com.quararex.recommend.data.TestState.list;

/** What a host app starts through RecommendAPI, run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostApiTest extends ProgramTest {

    @Test
    public void initStoresTheIdsAndAsksForTheUiBucketOnlyWhenItIsStale() throws Exception {
        assertTrue(RecommendAPI.init(app, "app1", "key1"));
        RecommendAPI.setSdid("sd9");
        RecommendAPI.setPhoneNum("13800000000");
        RecommendAPI.setFromPos(app, RecommendAPI.SETTING);
        // The stub's bucket answer is saved as s_last_select "1". Waiting for it means the request
        // has completed and state has been updated.
        pump(() -> "1".equals(PrefsUtil.readHtml5Pref(app, "s_last_select")));

        RecommendManager state = RecommendManager.getInstance();
        assertEquals(List.of("app1", "key1", "sd9", "13800000000"),
                List.of(state.appId, state.appKey, state.sdid, state.phoneNum));
        assertEquals(RecommendAPI.SETTING, app.getSharedPreferences("recommend_stat_prefs", 0).getInt("from_pos", -1));
        Map<String, String> bucket = server.received("/api/uibucket").get(0);
        // The bucket request sends the app id and the SDK version "1.0.6h".
        assertEquals(List.of("app1", "1.0.6h"), List.of(bucket.get("appid"), bucket.get("sdk_v")));
        assertTrue(state.isHtml5);
        assertEquals("2000", state.htmlVersion);

        assertTrue(RecommendAPI.openRecommendActivityFromService(app));
        // bInit is reset before each repeat init.
        RecommendAPI.bInit = false;
        RecommendAPI.init(app, "app1", "key1");
        settle();
        // The bucket time is still fresh, so the second init sends no request.
        assertEquals(1, server.received("/api/uibucket").size());
        RecommendAPI.bInit = false;
        // Moving l_time_select_view two days back makes the bucket stale, so the next init asks
        // again.
        PrefUtil.put(app, "recommend_pref", "l_time_select_view", System.currentTimeMillis() - 2 * 86400000L);
        RecommendAPI.init(app, "app1", "key1");
        pump(() -> server.received("/api/uibucket").size() == 2);
        assertEquals(2, server.received("/api/uibucket").size());
    }

    @Test
    public void blankIdsAndOpeningBeforeInitAreRefusedWithAToast() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Before init, both open calls fail with an "init failed" toast, and neither the host nor
        // the application starts an activity.
        assertFalse(RecommendAPI.openRecommendActivity(host));
        assertEquals("init failed", ShadowToast.getTextOfLatestToast());
        assertFalse(RecommendAPI.openRecommendActivityFromService(app));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());

        // An app id of a single space is refused like an empty one. An empty second argument gets
        // the ChannelId message, and bInit stays false.
        assertFalse(RecommendAPI.init(app, " ", "key1"));
        assertEquals("AppId must be seted", ShadowToast.getTextOfLatestToast());
        assertFalse(RecommendAPI.init(app, "app1", ""));
        assertEquals("ChannelId must be seted", ShadowToast.getTextOfLatestToast());
        assertFalse(RecommendAPI.bInit);
    }

    @Test
    public void checkPassesWithTheDeclaredManifestAndNamesTheFirstMissingEntry() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(RecommendAPI.check(host));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] { "android.permission.INTERNET" };
        assertFalse(RecommendAPI.check(host));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first",
                ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "com.quararex.recommend.ui.AppDetailActivity"));
        // Now both an activity and a permission are missing, and the toast names the activity.
        assertFalse(RecommendAPI.check(host));
        assertEquals("com.quararex.recommend.ui.AppDetailActivity not exist, please add first",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppNewInARefreshedListCountsTowardsTheUpdateCount() {
        TestState.reset();
        com.quararex.recommend.RecommendManager.saveAppList(app, list(app("a", "p.a")));
        // The first list saved marks nothing new, so the count is 0.
        assertEquals(0, RecommendAPI.getUpdateCount(app));
        AppInfo fresh = app("n", "p.new");
        // A creation time of now, for an app absent from the stored list, makes it new and raises
        // the count to 1.
        fresh.createTime = System.currentTimeMillis();

        com.quararex.recommend.RecommendManager.saveAppList(app, list(app("a", "p.a"), fresh));

        assertEquals(1, RecommendAPI.getUpdateCount(app));
    }

    @Test
    public void openingShowsTheSavedBucketsScreenAndClearsTheCacheWhenTheBucketChanged() throws Exception {
        RecommendAPI.init(app, "app1", "key1");
        // Init leaves the bucket at "1", which selects the HTML screen.
        pump(() -> "1".equals(PrefsUtil.readHtml5Pref(app, "s_last_select")));
        AppDatabase db = RecommendManager.getInstance().database;
        db.saveAppInfoFull(app("1001", "p.a"));
        PrefsUtil.saveAppListTime(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(RecommendAPI.openRecommendActivity(host));
        assertEquals(AppHtmlActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Opening cleared the stored app ids and reset the list time to 0.
        assertTrue(db.getShownAppIds().isEmpty());
        assertEquals(0, PrefsUtil.getAppListTime(app));

        db.saveAppInfoFull(app("1001", "p.a"));
        assertTrue(RecommendAPI.openRecommendActivityFromService(app));
        Intent fromService = shadowOf(app).getNextStartedActivity();
        assertEquals(AppHtmlActivity.class.getName(), fromService.getComponent().getClassName());
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, a standard Android
        // requirement for launching an activity from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromService.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The bucket is unchanged since the last open, so the saved app is kept.
        assertEquals(List.of("1001"), db.getShownAppIds());

        // Switching the saved bucket to "0" selects the plain list screen and clears the cache
        // again.
        PrefsUtil.saveHtml5Pref(app, "s_last_select", "0");
        assertTrue(RecommendAPI.openRecommendActivity(host));
        assertEquals(AppListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db.getShownAppIds().isEmpty());
        // isHtml5 follows the bucket that was switched to.
        assertFalse(RecommendManager.getInstance().isHtml5);
    }

    @Test
    public void closeClosesTheDatabaseAndCancelsTheDownloadNotifications() {
        RecommendAPI.init(app, "app1", "key1");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        DownloadInfo task = new DownloadInfo();
        task.strAppKey = "1001";
        // nCookie 1007 is also used as the notification id, so close must cancel exactly that
        // notification.
        task.nCookie = 1007;
        RecommendManager.getInstance().downloadList.addDownloadInfo(task);
        nm.notify(1007, new Notification());

        RecommendAPI.close();

        assertFalse(RecommendManager.getInstance().database.isOpen());
        // close closed the database and removed the task's notification.
        assertNull(shadowOf(nm).getNotification(1007));
    }

    private static AppInfo app(String id, String pkg) {
        AppInfo info = new AppInfo();
        info.appId = id;
        info.pkgName = pkg;
        // Marked as shown in the list so that list handling takes the app into account.
        info.isShowInList = true;
        return info;
    }

}
