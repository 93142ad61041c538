/*
 * Tests the two retry runnables by calling run() directly on the test thread, with the manager's
 * checkHandler emptied before and after each test. CheckRunnable requeues FAILED tasks as WAITING,
 * with resume and silent set, when the network may be used, then reposts manager.checkTask after
 * two minutes; otherwise it reposts after an hour. WiFiDownloadRunnable resumes WAITINGWIFI tasks
 * only on wifi and schedules nothing. nextCheckDelay reads the posted delay from the main looper's
 * scheduler, then removes it.
 */
package com.quararex.recommend;

import static com.quararex.recommend.data.TestState.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.quararex.recommend.data.TestState;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The failed-download retry loop (CheckRunnable) and the wifi-wait loop (WiFiDownloadRunnable). */
@RunWith(RobolectricTestRunner.class)
public class RetryRunnablesTest {

    private Application app;
    private RecommendManager manager;
    private com.quararex.recommend.data.RecommendManager state;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = TestState.reset();
        manager = RecommendManager.getInstance();
        // Drops callbacks posted by earlier tests, so nextCheckDelay sees only this test's post.
        manager.checkHandler.removeCallbacksAndMessages(null);
    }

    @After
    public void tearDown() {
        manager.checkHandler.removeCallbacksAndMessages(null);
        TestState.clear();
    }

    @Test
    public void failedTasksAreRequeuedSilentlyAndCheckedAgainInTwoMinutes() {
        // A mobile network with no wifi-only setting lets failed tasks retry.
        network(ConnectivityManager.TYPE_MOBILE);
        DownloadInfo failed = task("f", DownloadInfo.DOWNLOAD_STATUS_FAILED);
        DownloadInfo waiting = task("w", DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI);

        new CheckRunnable(manager).run();

        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITING, failed.nStatus);
        assertTrue(failed.resume);
        assertTrue(failed.silent);
        // A task waiting for wifi is left alone by the failed-task loop.
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, waiting.nStatus);
        assertFalse(waiting.resume);
        // 120,000 ms is two minutes.
        assertEquals(120000L, nextCheckDelay());
    }

    @Test
    public void checkWaitsAnHourWithoutUsableNetworkOrFailedTasks() {
        DownloadInfo failed = task("f", DownloadInfo.DOWNLOAD_STATUS_FAILED);

        network(null);
        new CheckRunnable(manager).run();
        // 3,600,000 ms is one hour. With no network the task is not touched.
        assertEquals(3600000L, nextCheckDelay());

        network(ConnectivityManager.TYPE_MOBILE);
        // Setting the wifi-only flag to 1 while on mobile blocks the retry, so the task stays
        // FAILED.
        PrefUtil.put(app, "recommend_settings_prefs", "b_wifi_download", 1);
        new CheckRunnable(manager).run();
        assertEquals(3600000L, nextCheckDelay());
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FAILED, failed.nStatus);

        network(ConnectivityManager.TYPE_WIFI);
        // On wifi, but with no FAILED task left, the next check is still an hour away.
        failed.nStatus = DownloadInfo.DOWNLOAD_STATUS_CANCEL;
        new CheckRunnable(manager).run();
        assertEquals(3600000L, nextCheckDelay());
    }

    @Test
    public void wifiWaitingTasksResumeOnlyOnWifiAndTheLoopDoesNotRepost() {
        DownloadInfo waiting = task("w", DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI);
        DownloadInfo failed = task("f", DownloadInfo.DOWNLOAD_STATUS_FAILED);

        network(ConnectivityManager.TYPE_MOBILE);
        new WiFiDownloadRunnable(manager).run();
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI, waiting.nStatus);

        network(ConnectivityManager.TYPE_WIFI);
        new WiFiDownloadRunnable(manager).run();
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_WAITING, waiting.nStatus);
        assertTrue(waiting.resume);
        // Unlike the failed-task loop, the wifi resume is not silent, and the FAILED task is left
        // for CheckRunnable.
        assertFalse(waiting.silent);
        assertEquals(DownloadInfo.DOWNLOAD_STATUS_FAILED, failed.nStatus);
        // A next scheduled time of zero means nothing was posted.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private DownloadInfo task(String key, int status) {
        DownloadInfo task = new DownloadInfo();
        task.strAppKey = key;
        task.nStatus = status;
        state.downloadList.addDownloadInfo(task);
        return task;
    }

    /** Delay of the check the runnable posted, then forgets it. */
    private long nextCheckDelay() {
        assertTrue(manager.checkHandler.hasCallbacks(manager.checkTask));
        // The task's scheduled uptime minus the current uptime gives the delay it was posted with.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis();
        manager.checkHandler.removeCallbacksAndMessages(null);
        return delay;
    }
}
