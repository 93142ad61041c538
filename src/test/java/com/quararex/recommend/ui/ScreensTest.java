package com.quararex.recommend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.api.RecommendService;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.js.AppSDK;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.util.MiscUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import static com.quararex.recommend.data.TestState.install;

/** Each screen opened from its real intent over data seeded into the state and database. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private RecommendManager state;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = TestState.reset();
        PrefsUtil.saveAppListTime(app); // the list was loaded today: no list request on opening
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        RecommendService.stopRecommend();
        RecommendAPI.bInit = false;
        TestState.clear();
    }

    // ---- AppListActivity

    @Test
    public void appListRowsShowNameAndStateButtonOfTheSavedList() {
        install("p.old", 1);
        saveList(app("a1", "Alpha", "p.new", 1), app("a2", "Beta", "p.old", 2));
        Activity list = open(AppListActivity.class, null);

        assertEquals(View.GONE, list.findViewById(id("loading")).getVisibility());
        ListAdapter rows = appRows(list);
        assertEquals(2, rows.getCount());
        assertRow(rows.getView(0, null, null), "Beta", "更新");
        assertRow(rows.getView(1, null, null), "Alpha", "下载");
    }

    @Test
    public void appListReadsTheDatabaseWhenMemoryHoldsNoList() {
        AppInfo saved = app("d1", "FromDb", "p.db", 1);
        saved.isShowInList = true;
        state.database.saveAppInfoFull(saved);

        ListAdapter rows = appRows(open(AppListActivity.class, null));

        assertEquals(1, rows.getCount());
        assertRow(rows.getView(0, null, null), "FromDb", "下载");
    }

    @Test
    public void appListTopButtonsOpenDownloadsAndClose() {
        saveList(app("a1", "Alpha", "p.new", 1));
        Activity list = open(AppListActivity.class, null);

        list.findViewById(id("btn_download_list")).performClick();
        assertStarted(list, DownloadActivity.class);
        list.findViewById(id("btn_back")).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void updateAllSaysSoWhenNothingIsUpdatable() {
        saveList(app("a1", "Alpha", "p.new", 1));
        open(AppListActivity.class, null).findViewById(id("btn_update_all")).performClick();

        assertEquals("没有可更新的应用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void updateAllQueuesEveryUpdatableAppAfterConfirm() {
        install("p.old", 1);
        saveList(app("a1", "Alpha", "p.new", 1), app("a2", "Beta", "p.old", 2));
        open(AppListActivity.class, null).findViewById(id("btn_update_all")).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(state.getDownloadInfo("a2"));

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITING, state.getDownloadInfo("a2").nStatus);
        assertNull(state.getDownloadInfo("a1"));
    }

    @Test
    public void appListItemOpensItsDetailAndClearsTheNewMark() {
        AppInfo fresh = app("a1", "Alpha", "p.new", 1);
        saveList(fresh);
        fresh.isNew = true;
        state.database.updateAppIsNew("a1", true);
        Activity list = open(AppListActivity.class, null);

        ((ListView) list.findViewById(id("app_list"))).performItemClick(null, 1, 1); // 0: header

        assertEquals("a1", assertStarted(list, AppDetailActivity.class).getStringExtra("appid"));
        assertFalse(fresh.isNew);
        assertFalse(state.database.getAppInfo("a1").isNew);
    }

    // ---- AppDetailActivity

    @Test
    public void detailShowsTheFieldsOfAFullAppAndBackCloses() {
        AppInfo info = fullApp();
        state.addAppInfo(info);
        Activity detail = openDetail();

        assertText(detail, "appNameTextView", "Alpha");
        assertText(detail, "appauthorTextView", "Dev Co");
        assertText(detail, "appDownNumTextView", "下载数量:1234");
        assertText(detail, "appDescTextView", "line oneline two");
        assertText(detail, "appCreateTimeTextView",
                new SimpleDateFormat("yyyy年MM月dd日 hh点").format(info.createTime));
        assertText(detail, "appVersionTextView", "2.1");
        assertText(detail, "appSizeTextView", "3.5M");
        assertText(detail, "appLanguageTextView", "中文");
        assertText(detail, "downloadButton", "下载");
        detail.findViewById(id("back")).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailReadsAnAppMissingFromMemoryFromTheDatabase() {
        state.database.saveAppInfoFull(fullApp());

        assertText(openDetail(), "appNameTextView", "Alpha");
        assertNotNull(state.getAppInfo("a1"));
    }

    @Test
    public void detailButtonFollowsInstallStateOnResumeAndQueuesTheDownload() {
        state.addAppInfo(fullApp());
        Activity detail = openDetail();
        install("p.a1", 1);
        opened.get(0).pause().resume();
        assertText(detail, "downloadButton", "更新");

        detail.findViewById(id("downloadButton")).performClick();

        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITING, state.getDownloadInfo("a1").nStatus);
        assertEquals("Alpha已经加入队列等待下载", ShadowToast.getTextOfLatestToast());
    }

    // ---- DownloadActivity

    @Test
    public void downloadRowsShowTitleSizeAndProgress() {
        DownloadInfo task =
                download("k1", "Alpha", DownloadInfo.DOWNLOAD_STATUS_RUNNING, 512 * 1024, 2048 * 1024);
        download("k2", "Beta", DownloadInfo.DOWNLOAD_STATUS_CANCEL, 0, 1024);
        Activity downloads = open(DownloadActivity.class, null);

        assertEquals(View.VISIBLE, downloads.findViewById(id("layout_listview")).getVisibility());
        ListAdapter rows = ((ListView) downloads.findViewById(id("download_list"))).getAdapter();
        assertEquals(2, rows.getCount());
        View running = rows.getView(rows.getItem(0) == task ? 0 : 1, null, null);
        assertEquals("Alpha", text(running, "app_name"));
        assertEquals("512KB/2.0MB", text(running, "app_download_process"));
        assertEquals("25%", text(running, "app_download_percent"));
        assertEquals(25, ((ProgressBar) running.findViewById(id("app_processbar"))).getProgress());
    }

    @Test
    public void wifiToggleSavesTheSettingBothWays() {
        Activity downloads = open(DownloadActivity.class, null);
        assertEquals(View.VISIBLE, downloads.findViewById(id("layout_norecord")).getVisibility());
        View toggle = downloads.findViewById(id("image_wifi_status"));

        toggle.performClick();
        assertTrue(PrefsUtil.isWifiDownloadOnly());
        assertEquals("仅使用WiFi的时候下载", ShadowToast.getTextOfLatestToast());
        toggle.performClick();
        assertFalse(PrefsUtil.isWifiDownloadOnly());
        assertEquals("所有网络环境下均下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPausesAndResumesATask() {
        DownloadInfo task = download("k1", "Alpha", DownloadInfo.DOWNLOAD_STATUS_WAITING, 10, 100);
        Activity downloads = open(DownloadActivity.class, null);

        assertEquals(List.of("取消下载", "WIFI下载", "删除该软件"), pickFromMenu(downloads, "取消下载"));
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_CANCEL, task.nStatus);
        assertEquals(task.nStatus, state.database.getAllDownloads().getDownloadInfo("k1").nStatus);

        pickFromMenu(downloads, "继续下载");
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITING, task.nStatus);
    }

    @Test
    public void contextMenuDeleteRemovesTaskFileAndRow() throws Exception {
        DownloadInfo task = download("k1", "Alpha", DownloadInfo.DOWNLOAD_STATUS_CANCEL, 10, 100);
        File file = new File(task.strLocalPath);
        assertTrue(file.createNewFile());
        Activity downloads = open(DownloadActivity.class, null);

        pickFromMenu(downloads, "删除该软件");

        assertNull(state.getDownloadInfo("k1"));
        assertNull(state.database.getAllDownloads().getDownloadInfo("k1"));
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, downloads.findViewById(id("layout_norecord")).getVisibility());
    }

    // ---- TestActivity

    @Test
    public void launcherShowsTheCountOfUpdatableDownloadedOrNewApps() {
        install("p.old", 1);
        install("p.cur", 3);
        shown(app("a1", "Old", "p.old", 2), false);   // update available
        shown(app("a2", "New", "p.none", 1), true);   // not installed, new
        shown(app("a3", "Cur", "p.cur", 3), false);   // installed, current
        shown(app("a4", "Plain", "p.none2", 1), false);

        assertText(open(TestActivity.class, null), "updateCountText", "可更新数目：2");
        assertTrue(state.database.isOpen());
    }

    @Test
    public void launcherButtonInitsAndOpensTheRecommendList() {
        Activity launcher = launchFresh();

        launcher.findViewById(id("button1")).performClick();

        assertTrue(RecommendAPI.bInit);
        assertEquals("YOUR_APP_ID", state.appId);
        assertEquals("9999", state.appKey);
        assertEquals("1000000", state.sdid);
        assertStarted(launcher, AppListActivity.class);
    }

    // ---- AppHtmlActivity

    @Test
    public void htmlScreenLoadsTheUsersHomePageAndReportsATimeout() {
        state.appId = "u1";
        AppHtmlActivity html = open(AppHtmlActivity.class, null);

        assertEquals("http://h5.appstore.example/2000/index.html#u1;",
                shadowOf(html.getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, html.findViewById(id("layout_loading")).getVisibility());
        assertText(html, "loadingTextView", "正在加载推荐列表，请稍候");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertText(html, "loadingTextView", "加载精品推荐列表失败，请稍候重试");
    }

    @Test
    public void htmlScreenShowsThePageWhenItReportsReady() {
        AppHtmlActivity html = open(AppHtmlActivity.class, null);

        new AppSDK(html).onReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, html.findViewById(id("layout_loading")).getVisibility());
        assertEquals(View.VISIBLE, html.findViewById(id("layout_webview")).getVisibility());
    }

    @Test
    public void htmlTopButtonsOpenDownloadsAndCloseBeforeTheLoad() {
        Activity html = open(AppHtmlActivity.class, null);

        html.findViewById(id("btn_download_list")).performClick();
        assertStarted(html, DownloadActivity.class);
        html.findViewById(id("back")).performClick();
        assertTrue(html.isFinishing());
    }

    // ---- helpers

    private <T extends Activity> T open(Class<T> screen, String appId) {
        Intent intent = new Intent(app, screen);
        if (appId != null) {
            intent.putExtra("appid", appId);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Activity openDetail() {
        return open(AppDetailActivity.class, "a1");
    }

    /** Launches as the host's first screen: the SDK holds no database yet. */
    private Activity launchFresh() {
        state.database.close();
        state.database = null;
        return open(TestActivity.class, null);
    }

    /** Long-presses the first download row, picks title from its menu; returns the menu titles. */
    private static List<String> pickFromMenu(Activity downloads, String title) {
        ((ListView) downloads.findViewById(id("download_list"))).getChildAt(0).showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        shadowOf(menu).clickOnItem(titles.indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private static Intent assertStarted(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ListAdapter appRows(Activity list) {
        ListView view = (ListView) list.findViewById(id("app_list"));
        return ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    private static void assertRow(View row, String name, String button) {
        assertEquals(name, text(row, "app_name"));
        assertEquals(button, text(row, "app_download"));
    }

    private static void assertText(Activity screen, String view, String expected) {
        assertEquals(expected, ((TextView) screen.findViewById(id(view))).getText().toString());
    }

    private static String text(View parent, String view) {
        return ((TextView) parent.findViewById(id(view))).getText().toString();
    }

    /** Stores the list as a completed list request does: database rows plus the state's list. */
    private void saveList(AppInfo... apps) {
        AppInfoList list = new AppInfoList();
        for (AppInfo info : apps) {
            info.isShowInList = true;
            list.addAppInfo(info);
        }
        com.quararex.recommend.RecommendManager.saveAppList(app, list);
    }

    private void shown(AppInfo info, boolean isNew) {
        info.isShowInList = true;
        state.database.saveAppInfoFull(info);
        state.database.updateAppIsNew(info.appId, isNew);
    }

    private DownloadInfo download(String key, String title, int status, long done, long size) {
        DownloadInfo task = new DownloadInfo();
        task.strAppKey = key;
        task.strFileTitle = title;
        task.nStatus = status;
        task.nFileDownloadedSize = done;
        task.nFileSize = size;
        task.strLocalPath = new File(app.getCacheDir(), key + ".apk").getPath();
        state.downloadList.addDownloadInfo(task);
        state.database.saveDownload(task);
        return task;
    }

    private static AppInfo app(String id, String name, String pkg, int versionCode) {
        AppInfo info = new AppInfo();
        info.appId = id;
        info.name = name;
        info.pkgName = pkg;
        info.pkgVersionCode = versionCode;
        info.desc = "";
        info.downloadUrl = "http://d.example/" + id + ".apk";
        return info;
    }

    private static AppInfo fullApp() {
        AppInfo info = app("a1", "Alpha", "p.a1", 2);
        info.isBrief = false;
        info.author = "Dev Co";
        info.downloadNum = 1234;
        info.desc = "line one\r\nline two";
        info.createTime = 1300000000000L;
        info.pkgVersionName = "2.1";
        info.pkgSize = "3.5M";
        info.language = "中文";
        info.iconUrl = "/icon/a1.png";
        return info;
    }

    private static int id(String name) {
        return MiscUtil.getIdResIDByName(RuntimeEnvironment.getApplication(), name);
    }
}
