/*
 * Tests the bundles RequestParams builds from the state TestState sets up. These are the per-app
 * bundle with its status, result, appreco and html5 fields; the base bundle with its encrypted
 * identifiers; and the installed-package bundle, filtered by the stored package names. Encrypted
 * values are checked by decrypting them with DESede in ECB mode with PKCS5 padding.
 */
package com.quararex.recommend.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    /**
     * decrypt() uses the UTF-8 bytes of this text, padded or cut to 24, as the DESede key.
     */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private Application app;
    private RecommendManager state;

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
    public void appBundleStatusFollowsInstallStateWithResultAndHtml5Flags() {
        // Expected status per installStatus 0 to 4. For example, status 3 is odd, so result is
        // false and gives "0" and status gives "download"; status 4 gives no status at all.
        String[] expected = { "update", "download", "update", "download", null };
        for (int status = 0; status <= 4; status++) {
            AppInfo info = new AppInfo();
            info.appId = "id" + status;
            info.installStatus = status;
            Bundle b = RequestParams.buildAppBundle(info, status % 2 == 0);
            assertEquals(expected[status], b.getString("status"));
            assertEquals(status % 2 == 0 ? "1" : "0", b.getString("result"));
            assertEquals("id" + status, b.getString("appreco"));
            assertEquals("0", b.getString("html5"));
        }
        // html5 reads "0" until the singleton's isHtml5 flag is set, and a null app gives a null
        // bundle.
        state.isHtml5 = true;
        assertEquals("1", RequestParams.buildAppBundle(new AppInfo(), true).getString("html5"));
        assertNull(RequestParams.buildAppBundle(null, true));
    }

    @Test
    public void baseBundleCarriesEncryptedIdsAndChannelIdOnlyForAnAppKey() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("IMEI1");
        shadowOf(tm).setSubscriberId("IMSI2");
        state.appId = "user";
        state.sdid = "chan";
        // A key holding only a space counts as absent, so channelid is left out. An empty phoneNum
        // sends an empty username.
        state.appKey = " ";

        Bundle b = RequestParams.buildBaseBundle();
        assertEquals("user", b.getString("appid"));
        assertEquals("", b.getString("username"));
        // The session joins device id, subscriber id and sdid with bars before encryption.
        assertEquals("IMEI1|IMSI2|chan", decrypt(b.getString("session")));
        assertFalse(b.containsKey("channelid"));

        // With a real key, both channelid and username are sent encrypted.
        state.appKey = "app-key";
        state.phoneNum = "dev-9";
        b = RequestParams.buildBaseBundle();
        assertEquals("app-key", decrypt(b.getString("channelid")));
        assertEquals("dev-9", decrypt(b.getString("username")));
    }

    @Test
    public void installedBundleListsOnlyStoredInstalledNonSystemPackages() {
        // Only p.one and p.two are both stored and installed as user apps. p.sys is a system app,
        // p.unlisted is installed but not stored, and p.absent is stored but not installed.
        TestState.install("p.one", 0, 0);
        TestState.install("p.two", 0, 0);
        TestState.install("p.sys", 0, ApplicationInfo.FLAG_SYSTEM);
        TestState.install("p.unlisted", 0, 0);
        PrefUtil.put(app, "recommend_pref", "s_apppkg_names", "p.one|p.sys|p.two|p.absent");

        Bundle b = RequestParams.buildInstalledBundle(app);
        // The names are joined with ':'. They are compared as a set because their order is not
        // asserted.
        assertEquals(new HashSet<>(Arrays.asList("p.one", "p.two")),
                new HashSet<>(Arrays.asList(b.getString("paknames").split(":"))));

        PrefUtil.put(app, "recommend_pref", "s_apppkg_names", "p.sys|p.absent");
        // When no stored name qualifies, the key is left out rather than sent empty.
        assertFalse(RequestParams.buildInstalledBundle(app).containsKey("paknames"));
    }

    private static String decrypt(String encoded) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(KEY.getBytes("utf-8"), 24), "DESede"));
        // The value is Base64-decoded with the default flags before decryption.
        return new String(cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT)), "utf-8");
    }
}
