/*
 * Holds static helpers the tests share. reset puts new fields onto the RecommendManager singleton:
 * a new database over the Robolectric application, empty lists and blank ids. clear closes that
 * database and drops the context, so tests call reset in setup and clear in teardown. install and
 * network set what PackageManager and ConnectivityManager report through Robolectric shadows. list
 * wraps AppInfo objects in a new AppInfoList.
 */
package com.quararex.recommend.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** Puts the process-wide state singleton back to a fresh state over the test's application. */
public final class TestState {

    /**
     * Only static helpers, so no instances.
     */
    private TestState() {
    }

    /**
     * Each call opens a new AppDatabase and blanks config, the HTML5 flag and every id string. It
     * returns the singleton so tests can adjust it further.
     */
    public static RecommendManager reset() {
        Context app = RuntimeEnvironment.getApplication();
        RecommendManager state = RecommendManager.getInstance();
        state.appContext = app;
        state.database = new AppDatabase(app);
        state.appInfoList = new AppInfoList();
        state.downloadList = new DownloadInfoList();
        state.config = null;
        state.isHtml5 = false;
        state.appId = "";
        state.phoneNum = "";
        state.appKey = "";
        state.sdid = "";
        state.htmlVersion = "";
        return state;
    }

    /**
     * The null check allows a call after a test that never reset, or a second call. Either one
     * only clears the fields.
     */
    public static void clear() {
        RecommendManager state = RecommendManager.getInstance();
        if (state.database != null) {
            state.database.close();
        }
        state.database = null;
        state.appContext = null;
    }

    /** Makes the package manager report pkg as installed at versionCode. */
    public static void install(String pkg, int versionCode) {
        // Flags of 0 make it a user app, not a system one.
        install(pkg, versionCode, 0);
    }

    /** Makes the package manager report pkg as installed at versionCode, with the given ApplicationInfo flags. */
    public static void install(String pkg, int versionCode, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Makes the given connection type the active network; null for none. */
    public static void network(Integer type) {
        // A null type leaves no active network. Any other type becomes a connected, available
        // network of that type with subtype 0.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Adds the apps in the order given.
     */
    public static AppInfoList list(AppInfo... infos) {
        AppInfoList list = new AppInfoList();
        for (AppInfo info : infos) {
            list.addAppInfo(info);
        }
        return list;
    }
}
