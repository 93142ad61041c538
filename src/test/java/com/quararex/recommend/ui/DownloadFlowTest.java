/*
 * Runs downloads end to end. Each test builds a Flow, which gives fresh singletons and StubServer
 * as the proxy, opens the recommend list and presses a row's download button. It then follows the
 * task through its statuses, toasts, notifications, install intents, the download-manager screen
 * and the requests the server received. Transfers run as AsyncTasks; pump and started poll them
 * together with the main looper, and hold and release keep a started transfer from finishing so
 * its running state can be acted on. onDisk seeds the apk file a download writes, to drive the
 * resume, full-replacement and already-complete paths.
 */
package com.quararex.recommend.ui;

import static com.quararex.recommend.ui.Flow.id;
import static com.quararex.recommend.ui.Flow.pump;
import static com.quararex.recommend.ui.Flow.rows;
import static com.quararex.recommend.ui.Flow.started;
import static com.quararex.recommend.ui.Flow.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.recommend.helper.StoragePaths;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.util.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Downloads started from the list and run through the download manager (jobs 7 and 8). */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

    /**
     * Server paths of the apks for list row 0 (app id 1001) and row 1 (app id 1002).
     */
    private static final String NOTES_APK = "/apk/com.example.notes_12.apk";
    private static final String WEATHER_APK = "/apk/com.example.weather_305.apk";

    private Flow flow;
    private ShadowNotificationManager notifications;
    /**
     * AsyncTask work captured while holding is true; release runs it on the serial executor.
     */
    private final List<Runnable> held = new ArrayList<>();
    private boolean holding;

    @Before
    public void setUp() {
        flow = new Flow();
        // Shadow of the system NotificationManager, used to read notifications by id and to count
        // them.
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // flow.stop destroys every opened screen, stops the recommend service and the server, and
        // clears the shared state so one test's downloads never reach the next.
        flow.stop();
    }

    @Test
    public void aRowButtonFetchesTheApkNotifiesReportsAndOffersItForInstall() throws Exception {
        Activity list = flow.launchList();
        tapDownload(list, 0);
        // Queuing shows a toast at once and leaves the task WAITING, with the start notification
        // posted under 19809.
        assertEquals("随手记事已经加入队列等待下载", ShadowToast.getTextOfLatestToast());
        DownloadInfo task = flow.state.getDownloadInfo("1001");
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITING, task.nStatus);
        assertEquals("开始下载随手记事", notifications.getNotification(19809).tickerText.toString());

        // started polls until the list starts an activity; here that is the install intent, sent
        // once the transfer finishes.
        Intent install = started(list);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FINISHED, task.nStatus);
        // The saved file must equal the bytes fetched directly from the server through flow.apk.
        assertArrayEquals(flow.apk(NOTES_APK), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // On completion the start notification is removed and a completion notification is posted
        // under the task's nCookie; its tap opens the same apk uri.
        assertNull(notifications.getNotification(19809));
        Notification done = notifications.getNotification(task.nCookie);
        assertEquals("随手记事", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("下载完成，点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
        Map<String, ?> stats = RuntimeEnvironment.getApplication().getSharedPreferences("recommend_stat_prefs", 0).getAll();
        // Exactly one stat key for the click_download event, with a count of 1.
        assertEquals(List.of(1), stats.keySet().stream().filter(k -> k.contains("click_download")).map(stats::get).toList());
        // The download report reaches /api/dreport asynchronously, so the test polls for it before
        // reading its fields.
        pump(() -> report("1001") != null);
        assertEquals("1", report("1001").get("result"));
        assertEquals("download", report("1001").get("status"));
        // The row rebuilt from the adapter now shows the install label on its button.
        assertEquals("安装", text(rows(list).getView(0, null, null), "app_download"));
    }

    @Test
    public void anAppIsQueuedOnceAndWifiOnlyDownloadsWaitForWifi() {
        Activity list = flow.launchList();
        tapDownload(list, 0);
        tapDownload(list, 0);
        // A second tap on the same row adds no task; the toast says the app is already waiting.
        assertEquals("随手记事已经在下载队列中等待", ShadowToast.getTextOfLatestToast());
        list.findViewById(id("btn_download_list")).performClick();
        // Wifi-only is toggled in the download manager before the second app is queued, so that
        // app waits for wifi.
        flow.follow(list).findViewById(id("image_wifi_status")).performClick(); // wifi only, on a mobile network

        tapDownload(list, 1);
        assertEquals("天气速报在WiFi联网后将自动下载", ShadowToast.getTextOfLatestToast());
        // Waits for the first app's install intent, then gives the looper two more seconds in
        // which the second app must stay unfetched.
        started(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, flow.state.downloadList.getSize());
        assertEquals(1, flow.server.received(NOTES_APK).size());
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, flow.state.getDownloadInfo("1002").nStatus);
        assertTrue(flow.server.received(WEATHER_APK).isEmpty());
    }

    @Test
    public void aMissingApkFailsTheTaskWithAToastAndAFailureReport() {
        // The server answers the next request for the notes apk with 404.
        flow.server.failNext(NOTES_APK, 404);
        Activity list = flow.launchList();
        tapDownload(list, 0);

        // The failure toast comes from the background transfer, so it is polled for; the report
        // then carries result 0 and reason 107.
        pump(() -> "随手记事下载失败:请求的文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FAILED, flow.state.getDownloadInfo("1001").nStatus);
        pump(() -> report("1001") != null);
        assertEquals("0", report("1001").get("result"));
        assertEquals("107", report("1001").get("reason"));
    }

    @Test
    public void aResumedDownloadThatTheServerSendsWholeReplacesThePartialFile() throws Exception {
        Activity list = flow.launchList();
        Activity downloads = cancelFirstInTheManager(list);
        // A 10000-byte partial file sits where the cancelled download writes, and the server is
        // set to ignore ranges and send the whole apk.
        File file = onDisk(10000);
        flow.server.sendWholeFiles();

        pick(downloads, "继续下载");

        assertEquals(file.getPath(), started(list).getData().getPath());
        // A 200 reply to the resume means the partial bytes are overwritten, not appended to,
        // which the byte comparison confirms.
        assertEquals("200", last(NOTES_APK).get("_status"));
        assertArrayEquals(flow.apk(NOTES_APK), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theManagerPausesARunningDownloadResumesItFromTheBytesOnDiskThenInstallsAndDeletes() throws Exception {
        Activity list = flow.launchList();
        // Calling hold before the tap keeps the transfer from completing, so it can be seen
        // RUNNING and then paused.
        hold();
        tapDownload(list, 0);
        DownloadInfo task = flow.state.getDownloadInfo("1001");
        pump(() -> task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING);
        // The manager is opened from the start notification's content intent, as a user tapping it
        // would open it.
        Activity downloads = flow.open(shadowOf(notifications.getNotification(19809).contentIntent).getSavedIntent());
        assertEquals("随手记事", text(row(downloads), "app_name"));
        assertEquals("0%", text(row(downloads), "app_download_percent"));

        pick(downloads, "暂停下载");
        assertEquals("已被手工暂停", text(row(downloads), "app_download_percent"));
        // Writes the first 10000 bytes as the paused transfer would have left them; the fetch
        // flow.apk makes to get them is the first request the server records.
        File file = onDisk(10000); // what the stopped transfer had written
        // release lets the held work run before the download is resumed.
        release();
        pick(downloads, "继续下载");
        started(list);

        assertEquals(2, flow.server.received(NOTES_APK).size()); // onDisk's own fetch, then the resumed one
        // The resume asks for the rest from byte 10000 and gets a 206 partial reply, which
        // completes the file.
        assertEquals("bytes=10000-", last(NOTES_APK).get("_range"));
        assertEquals("206", last(NOTES_APK).get("_status"));
        assertArrayEquals(flow.apk(NOTES_APK), Files.readAllBytes(file.toPath()));
        // The finished row shows its time layout; clicking the row then offers the same file for
        // install.
        pump(() -> row(downloads).findViewById(id("layout_time")).getVisibility() == View.VISIBLE);
        ((ListView) downloads.findViewById(id("download_list"))).performItemClick(row(downloads), 0, 0);
        assertEquals(file.getPath(), started(downloads).getData().getPath());

        // Deleting removes the apk, the in-memory and database records and every notification, and
        // the manager shows its empty-list view.
        pick(downloads, "删除该软件");
        assertFalse(file.exists());
        assertEquals(0, flow.state.downloadList.getSize());
        assertEquals(0, flow.state.database.getAllDownloads().getSize());
        assertEquals(View.VISIBLE, downloads.findViewById(id("layout_norecord")).getVisibility());
        assertEquals(0, notifications.size());
    }

    @Test
    public void anApkAlreadyCompleteOnDiskIsOfferedForInstallWithoutFetchingItAgain() throws Exception {
        Activity list = flow.launchList();
        Activity downloads = cancelFirstInTheManager(list);
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_CANCEL, flow.state.getDownloadInfo("1001").nStatus);
        // onDisk caps Integer.MAX_VALUE to the apk length, so the whole apk is already on disk.
        File file = onDisk(Integer.MAX_VALUE);

        pick(downloads, "继续下载");

        Intent install = started(list);
        assertEquals(file.getPath(), install.getData().getPath());
        // A range request starting at the end of the apk gets 416, which the task treats as
        // complete, not failed.
        assertEquals("416", last(NOTES_APK).get("_status"));
        DownloadInfo task = flow.state.getDownloadInfo("1001");
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FINISHED, task.nStatus);
        assertEquals("下载完成，点击安装",
                notifications.getNotification(task.nCookie).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void turningWifiOnlyOnDuringADownloadMovesEveryTaskToWaitForWifi() {
        Activity list = flow.launchList();
        // Both tasks are queued under hold, so notes can be seen RUNNING while weather waits when
        // wifi-only is switched on.
        hold();
        tapDownload(list, 0);
        tapDownload(list, 1);
        DownloadInfo notes = flow.state.getDownloadInfo("1001");
        DownloadInfo weather = flow.state.getDownloadInfo("1002");
        pump(() -> notes.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING);
        list.findViewById(id("btn_download_list")).performClick();
        Activity downloads = flow.follow(list);

        downloads.findViewById(id("image_wifi_status")).performClick();
        // With a task running, toggling wifi-only asks first; the positive button applies it to
        // the running task and to the queued one.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在下载的任务是否需要设置为WIFI下载？", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, notes.nStatus);
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, weather.nStatus);
        release();
        // After release the held transfer gets two seconds; the server still records no notes apk
        // request, and the status stays WAITINGWIFI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(flow.server.received(NOTES_APK).isEmpty());
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, notes.nStatus);
    }

    private static void tapDownload(Activity list, int position) {
        // getView with no convert view builds a new row bound to that position, and its download
        // button is clicked.
        rows(list).getView(position, null, null).findViewById(id("app_download")).performClick();
    }

    /** Queues the first row's app, then cancels it in the download manager, which is returned. */
    private Activity cancelFirstInTheManager(Activity list) {
        tapDownload(list, 0);
        list.findViewById(id("btn_download_list")).performClick();
        Activity downloads = flow.follow(list);
        pick(downloads, "取消下载");
        return downloads;
    }

    /** From here on background work waits for release(): a started transfer stays running. */
    private void hold() {
        holding = true;
        // The override stays in place after release; the holding flag decides for each submission
        // whether work is kept or run on the serial executor.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            if (holding) {
                held.add(work);
            } else {
                AsyncTask.SERIAL_EXECUTOR.execute(work);
            }
        });
    }

    private void release() {
        holding = false;
        // Work held so far runs in the order it was submitted, on the serial executor.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
    }

    /** Leaves the first bytes of the notes apk where its download writes it. */
    private File onDisk(int bytes) throws Exception {
        DownloadInfo task = flow.state.getDownloadInfo("1001");
        // The name is HashUtil.hash of the task's url, in the apk folder under the storage root,
        // where the download writes.
        File file = new File(StoragePaths.getRootDir() + "/apk/", HashUtil.hash(task.strFileUrl) + ".apk");
        file.getParentFile().mkdirs();
        byte[] apk = flow.apk(NOTES_APK);
        // Writes min(bytes, apk length) bytes, so a large count leaves the complete apk.
        Files.write(file.toPath(), Arrays.copyOf(apk, Math.min(bytes, apk.length)));
        return file;
    }

    private static View row(Activity downloads) {
        // Idling the main looper first lets pending list updates lay out the rows before child 0,
        // the first visible row, is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) downloads.findViewById(id("download_list"))).getChildAt(0);
    }

    /** Long-presses the first download row and picks title from its menu. */
    private static void pick(Activity downloads, String title) {
        row(downloads).showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Every item whose title equals the given one is clicked; if none matches, nothing is
        // picked.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Idling afterwards runs the main-thread work of the menu action before the caller checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> last(String path) {
        List<Map<String, String>> all = flow.server.received(path);
        // The most recent request to the path, with fields such as _status and _range; the list of
        // requests must not be empty.
        return all.get(all.size() - 1);
    }

    /** The download report the stand-in received for the app, or null. */
    private Map<String, String> report(String appId) {
        // Scans reports in arrival order and returns the first whose appreco equals the app id; it
        // returns null while none has arrived, which is what pump polls on.
        for (Map<String, String> r : flow.server.received("/api/dreport")) {
            if (appId.equals(r.get("appreco"))) {
                return r;
            }
        }
        return null;
    }
}
