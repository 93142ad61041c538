/*
 * Checks the counters StatsReporter writes into recommend_stat_prefs, each keyed by the current
 * hour slot plus an event name. setUp lists three apps: d as not installed, u as needing an update
 * and i as installed. The reporter picks download or update event names from that install status.
 * Tests compare the whole preference map, so any unexpected key or count fails.
 */
package com.quararex.recommend.helper;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.model.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    private RecommendManager state;
    private SharedPreferences prefs;
    private String slot;

    @Before
    public void setUp() {
        state = TestState.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recommend_stat_prefs", 0);
        // Hour slot in yyyy-MM-dd-HH followed by a bar, the prefix of every stored key.
        slot = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date()) + "|";
        add("d", AppInfo.INSTALL_STATUS_UNINSTALL);
        add("u", AppInfo.INSTALL_STATUS_UNUPDATE);
        add("i", AppInfo.INSTALL_STATUS_INSTALLED);
    }

    @After
    public void tearDown() {
        TestState.clear();
    }

    @Test
    public void successAndFailureShareTheHourlyOutcomeKeyAndFailuresCountTheirReason() {
        StatsReporter.reportSuccess("d");
        // The first success counts 1 under download_app_success-d. After the failure below, the
        // expected map shows that key at 0 and download_fail-d at 1.
        assertEquals(1, prefs.getInt(slot + "download_app_success-d", -1));
        StatsReporter.reportFail("d", 103);
        StatsReporter.reportFail("u", 109);
        // i is installed, so its success report adds no key, as the expected map shows.
        StatsReporter.reportSuccess("i");

        assertEquals(counts(
                "download_success-d", 1, "download_app_success-d", 0, "download_fail-d", 1,
                "download_failed_no_network", 1,
                "update_fail-u", 1, "update_app_success-u", 0, "update_failed_no_space", 1),
                stored());
    }

    @Test
    public void clicksCountForDownloadsAndUpdatesAndContinueOnlyWithASize() {
        StatsReporter.reportClick("d", 100);
        StatsReporter.reportClick("u", 0);
        StatsReporter.reportClick("i", 100);

        // Only d and u produce click keys, and download_continue ends at 1 after these three
        // clicks.
        assertEquals(counts("click_download-d", 1, "download_continue", 1, "click_update-u", 1),
                stored());
    }

    private void add(String id, int status) {
        AppInfo info = new AppInfo();
        info.appId = id;
        info.installStatus = status;
        state.appInfoList.addAppInfo(info);
    }

    /**
     * Takes key/count pairs, prefixes each key with the slot, and sorts them so they compare with
     * stored() regardless of order.
     */
    private Map<String, Object> counts(Object... keysAndCounts) {
        Map<String, Object> map = new TreeMap<>();
        for (int i = 0; i < keysAndCounts.length; i += 2) {
            map.put(slot + keysAndCounts[i], keysAndCounts[i + 1]);
        }
        return map;
    }

    private Map<String, Object> stored() {
        // Copies every stored preference, so keys the test did not expect show up in the
        // comparison.
        return new TreeMap<>(prefs.getAll());
    }
}
