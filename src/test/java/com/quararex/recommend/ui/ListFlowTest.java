package com.quararex.recommend.ui;

import static com.quararex.recommend.ui.Flow.id;
import static com.quararex.recommend.ui.Flow.pump;
import static com.quararex.recommend.ui.Flow.rows;
import static com.quararex.recommend.ui.Flow.started;
import static com.quararex.recommend.ui.Flow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app list and detail screens as the user reaches them from the host's button (jobs 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class ListFlowTest {

    private Flow flow;

    @Before
    public void setUp() {
        flow = new Flow();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    @Test
    public void listComesFromTheServerWithIconsThenFromTheDatabaseOnTheNextOpen() {
        Activity list = flow.launchList();
        View first = rows(list).getView(0, null, null);
        assertEquals("随手记事", text(first, "app_name"));
        assertEquals("Example Notes Team", text(first, "app_author"));
        assertEquals("下载", text(first, "app_download"));
        assertEquals("Pocket Chess", text(rows(list).getView(4, null, null), "app_name"));
        ImageView icon = first.findViewById(id("app_icon"));
        pump(() -> icon.getDrawable() != null);
        assertEquals(1, flow.server.received("/icon/1001.png").size());

        list.findViewById(id("btn_back")).performClick();
        assertTrue(list.isFinishing());
        flow.close(list);
        flow.state.appInfoList = new AppInfoList(); // the process starts again
        Activity again = flow.open(new Intent(list, AppListActivity.class));

        assertEquals(5, rows(again).getCount());
        assertEquals(View.GONE, again.findViewById(id("loading")).getVisibility());
        assertEquals(1, flow.server.received("/api/applist").size());
    }

    @Test
    public void aFailedListRequestShowsItsReasonAndToast() {
        flow.server.failNext("/api/applist", 500);
        Activity list = flow.launch();

        pump(() -> "网络读写失败".equals(text(list.getWindow().getDecorView(), "loadingTextView")));
        assertEquals("网络读写失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.findViewById(id("loading")).getVisibility());
    }

    @Test
    public void pullingTheListDownLoadsItAgain() {
        Activity list = flow.launchList();
        ListView view = list.findViewById(id("app_list"));

        touch(view, MotionEvent.ACTION_DOWN, 0);
        for (int y = 100; y <= 1300; y += 300) {
            touch(view, MotionEvent.ACTION_MOVE, y);
        }
        touch(view, MotionEvent.ACTION_UP, 1300);
        assertEquals("正在刷新列表，请稍候...", text(view, "head_tipsTextView"));

        pump(() -> flow.server.received("/api/applist").size() == 2
                && "下拉列表将刷新".equals(text(view, "head_tipsTextView")));
        assertEquals(5, rows(list).getCount());
        Map<String, ?> stats = RuntimeEnvironment.getApplication().getSharedPreferences("recommend_stat_prefs", 0).getAll();
        assertEquals(List.of(1), stats.keySet().stream().filter(k -> k.contains("open_listSuccess")).map(stats::get).toList());
    }

    @Test
    public void tenSecondsAfterOpeningTheListTheNameListAndNotifyChecksRun() {
        flow.launchList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(flow.server.received("/api/packagelist").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pump(() -> !flow.server.received("/api/packagelist").isEmpty()
                && !flow.server.received("/api/queryNotify").isEmpty());
    }

    @Test
    public void closingTheListBeforeTenSecondsDropsItsChecks() {
        Activity list = flow.launchList();
        list.findViewById(id("btn_back")).performClick();
        flow.close(list);
        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(started.isEmpty()); // no request task was started
    }

    @Test
    public void aRowOpensTheDetailWhichLoadsItsFieldsIconAndScreenshots() {
        Activity list = flow.launchList();
        ((ListView) list.findViewById(id("app_list"))).performItemClick(null, 2, 2); // 0: header
        Activity detail = flow.follow(list);
        View screen = detail.getWindow().getDecorView();
        assertEquals(View.VISIBLE, detail.findViewById(id("loading_layout")).getVisibility());

        pump(() -> detail.findViewById(id("detail_layout")).getVisibility() == View.VISIBLE);
        assertEquals("1002", flow.server.received("/api/appdetail").get(0).get("dappid"));
        assertEquals("天气速报", text(screen, "titleNameView"));
        assertEquals("天气速报", text(screen, "appNameTextView"));
        assertEquals("Example Weather Inc.", text(screen, "appauthorTextView"));
        assertEquals("下载数量:98311", text(screen, "appDownNumTextView"));
        assertEquals("逐小时预报、空气质量和灾害预警推送。", text(screen, "appDescTextView"));
        assertEquals("2024年01月05日 08点", text(screen, "appCreateTimeTextView"));
        assertEquals("3.0.5", text(screen, "appVersionTextView"));
        assertEquals("40.5KB", text(screen, "appSizeTextView"));
        assertEquals("中文", text(screen, "appLanguageTextView"));
        assertEquals("下载", text(screen, "downloadButton"));
        assertEquals(3, ((Gallery) detail.findViewById(id("gallery"))).getAdapter().getCount());
        ImageView icon = detail.findViewById(id("appIconImageView"));
        pump(() -> icon.getDrawable() != null
                && !flow.server.received("/shot/1002_1.png").isEmpty()
                && !flow.server.received("/shot/1002_3.png").isEmpty());
    }

    @Test
    public void theDetailButtonDownloadsTheAppAndThenInstallsIt() {
        Activity list = flow.launchList();
        ((ListView) list.findViewById(id("app_list"))).performItemClick(null, 1, 1);
        Activity detail = flow.follow(list);
        pump(() -> detail.findViewById(id("detail_layout")).getVisibility() == View.VISIBLE);

        detail.findViewById(id("downloadButton")).performClick();
        assertEquals("随手记事已经加入队列等待下载", ShadowToast.getTextOfLatestToast());
        Intent install = started(detail);
        DownloadInfo task = flow.state.getDownloadInfo("1001");
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FINISHED, task.nStatus);
        assertEquals(task.strLocalPath, install.getData().getPath());

        flow.revisit(detail); // back from the installer without installing
        assertEquals("安装", text(detail.getWindow().getDecorView(), "downloadButton"));
        detail.findViewById(id("downloadButton")).performClick();
        assertEquals(install.getData(), started(detail).getData());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }
}
