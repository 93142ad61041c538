package com.quararex.recommend.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quararex.location.LocationManager;
import com.quararex.recommend.data.TestState;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the program against the stand-in backend from a host's first start: no database, no init. */
abstract class ProgramTest {

    StubServer server;
    Application app;

    @Before
    public void startBackend() {
        server = StubServer.start();
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        TestState.reset();
        TestState.clear();
        RecommendAPI.bInit = false;
        while (RequestQueue.getInstance().poll() != null) {
            // drops requests an earlier test left queued
        }
    }

    @After
    public void stopBackend() {
        RecommendService.stopRecommend();
        LocationManager.stopLocation();
        RecommendAPI.bInit = false;
        TestState.clear();
        server.stop();
    }

    /** Runs the main looper, with its request queue and loops, until the condition holds (at most ~10 s). */
    static void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Lets time pass on the main looper. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets started requests finish (about a second) where nothing more is expected. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            pump(() -> true);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
