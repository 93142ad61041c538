/*
 * Checks how StatReporter counts events in the recommend_stat_prefs SharedPreferences. Each key
 * starts with the current hour as yyyy-MM-dd-HH and a bar, then the event name. An h follows the
 * name when RecommendManager.isHtml5 is set, and -appKey follows when an app key is given.
 * TestState.reset before each test and clear after it keep the shared state of one test from
 * reaching the next.
 */
package com.quararex.recommend.stats;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {

    private RecommendManager state;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        state = TestState.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recommend_stat_prefs", 0);
    }

    @After
    public void tearDown() {
        TestState.clear();
    }

    @Test
    public void countsUnderTheHourEventHtml5AndAppKey() {
        String slot = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date()) + "|";
        StatReporter.recordStat("evt");
        StatReporter.recordStat("evt");
        // Adding 0 with no app key leaves the plain evt count at 2 and creates no new key, as the
        // total of three keys shows.
        StatReporter.addStat("evt", null, 0);
        StatReporter.recordStat("evt", "a1");
        state.isHtml5 = true;
        StatReporter.addStat("evt", "a1", 3);

        assertEquals(2, prefs.getInt(slot + "evt", 0));
        assertEquals(1, prefs.getInt(slot + "evt-a1", 0));
        // Once isHtml5 is set, the same event and app key land under evth-a1, separate from
        // evt-a1.
        assertEquals(3, prefs.getInt(slot + "evth-a1", 0));
        assertEquals(3, prefs.getAll().size());
    }
}
