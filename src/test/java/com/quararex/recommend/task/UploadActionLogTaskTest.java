/*
 * Checks the two halves of UploadActionLogTask: getStatLogData, which builds the upload body from
 * the counted stats, and parseContent, which handles the server reply. The body is only produced
 * once RecommendManager.appId is set. It is a JSON array encrypted with DESede in ECB mode with
 * PKCS5 padding and then gzipped, so the test gunzips first and decrypts second. Only a reply with
 * returnCode 0 empties the stat prefs and records the upload time.
 */
package com.quararex.recommend.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.stats.StatReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UploadActionLogTaskTest {

    private Application app;
    private RecommendManager state;
    private SharedPreferences stats;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = TestState.reset();
        stats = app.getSharedPreferences("recommend_stat_prefs", 0);
    }

    @After
    public void tearDown() {
        TestState.clear();
    }

    @Test
    public void uploadCarriesTheCountedStatsEncryptedAndGzippedOnceAUserIdIsSet() throws Exception {
        String slot = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date()) + "|";
        StatReporter.recordStat("evt", "a1");
        UploadActionLogTask task = new UploadActionLogTask(app, null);
        // The freshly reset state has no appId yet, so no body is built.
        assertNull(task.getStatLogData());

        state.appId = "user";
        byte[] data = task.getStatLogData();

        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec("PLACEHOLDER_3DES_KEY_24B".getBytes("utf-8"), "DESede"));
        byte[] plain = cipher.doFinal(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes());
        // The first element carries a header with the appid and a click array holding the
        // hour-slotted stat counts, here a single object with evt-a1 at 1.
        JSONObject post = new JSONArray(new String(plain, "utf-8")).getJSONObject(0);
        assertEquals("user", post.getJSONObject("header").getString("appid"));
        JSONArray click = post.getJSONArray("click");
        assertEquals(1, click.length());
        assertEquals(1, click.getJSONObject(0).getInt(slot + "evt-a1"));
    }

    @Test
    public void onlyAnAcceptedUploadClearsTheStatsAndStampsTheUploadTime() {
        StatReporter.recordStat("evt");
        UploadActionLogTask task = new UploadActionLogTask(app, null);

        // A non-zero returnCode keeps the counted stats and leaves the stored upload time at 0.
        task.parseContent("{\"returnCode\":1}");
        assertFalse(stats.getAll().isEmpty());
        assertEquals(0, PrefsUtil.getUploadLogTime(app));

        // returnCode 0 removes every stat key and stamps a positive upload time.
        task.parseContent("{\"returnCode\":0}");
        assertTrue(stats.getAll().isEmpty());
        assertTrue(PrefsUtil.getUploadLogTime(app) > 0);
    }
}
