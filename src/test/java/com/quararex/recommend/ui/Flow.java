package com.quararex.recommend.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.api.RecommendService;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The program against the stand-in backend (StubServer as the JVM's proxy): the process-wide
 * singletons fresh, screens opened from their real intents, the main looper and the background
 * tasks let run until a condition holds.
 */
public final class Flow {

    public final StubServer server = StubServer.start();
    public final RecommendManager state;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public Flow() {
        server.useAsProxy();
        RecommendAPI.bInit = false;
        state = TestState.reset();
        fresh(RequestQueue.class);
        fresh(NotificationHelper.class);
        cleared(ImageLoader.class, "memoryCache");
        cleared(ImageLoader.class, "loadingUrls");
    }

    public void stop() {
        for (ActivityController<?> c : opened) {
            c.destroy();
        }
        RecommendService.stopRecommend();
        RecommendAPI.bInit = false;
        server.stop();
        TestState.clear();
    }

    /** TestActivity as the host's launcher with its button pressed; returns the recommend screen it opened. */
    public Activity launch() {
        Activity launcher = open(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
        launcher.findViewById(id("button1")).performClick();
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    /** launch() once the native list shows the stand-in's five apps. */
    public Activity launchList() {
        Activity list = launch();
        pump(() -> rows(list).getCount() == 5);
        return list;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
            opened.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen from's last started activity, opened. */
    public <T extends Activity> T follow(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Destroys a screen the user has left. */
    public void close(Activity screen) {
        for (ActivityController<?> c : new ArrayList<>(opened)) {
            if (c.get() == screen) {
                c.destroy();
                opened.remove(c);
            }
        }
    }

    /** Pauses and resumes the screen, as when the user comes back to it. */
    public void revisit(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause().resume();
            }
        }
    }

    /** The apk the stand-in serves at path, fetched directly. */
    public byte[] apk(String path) throws Exception {
        Proxy direct = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        try (InputStream in = new URL("http://res.recommend.example" + path).openConnection(direct).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Lets background tasks and the main looper run until the condition holds (at most 15 s). */
    public static void pump(BooleanSupplier until) {
        for (int i = 0; i < 150 && !until.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", until.getAsBoolean());
    }

    /** The next activity the screen starts, waiting for it. */
    public static Intent started(Activity from) {
        pump(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    public static ListAdapter rows(Activity list) {
        ListView view = (ListView) list.findViewById(id("app_list"));
        return ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    public static int id(String name) {
        return MiscUtil.getIdResIDByName(RuntimeEnvironment.getApplication(), name);
    }

    public static String text(View parent, String view) {
        return ((TextView) parent.findViewById(id(view))).getText().toString();
    }

    /** Empties a process-wide static map or list. */
    private static void cleared(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object held = field.get(null);
            if (held instanceof Map) {
                ((Map<?, ?>) held).clear();
            } else {
                ((Collection<?>) held).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Replaces a process-wide singleton held in the class's static "instance" field with a new one. */
    private static void fresh(Class<?> type) {
        try {
            Constructor<?> make = type.getDeclaredConstructor();
            make.setAccessible(true);
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, make.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
