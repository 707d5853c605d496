/*
 * Shared launch and view helpers for the Robolectric tests, plus a check that timers persist
 * across a restart. launch finds the launcher activity through the package manager and runs it to
 * the resumed state; idle drains the main looper; texts collects what is visible on screen.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {
    static ActivityController<? extends Activity> launch() throws Exception {
        // The activity class comes from the manifest's launcher intent, so the tests need no
        // reference to it by name.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts and resumes the activity and makes it visible.
        return Robolectric.buildActivity(main, launch).setup();
    }

    static void idle() {
        // Runs the tasks posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a dialog button; AlertDialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static ArrayList<String> texts(View view, ArrayList<String> out) {
        // Views that are not VISIBLE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Any TextView subclass counts, buttons and edit fields included; empty strings are kept.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void launcherShowsTheCurrentGroupWithItsTimers() throws Exception {
        ActivityController<? extends Activity> first = launch();
        MultiTimerBase base = (MultiTimerBase) first.get();
        base.addTimer(new AlarmTimerWidget(base, base.newTimerId(), "Tea"), false);
        // The first activity is destroyed, so the relaunch must read Tea from storage.
        first.pause().stop().destroy();

        MultiTimerBase shown = (MultiTimerBase) launch().get();
        assertEquals(1, shown.timers.size());
        ArrayList<String> screen = texts(shown.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(screen.toString(), screen.contains("Tea"));
        // The current group's name, Default, is expected somewhere on screen.
        assertTrue(screen.toString(), screen.toString().contains("Default"));
    }
}
