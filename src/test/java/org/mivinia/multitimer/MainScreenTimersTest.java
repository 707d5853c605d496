/*
 * Drives single timers on the main screen through the launched activity under Robolectric. Each
 * test adds AlarmTimerWidget instances to the MultiTimerBase returned by
 * MainScreenStartTest.launch, then works their buttons, touches, popups, menus and dialogs, and
 * checks state, shown digits, counters and saved data. Every click is followed by idling the main
 * looper so that posted work has run before the assertions. The countdown runs on its own thread,
 * so waitFor polls with real sleeps. Static TimerWidget members such as the adjust popups and
 * playersByWidget are shared across tests, while each test gets a freshly launched activity.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

/** The jobs of a timer on the main screen, driven through the launched app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTimersTest {
    /**
     * Kept as a field so the restart test can pause, stop and destroy this activity and launch a
     * new one.
     */
    ActivityController<? extends Activity> controller;
    MultiTimerBase base;

    /**
     * Runs before every test, so each test gets a newly launched activity and base.
     */
    @Before
    public void launch() throws Exception {
        controller = MainScreenStartTest.launch();
        base = (MultiTimerBase) controller.get();
        base.clickInterval = 0; // the "no double-tap guard" setting, so test clicks follow each other
    }

    /** A timer as the creator adds it: h:m:s, shown in the current group. */
    TimerWidget add(String title, int h, int m, int s) {
        // The id comes from newTimerId before the widget joins the base; the other overload does
        // the adding and the params.
        return add(new AlarmTimerWidget(base, base.newTimerId(), title), h, m, s);
    }

    /**
     * The widget is added first, with false as addTimer's second argument, and only then gets
     * fresh params holding just hour, minute and second; every other TimerParams field keeps its
     * default. Callers that change more fields later use getParams, edit the fields and call
     * setParams again.
     */
    TimerWidget add(TimerWidget w, int h, int m, int s) {
        base.addTimer(w, false);
        TimerWidget.TimerParams p = new TimerWidget.TimerParams();
        p.hour = h;
        p.minute = m;
        p.second = s;
        w.setParams(p);
        return w;
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no listener fails
     * here. Idling runs whatever the click posted.
     */
    static void click(TimerWidget w, int id) {
        assertTrue(w.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the hour, minute and second boxes as the tests compare them; for example, 0 h 1 m 2 s
     * gives "00:01:02". No day box is included.
     */
    static String digits(TimerWidget w) {
        return text(w, R.id.hourBox) + ":" + text(w, R.id.minBox) + ":" + text(w, R.id.secBox);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Bounded polling of the countdown thread, idling the main looper between looks. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // There are at most 2000 passes with a 10 ms sleep each, about 20 s of real time before
        // false is returned. The looper is idled before each check, so UI updates posted by the
        // countdown thread are seen.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void startCountsDownAndShowsTheDigits() throws Exception {
        // One minute and two seconds, so that the first one-second tick shows a distinct value,
        // 00:01:01.
        final TimerWidget w = add("Eggs", 0, 1, 2);
        assertEquals("00:01:02", digits(w));
        click(w, R.id.start_button1);
        assertEquals(TimerWidget.TimerState.STARTED, w.state);
        // The digits only change after the countdown thread has ticked and the UI update has been
        // posted and run.
        assertTrue(waitFor(() -> digits(w).equals("00:01:01")));
        assertTrue(MainScreenStartTest.texts(w, new ArrayList<String>()).contains("Eggs"));
    }

    @Test
    public void stopAllStopsEveryRunningTimerOnceConfirmed() throws Exception {
        TimerWidget tea = add("Tea", 0, 3, 0);
        TimerWidget eggs = add("Eggs", 0, 5, 0);
        click(tea, R.id.start_button1);
        click(eggs, R.id.start_button1);
        // The group bar reports how many timers in the group are running: 2 after both starts.
        assertTrue(base.groupBar.getText().toString().contains("2 running"));
        // Stop all asks first; pressing the positive button of the newest dialog confirms it.
        assertTrue(base.stopAllButton.performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerWidget.TimerState.STOPPED, tea.state);
        assertEquals(TimerWidget.TimerState.STOPPED, eggs.state);
        assertTrue(base.groupBar.getText().toString(), base.groupBar.getText().toString().contains("0 running"));
    }

    @Test
    public void pauseResumeAndReset() throws Exception {
        final TimerWidget w = add("Tea", 0, 3, 0);
        click(w, R.id.start_button1);
        // A second press of start on a running timer pauses it, which the code reports as STOPPED.
        click(w, R.id.start_button1);
        assertEquals(TimerWidget.TimerState.STOPPED, w.state);
        // A third press resumes from the paused time rather than from the full three minutes.
        click(w, R.id.start_button1);
        assertEquals(TimerWidget.TimerState.STARTED, w.state);
        assertTrue(waitFor(() -> digits(w).equals("00:02:59")));
        // Reset returns the timer to INITIAL and shows the full 3:00 again.
        click(w, R.id.reset_button1);
        assertEquals(TimerWidget.TimerState.INITIAL, w.state);
        assertEquals("00:03:00", digits(w));

        base.compactLayout = true; // the compact layout resets with the start button
        // In the compact layout, start followed by start ends in INITIAL instead of the paused
        // STOPPED seen above.
        click(w, R.id.start_button1);
        click(w, R.id.start_button1);
        assertEquals(TimerWidget.TimerState.INITIAL, w.state);
    }

    @Test
    public void finishedTimerAlarmsUntilStoppedAndRestarts() throws Exception {
        // with the elapsed-time line (the show_elapsed_time setting)
        final TimerWidget w = add(new AlarmTimerWidget(base, base.newTimerId(), "Pasta", true), 0, 0, 1);
        // The total is recorded before the run, so the assertion below checks that exactly one
        // second (1000 ms) was added by this single run.
        long total = base.app.totalElapsedTime;
        click(w, R.id.start_button1);
        assertTrue(waitFor(() -> w.state == TimerWidget.TimerState.FINISHED));
        assertEquals(total + 1000L, base.app.totalElapsedTime); // ms, capped below 100 hours
        assertTrue(text(w, R.id.elapsed_time_text), text(w, R.id.elapsed_time_text).endsWith("00:00:01"));
        // The stop-alarm button is visible only while the finished timer is ringing, and hidden
        // once it is stopped.
        View stopAlarm = w.findViewById(R.id.stop_alarm_button1);
        assertEquals(View.VISIBLE, stopAlarm.getVisibility());
        assertTrue(w.isAlarmPlaying());
        click(w, R.id.stop_alarm_button1);
        assertTrue(waitFor(() -> !w.isAlarmPlaying()));
        assertEquals(View.GONE, stopAlarm.getVisibility());

        // With restartAtEndState set, start on a FINISHED timer goes straight back to STARTED.
        base.restartAtEndState = true;
        click(w, R.id.start_button1);
        assertEquals(TimerWidget.TimerState.STARTED, w.state);
    }

    @Test
    public void aRecreatedWidgetStopsTheRingingAlarm() throws Exception {
        TimerWidget w = add("Pasta", 0, 0, 1);
        // Starts the alarm sound directly, without running the timer, passing null as the third
        // argument.
        w.startAlarmSound(base, w, null);
        // A second widget with the same timer id. Stopping through it must remove the entry keyed
        // by the first widget, so the lookup cannot depend on the widget instance alone.
        TimerWidget again = new AlarmTimerWidget(base, w.getTimerId(), "Pasta");
        again.stopAlarmPlayer(again, false);
        assertFalse(TimerWidget.playersByWidget.containsKey(w));
    }

    @Test
    public void speechAlarmWithVibrationAnimatesAndEndsAfterItsLength() throws Exception {
        final TimerWidget w = add("Tea", 0, 0, 1);
        // The params are read, changed and written back with setParams so that the changes take
        // effect.
        TimerWidget.TimerParams p = w.getParams();
        p.alarmType = MultiTimerBase.AlertType.TTS;
        // With a total of one second, $title and $ttime render as "Tea" and "1 second", as the
        // spoken text below shows.
        p.speech = new TimerWidget.SpeechParams("$title is ready after $ttime");
        p.dayMode = true; // with 0 days the day part is left out
        p.vibeMode = 2; // always vibrate
        // Given as text. The last wait shows that the alarm stops by itself after this length,
        // without the stop button being pressed.
        p.alarmLength = "2";
        w.setParams(p);
        click(w, R.id.start_button1);
        assertTrue(waitFor(() -> w.state == TimerWidget.TimerState.FINISHED));
        ImageButton stopAlarm = (ImageButton) w.findViewById(R.id.stop_alarm_button1);
        // While ringing, the stop button's drawable is an AnimationDrawable that is running.
        assertTrue(((AnimationDrawable) stopAlarm.getDrawable()).isRunning());
        // The speech engine is created only when the alarm starts, so the test polls for the
        // instance.
        assertTrue(waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test reports the engine ready itself; the spoken text is checked only after this
        // call.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        assertTrue(waitFor(() -> "Tea is ready after 1 second".equals(tts.getLastSpokenText())));
        // With vibeMode 2, the shadow vibrator records a positive duration.
        ShadowVibrator vibrator = shadowOf((Vibrator) base.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(waitFor(() -> vibrator.getMilliseconds() > 0));
        assertTrue(waitFor(() -> !w.isAlarmPlaying() && stopAlarm.getVisibility() == View.GONE));
    }

    /**
     * Touches at (5, 5) inside the view. DOWN and UP share downTime so that they form one gesture,
     * and the event time is the current uptime.
     */
    static void touch(View v, int action, long downTime) {
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 5f, 5f, 0));
    }

    @Test
    public void extendByTapDoubleTapAndLongPressDialog() throws Exception {
        TimerWidget w = add("Bread", 0, 5, 0);
        View extend = w.findViewById(R.id.extend_button1);
        long down = SystemClock.uptimeMillis();
        touch(extend, MotionEvent.ACTION_DOWN, down);
        // Holding past the long-press timeout turns the touch into a long press, which opens the
        // extension dialog instead of extending the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(extend, MotionEvent.ACTION_UP, down);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExtensionTimeDialog);
        ExtensionTimeSelector selector = ((ExtensionTimeDialog) dialog).selector;
        // The first amount is 2 minutes. The second amount is 30 with its unit left at the
        // picker's default; the results below show it counts as 30 seconds.
        selector.valuePicker1.setValue(2);
        selector.unitPicker1.setValue(TimerWidget.TimeSpan.TimeUnit.MINUTE.ordinal());
        selector.valuePicker2.setValue(30);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();

        down = SystemClock.uptimeMillis();
        // A single tap. Waiting past the double-tap timeout lets it settle as a single tap, which
        // adds the first amount: 5:00 + 2 min = 7:00.
        touch(extend, MotionEvent.ACTION_DOWN, down);
        touch(extend, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertEquals("00:07:00", digits(w));

        down = SystemClock.uptimeMillis();
        touch(extend, MotionEvent.ACTION_DOWN, down);
        touch(extend, MotionEvent.ACTION_UP, down);
        // The second tap comes within 100 ms, inside the double-tap window, so the pair counts as
        // a double tap and adds the second amount: 7:00 + 30 s = 7:30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(extend, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        touch(extend, MotionEvent.ACTION_UP, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertEquals("00:07:30", digits(w));
    }

    @Test
    public void digitTapOpensQuickAdjustAndAStepChangesTheTime() throws Exception {
        TimerWidget w = add("Rice", 0, 10, 0);
        // Tapping the minute digits opens the static minute popup, which holds the grid of steps.
        click(w, R.id.minBox);
        assertTrue(TimerWidget.minuteAdjustPopup.isShowing());
        GridView grid = TimerWidget.minuteAdjustPopup.gridView;
        // 10:00 becomes 20:00.
        grid.performItemClick(null, 3, 3); // +10 minutes
        assertEquals("00:20:00", digits(w));
        click(w, R.id.hourBox);
        // Grid position 0 of the hour popup is the step tried next: 0:20:00 becomes 1:20:00.
        TimerWidget.hourAdjustPopup.gridView.performItemClick(null, 0, 0); // +1 hour
        assertEquals("01:20:00", digits(w));
    }

    @Test
    public void digitTapOnATimerWithNoMainScreenOpensNoQuickAdjust() throws Exception {
        // Clears popups that earlier tests may have left set, so the null checks below mean that
        // nothing new was created.
        TimerWidget.hidePopupWindows(true);
        TimerWidget w = new AlarmTimerWidget(base, base.newTimerId(), "Rice"); // not added: no timer base
        // The listeners are called directly because this widget is in no layout of the base.
        new app.ui.DayAdjustClickListener(w).onClick(w);
        new app.ui.HourAdjustClickListener(w).onClick(w);
        new app.ui.MinuteAdjustClickListener(w).onClick(w);
        new app.ui.SecondAdjustClickListener(w).onClick(w);
        assertTrue(TimerWidget.dayAdjustPopup == null && TimerWidget.hourAdjustPopup == null
                && TimerWidget.minuteAdjustPopup == null && TimerWidget.secondAdjustPopup == null);
    }

    @Test
    public void repeatingTimerStartsAgainAndCountsItsRuns() throws Exception {
        final TimerWidget w = add("Laps", 0, 0, 1);
        TimerWidget.TimerParams p = w.getParams();
        // With repeatCount 2 the timer runs twice. The counter shows the current run over the
        // total.
        p.repeatCount = 2;
        w.setParams(p);
        click(w, R.id.start_button1);
        // After the first one-second run ends, the timer starts again on its own with currentCount
        // 1.
        assertTrue(waitFor(() -> w.currentCount == 1 && w.state == TimerWidget.TimerState.STARTED));
        assertEquals("1/2", text(w, R.id.counter));
        // The second run ends the timer for good, and the counter reads 2/2.
        assertTrue(waitFor(() -> w.state == TimerWidget.TimerState.FINISHED));
        assertEquals("2/2", text(w, R.id.counter));

        // After setParams with a count of 0, the counter shows 0 as the current run and the
        // infinity sign as the total.
        p.repeatCount = 0;
        w.setParams(p);
        assertEquals("0/\u221e", text(w, R.id.counter));
    }

    /**
     * Opens the timer's popup menu and calls its item listener with the found item. The item must
     * exist, and the listener must return true.
     */
    static void menu(TimerWidget w, int item) {
        click(w, R.id.timer_menu_button1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem mi = popup.getMenu().findItem(item);
        assertNotNull(mi);
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(mi));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the newest dialog and runs what it posted.
     */
    static void ok() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completeAsksThenFinishesTheTimer() throws Exception {
        TimerWidget w = add("Soup", 0, 2, 0);
        click(w, R.id.start_button1);
        // Force complete asks first, so the timer is still running until the dialog is confirmed.
        menu(w, R.id.menu_force_complete);
        assertEquals(TimerWidget.TimerState.STARTED, w.state);
        ok();
        assertEquals(TimerWidget.TimerState.FINISHED, w.state);
        assertTrue(w.completed);
        // A completed timer shows zero and is marked completed, not merely stopped.
        assertEquals("00:00:00", digits(w));
    }

    @Test
    public void actionMenuRunsEachAction() throws Exception {
        TimerWidget w = add("Cake", 0, 1, 0);
        // Each action opens its own dialog. The dialog is dismissed so that the next menu action's
        // dialog is the newest one.
        menu(w, R.id.menu_edit);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimerCreatorDialog);
        ShadowDialog.getLatestDialog().dismiss();
        menu(w, R.id.menu_copy);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimerCreatorDialog);
        ShadowDialog.getLatestDialog().dismiss();
        menu(w, R.id.menu_move);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimerGroupDialog);
        ShadowDialog.getLatestDialog().dismiss();
        menu(w, R.id.menu_link);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        menu(w, R.id.menu_history);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        menu(w, R.id.menu_color);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorListDialog);
        ShadowDialog.getLatestDialog().dismiss();

        menu(w, R.id.menu_note);
        // The note dialog uses the widget's nameEditText as its input field.
        w.nameEditText.setText("with milk");
        ok();
        assertEquals("with milk", w.getParams().note);

        base.showEndedCount = true; // the "show ended count" setting offers its reset
        // A nonzero count makes the reset visible.
        w.endCount = 4;
        menu(w, R.id.menu_reset_ended_count);
        assertEquals(0, w.endCount);
        TimerWidget.TimerParams p = w.getParams();
        // Gives the timer a link mode and a limit, so countLinkTrigger raises linkTriggerCount
        // before the reset item clears it.
        p.linkMode = MultiTimerBase.TimerNavigation.NEXT_TIMER;
        p.linkTriggerLimit = 3;
        w.setParams(p);
        w.countLinkTrigger();
        menu(w, R.id.menu_reset_triggered_count);
        assertEquals(0, w.linkTriggerCount);

        // Deleting asks first. Once confirmed, the timer leaves the list and no saved preference
        // key contains its id any longer.
        menu(w, R.id.menu_delete);
        ok();
        assertTrue(base.timers.isEmpty());
        assertFalse(base.timerPrefs.getAll().keySet().toString().contains(w.getTimerId()));
    }

    /** Enters a selection mode from the option menu and ticks the given timers. */
    void select(int menuId, TimerWidget... ticked) {
        // Picks the item from the activity's option menu through its shadow.
        shadowOf(base).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        for (TimerWidget t : ticked) {
            // Ticking is done by clicking the timer's checkbox layout, which toggles its
            // selection.
            assertTrue(t.findViewById(R.id.timer_checkbox_layout).performClick());
        }
    }

    @Test
    public void selectedTimersAreDeletedOrMoved() throws Exception {
        TimerWidget a = add("A", 0, 1, 0);
        TimerWidget b = add("B", 0, 1, 0);
        TimerWidget c = add("C", 0, 1, 0);
        select(R.id.menu_delete_timers, a);
        assertTrue(base.findViewById(R.id.multi_select_ok).performClick());
        ok();
        assertEquals(2, base.timers.size());
        // After the confirmed delete, the selection bar hides again.
        assertEquals(View.GONE, base.findViewById(R.id.multi_select_bar).getVisibility());

        // A second group to move into; true means it was created.
        assertTrue(base.addTimerGroup("Other"));
        // Move mode, with nothing ticked at first. Select all from the selection menu then ticks
        // both remaining timers.
        select(R.id.menu_move_timers);
        base.findViewById(R.id.multi_select_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_select_all));
        assertEquals(2, base.selectedTimers.size());
        // Clicking B's box unticks it, so only C is moved.
        b.findViewById(R.id.timer_checkbox_layout).performClick();
        assertTrue(base.findViewById(R.id.multi_select_ok).performClick());
        TimerGroupDialog dialog = (TimerGroupDialog) ShadowDialog.getLatestDialog();
        // The group choice is made by calling the dialog's callback directly with the group name,
        // and the confirmation that follows is accepted.
        dialog.callback.onSelect(dialog, "Other");
        ok();
        // Only B remains in base.timers, so C no longer counts among the shown timers.
        assertEquals(1, base.timers.size());
        assertEquals("Other", c.group);
    }

    @Test
    public void enableDisableHidesAndStopsTheUntickedTimer() throws Exception {
        TimerWidget a = add("A", 0, 1, 0);
        TimerWidget b = add("B", 0, 1, 0);
        click(b, R.id.start_button1);
        select(R.id.menu_enable_timers, b); // both start ticked; untick B
        assertTrue(base.findViewById(R.id.multi_select_ok).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ok(); // B is running: asked first
        assertFalse(b.enabled);
        assertEquals(View.GONE, b.getVisibility());
        assertEquals(TimerWidget.TimerState.STOPPED, b.state);
        assertTrue(a.enabled);

        // Ticking B in the enable mode turns it back on, with no question asked this time, and
        // makes it visible again.
        select(R.id.menu_enable_timers, b);
        assertTrue(base.findViewById(R.id.multi_select_ok).performClick());
        assertTrue(b.enabled);
        assertEquals(View.VISIBLE, b.getVisibility());
    }

    @Test
    public void timersComeBackAfterActivityAndApplicationRestart() throws Exception {
        // One running timer and one idle timer with a repeat count and a note, to check what
        // survives each kind of restart.
        TimerWidget run = add("Run", 0, 5, 0);
        TimerWidget idle = add("Idle", 0, 2, 0);
        TimerWidget.TimerParams p = idle.getParams();
        p.repeatCount = 3;
        p.note = "n";
        idle.setParams(p);
        click(run, R.id.start_button1);
        // Tearing the activity down fully, so that the relaunch has to rebuild the widgets.
        controller.pause().stop().destroy();

        // This relaunch happens in the same process, and the running timer is still STARTED.
        controller = MainScreenStartTest.launch();
        MultiTimerBase again = (MultiTimerBase) controller.get();
        assertEquals(TimerWidget.TimerState.STARTED, again.findTimer(run.getTimerId()).state);
        controller.pause().stop().destroy();

        MultiTimerApplication app = (MultiTimerApplication) again.getApplication();
        // stored without a link mode, as data from before links were kept: restored as null
        again.timerPrefs.edit().remove("L_MODE-" + idle.getTimerId()).commit();
        app.onCreate(); // a new process: nothing but what was saved
        again = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerWidget r = again.findTimer(run.getTimerId());
        assertEquals(TimerWidget.TimerState.STARTED, r.state);
        // The restored widget is the same object the application keeps in its timers list.
        assertTrue(app.timers.contains(r));
        // Five minutes is 300000 ms. The remaining time must be above zero and no more than that.
        assertTrue(r.getRemainingTime() > 0 && r.getRemainingTime() <= 300000);
        TimerWidget i = again.findTimer(idle.getTimerId());
        assertEquals(TimerWidget.TimerState.INITIAL, i.state);
        assertEquals(3, i.getParams().repeatCount);
        assertEquals("n", i.getParams().note);
        assertEquals("00:02:00", digits(i));
        assertEquals(null, i.getParams().linkMode);
    }
}
