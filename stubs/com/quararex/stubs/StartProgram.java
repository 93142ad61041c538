/*
 * StartProgram: the start command. Runs the code's own host example, ui.TestActivity, as the
 * launcher under Robolectric against the stand-in servers (StubServer, reached through the JVM's
 * proxy setting), presses button1 as a user would, and prints what TestActivity and then the opened
 * recommend screen show. Run: mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.quararex.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.quararex.recommend.ui.TestActivity;
import com.quararex.recommend.util.MiscUtil;

import java.time.Duration;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        server.useAsProxy();
        try {
            Activity launcher = Robolectric.buildActivity(TestActivity.class).setup().get();
            System.out.println("== TestActivity ==");
            print(launcher.getWindow().getDecorView());

            launcher.findViewById(MiscUtil.getIdResIDByName(launcher, "button1")).performClick();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity recommend = Robolectric.buildActivity(screen, next).setup().get();
            AdapterView<?> list = (AdapterView<?>) recommend.findViewById(MiscUtil.getIdResIDByName(recommend, "app_list"));
            Adapter adapter = list == null ? null : list.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            // The queue is driven from the main looper; the list arrives from the stand-in on a background
            // task whose result is posted back to it.
            for (int i = 0; i < 100 && adapter != null && adapter.getCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("== " + screen.getSimpleName() + " ==");
            print(recommend.getWindow().getDecorView());
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    View row = adapter.getView(i, null, list);
                    if (row != null) {
                        print(row);
                    }
                }
            }
            // Lets the rows' icon loads finish before the stand-in stops.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } finally {
            server.stop();
        }
    }

    /** Prints the text of every shown TextView (buttons included) under the view. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
