/*
 * Exercises the HTML screen and the AppSDK object its WebView exposes, calling that object's
 * methods as the page would. Flow launches screens, pumps work and gives access to its server and
 * state; flow.stop in tearDown ends each test's setup. Most tests open the screen through openHtml
 * and then fetch the bridge registered under "AppSDK". Results are checked through return values,
 * the last javascript URL loaded, toasts, started intents, the stat preferences and the server's
 * recorded requests.
 */
package com.quararex.recommend.js;

import static com.quararex.recommend.ui.Flow.id;
import static com.quararex.recommend.ui.Flow.pump;
import static com.quararex.recommend.ui.Flow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.ui.AppHtmlActivity;
import com.quararex.recommend.ui.Flow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import static com.quararex.recommend.data.TestState.install;

/** The HTML5 screen and the AppSDK bridge its page calls (job 11); the page itself does not run here. */
@RunWith(RobolectricTestRunner.class)
public class AppSDKTest {

    private Flow flow;
    private Application app;

    @Before
    public void setUp() {
        flow = new Flow();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    @Test
    public void theHtmlScreenPageListsDownloadsAndIsAnsweredThroughTheBridge() throws Exception {
        Activity list = flow.launchList(); // the UI bucket is not known yet on the first open
        // After the first open the html5 preference s_last_select reads "1", and the next launch
        // then opens the HTML screen.
        pump(() -> "1".equals(PrefsUtil.readHtml5Pref(app, "s_last_select")));
        list.findViewById(id("btn_back")).performClick();
        flow.close(list);
        AppHtmlActivity html = (AppHtmlActivity) flow.launch();
        // The page URL ends with the app id and a semicolon.
        assertEquals("http://h5.appstore.example/2000/index.html#YOUR_APP_ID;", shadowOf(html.getWebView()).getLastLoadedUrl());
        AppSDK page = bridge(html);

        page.onReady();
        // onReady posts its work to the main looper, and idling runs it. That shows the WebView
        // layout and asks the page for its JS version.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, html.findViewById(id("layout_webview")).getVisibility());
        assertEquals("javascript:WebJS.getJsVersion()", shadowOf(html.getWebView()).getLastLoadedUrl());
        String apps = page.getListData();
        assertEquals(2, new JSONObject(apps).getJSONArray("topData").length());
        // A second call returns the same string without a new request: only one applist reached
        // r.recommend.example.
        assertEquals(apps, page.getListData());
        assertEquals(1, requests("/api/applist", "r.recommend.example"));
        assertEquals(0, page.isNew("1003"));

        page.downloadApk("1003", 0);
        assertEquals("Flashlight Pro已经加入队列等待下载", ShadowToast.getTextOfLatestToast());
        // Once the queued download finishes, an install intent for the APK is started and the page
        // is told status 3 for the package.
        Intent install = started(html);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("javascript:WebJS.setAppStatus('com.example.flashlight',3)", shadowOf(html.getWebView()).getLastLoadedUrl());
        assertEquals(3, page.notifyStatus("com.example.flashlight", 7));
        page.downloadApk("1003", 0); // downloaded: installs straight away
        // The second install opens the same file as the first.
        assertEquals(install.getData(), started(html).getData());

        page.back(1);
        // back(1) keeps the screen open, while back(0) finishes it.
        assertFalse(html.isFinishing());
        page.back(0);
        assertTrue(html.isFinishing());
    }

    @Test
    public void detailDataComesFromTheServerOnceThenFromTheCache() throws Exception {
        AppSDK page = bridge(openHtml());

        String detail = page.getDetailData("1004");
        assertEquals("快递查询", new JSONObject(detail).getJSONObject("AppDataDetail").getString("appName"));
        // The second call is answered from the cache, so /api/appdetail is requested once.
        assertEquals(detail, page.getDetailData("1004"));
        assertEquals(1, flow.server.received("/api/appdetail").size());
        AppInfo added = flow.state.getAppInfo("1004");
        // The fetched detail is stored as a full entry, not a brief one, and carries its package
        // name.
        assertFalse(added.isBrief);
        assertEquals("com.example.parcel", added.pkgName);
    }

    @Test
    public void notifyStatusAnswersFromTheInstalledVersion() {
        AppSDK page = bridge(openHtml());
        install("com.example.notes", 12);

        // Installed at 12: asking about 12 gives 0 and asking about 13 gives 2. Chess is not
        // installed, which gives 1.
        assertEquals(0, page.notifyStatus("com.example.notes", 12));
        assertEquals(2, page.notifyStatus("com.example.notes", 13));
        assertEquals(1, page.notifyStatus("com.example.chess", 118));
    }

    @Test
    public void storedDataIsReadBackUntilItExpires() {
        AppSDK page = bridge(openHtml());
        long now = System.currentTimeMillis();

        // The expiry is an epoch time in ms. A future time stays readable, "0" never expires and a
        // past time reads as null. Setting a key again replaces its value.
        page.setData("fresh", "a", String.valueOf(now + 60000));
        page.setData("forever", "b", "0");
        page.setData("stale", "c", String.valueOf(now - 1));
        page.setData("fresh", "a2", String.valueOf(now + 60000));

        assertEquals("a2", page.getData("fresh"));
        assertEquals("b", page.getData("forever"));
        assertNull(page.getData("stale"));
        assertNull(page.getData("never-set"));
    }

    @Test
    public void actionsAreCountedOrSentAtOnceAndTheGettersAnswer() {
        AppSDK page = bridge(openHtml());

        page.notifyAction("share", "1001");
        page.notifyAction("share", "1001");
        page.notifyRealTimeAction("open_banner", "2");
        page.notifyRealTimeAction("leave_page");

        String hour = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date());
        // notifyAction only counts. Two share actions on 1001 add up to 2 under hour|shareh-1001.
        assertEquals(2, app.getSharedPreferences("recommend_stat_prefs", 0).getInt(hour + "|shareh-1001", 0));
        // Real-time actions go straight to dreport. The two-argument form sends the name as a key
        // with the id as its value, and the one-argument form sends it as status.
        pump(() -> sent("open_banner", "2") && sent("status", "leave_page"));
        assertEquals("YOUR_APP_ID", page.getAppId());
        assertEquals(1, page.getCurrentVersionCode());
        assertEquals(2, page.getVersion());
        assertEquals("1.0.6h", page.getVersionString());
        assertEquals("", page.getSubVersionString());
    }

    /** The html screen opened by its intent once the host has run init, in the html5 bucket. */
    private AppHtmlActivity openHtml() {
        // The html5 flag is set after init so that the screen opens in the html5 bucket.
        RecommendAPI.init(app, "YOUR_APP_ID", "9999");
        flow.state.isHtml5 = true;
        return flow.open(new Intent(app, AppHtmlActivity.class));
    }

    /** The bridge object the screen installed on its WebView for the page. */
    private static AppSDK bridge(AppHtmlActivity html) {
        return (AppSDK) shadowOf(html.getWebView()).getJavascriptInterface("AppSDK");
    }

    private long requests(String path, String host) {
        // Counts the recorded requests for the path that went to the given host.
        return flow.server.received(path).stream().filter(r -> host.equals(r.get("_host"))).count();
    }

    private boolean sent(String key, String value) {
        // True as soon as any recorded dreport has the key set to the value; false when none does.
        for (Map<String, String> r : flow.server.received("/api/dreport")) {
            if (value.equals(r.get(key))) {
                return true;
            }
        }
        return false;
    }

}
