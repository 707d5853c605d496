/*
 * Implements a stopwatch view. It adds up elapsed milliseconds from wall-clock gaps, shows them on
 * a digital clock and keeps a list of lap times in hundredths of a second. setState moves between
 * INITIAL, STARTED and STOPPED, starting or cancelling a TickTimer and relabelling the two
 * buttons. The timer is cancelled when the view is hidden and no time listener is attached; resume
 * restarts it and first adds any time that passed meanwhile. saveState and restoreState keep the
 * state, times and laps in SharedPreferences. setMultiTimer must be called before setState, addLap
 * or the theme and size methods, which read its colors and metrics.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;

import org.mivinia.util.DigitalClockView;
import app.ui.OptionsMenuClickListener;

public class StopWatchWidget extends FrameLayout {
    /**
     * Preference keys. STOPWATCH_STATE holds the enum ordinal, so reordering StopWatchState would
     * change how saved values are read back.
     */
    private static final String STOPWATCH_STATE = "STOPWATCH_STATE";
    private static final String STOPWATCH_ELAPSED_TIME = "STOPWATCH_ELAPSED_TIME";
    private static final String STOPWATCH_LAPS = "STOPWATCH_LAPS";
    private static final String STOPWATCH_LAST_TIME = "STOPWATCH_LAST_TIME";

    /**
     * setState and applyTheme handle only the first three states; setting FINISHED just stores it
     * without touching the timer or buttons.
     */
    public enum StopWatchState {
        INITIAL, STARTED, STOPPED, FINISHED
    }

    /**
     * Receives elapsed milliseconds on each updateTime, and 0 on reset.
     */
    public static interface OnTimeUpdateListener {
        void onTimeUpdated(long time);
    }

    /**
     * Inflates the stop_watch layout into this frame and wires the buttons to listeners that
     * receive this widget. Theme colors and sizes are not applied here because multiTimer is still
     * null until setMultiTimer.
     */
    public StopWatchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stop_watch, this);

        startButton = (Button)findViewById(R.id.stopwatch_start);
        resetButton = (Button)findViewById(R.id.stopwatch_reset);
        clockView   = (DigitalClockView)findViewById(R.id.stop_watch);
        lapLayout   = (LinearLayout)findViewById(R.id.lap_layout);
        lapScrollView = (ScrollView)findViewById(R.id.lap_scroll_view);
        LinearLayout buttons = (LinearLayout)findViewById(R.id.stop_watch_buttons);

        laps = new ArrayList<Long>();

        startButton.setOnClickListener(new StartStopClickListener(this));

        resetButton.setOnClickListener(new ResetClickListener(this));

        Button hiddenButton = (Button)findViewById(R.id.hidden_menu_button);
        hiddenButton.setOnClickListener(new OptionsMenuClickListener(this));

        clockView.setClockBackground(getResources().getDrawable(R.drawable.timer_button_shape));
    }

    public void setMultiTimer(MultiTimerBase multiTimer) {
        this.multiTimer = multiTimer;
    }

    /**
     * A listener keeps the watch counting while hidden: setting one resumes a started watch, and
     * clearing it while the view is not visible cancels the timer.
     */
    public void setOnTimeUpdateListener(OnTimeUpdateListener listener) {
        timeUpdateListener = listener;
        if (timeUpdateListener != null) {
            resume();
        } else {
            if (this.getVisibility() != View.VISIBLE) {
                stopTimer();
            }
        }
    }

    public MultiTimerBase multiTimer = null;
    /**
     * Non-null only while ticking; resume treats a null timer on a started watch as a sign that
     * ticking must be restarted.
     */
    public TickTimer timer = null;

    public OnTimeUpdateListener timeUpdateListener = null;

    public Button startButton = null;
    public Button resetButton = null;
    public DigitalClockView clockView = null;
    public LinearLayout lapLayout = null;
    public ScrollView lapScrollView = null;

    public ArrayList<Long> laps;
    /**
     * Text sizes given to new lap rows; these defaults hold until updateTextSizes recomputes them.
     */
    public int lapTextSize = 22;
    public int elapsedTextSize = 20;
    public int lapTimeTextSize = 24;
    public boolean extraLargeButton = false;

    public StopWatchState state = StopWatchState.INITIAL;
    /**
     * Accumulated running time in milliseconds; the clock and lap times derive from it.
     */
    public long elapsedTime = 0;
    /**
     * Wall-clock millisecond stamp of the last accumulation; the next updateTime adds the gap
     * since then.
     */
    public long lastTime = 0;
    public boolean running = false;

    public void setExtraLargeButton(boolean value) {
        extraLargeButton = value;
        updateButtonStyle();
    }

    /**
     * For a started watch with no timer, updateTime first adds the time since lastTime, covering
     * the gap while nothing ticked, then the forced setState restarts ticking. A stopped watch
     * goes through the forced setState only to refresh the button labels and colors, then shows
     * its saved time.
     */
    public final void resume() {
        if (state == StopWatchState.STARTED && timer == null) {
            updateTime();
            setState(StopWatchState.STARTED, true);
        } else if (state == StopWatchState.STOPPED) {
            setState(StopWatchState.STOPPED, true);
            clockView.setTime(elapsedTime);
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Ancestor visibility changes also reach this callback; only changes to this view itself
        // are acted on.
        if (changedView != this) {
            return;
        }

        if (visibility == View.VISIBLE) {
            resume();
        } else {
            // With a listener attached the watch must keep counting while hidden, so the timer is
            // kept.
            if (timeUpdateListener == null) {
                stopTimer();
            }
        }
    }

    /**
     * force lets a caller reapply the current state. Without it, STARTED is ignored when already
     * started, and STOPPED is applied only from STARTED; on those early returns state stays
     * unchanged. INITIAL always resets the times and clears every lap and row.
     */
    public final synchronized void setState(StopWatchState newState, boolean force) {
        switch (newState) {
            case INITIAL:
                reset();

                startButton.setText(R.string.timer_start);
                startButton.setTextColor(multiTimer.theme.colors.startColor);
                resetButton.setText(R.string.timer_reset);
                resetButton.setTextColor(multiTimer.theme.colors.resetColor);

                laps.clear();
                lapLayout.removeAllViews();

                break;
            case STARTED:
                if (!force && state == StopWatchState.STARTED) {
                    return;
                }

                startTimer();

                startButton.setText(R.string.timer_stop);
                startButton.setTextColor(multiTimer.theme.colors.stopColor);

                resetButton.setText(R.string.timer_lap);
                resetButton.setTextColor(multiTimer.theme.colors.lapButtonColor);

                break;
            case STOPPED:
                if (!(force || state == StopWatchState.STARTED)) {
                    return;
                }

                stopTimer();

                startButton.setText(R.string.timer_resume);
                startButton.setTextColor(multiTimer.theme.colors.startColor);

                resetButton.setText(R.string.timer_reset);
                resetButton.setTextColor(multiTimer.theme.colors.resetColor);

                break;
        }
        // Assigned after the switch so the STOPPED check above still sees the previous state.
        state = newState;
    }

    /**
     * Scales button text and vertical padding from the multiTimer metrics; extra-large mode asks
     * for larger text and a padding base of 28 dp instead of 8. Does nothing until setMultiTimer
     * has been called.
     */
    public final void updateButtonStyle() {
        if (multiTimer == null) {
            return;
        }

        int textSize;
        int topAddition = 0;

        if (extraLargeButton) {
            int requested = multiTimer.computeClampedSize(32, 32, 42);
            textSize = multiTimer.computeTimerHeight(requested, 0.9, 16);
            topAddition = 28;
        } else {
            int requested = multiTimer.computeClampedSize(24, 22, 36);
            textSize = multiTimer.computeTimerHeight(requested, 0.9, 14);
            topAddition = 8;
        }

        int topSize = multiTimer.computeClampedSize(topAddition, topAddition, topAddition + 30);

        // topSize is in dp and is converted to pixels because setPadding takes pixels.
        int px = (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, topSize, getResources().getDisplayMetrics());

        startButton.setTextSize(textSize);
        startButton.setPadding(1, px, 1, px);

        resetButton.setTextSize(textSize);
        resetButton.setPadding(1, px, 1, px);
    }

    /**
     * Recomputes the clock size and the three lap text sizes, then rebuilds every lap row so
     * existing rows pick up the new sizes.
     */
    public final void updateTextSizes() {
        if (multiTimer == null) {
            return;
        }

        updateButtonStyle();

        int requestedTimerSize = multiTimer.computeClampedSize(42, 40, 64);

        // The clock font is fitted into a box one tenth of timerHeight tall and twice that wide.
        // If it must shrink below the requested size, the fitted size is scaled; otherwise a
        // height-based size is used.
        int timerHeight = multiTimer.timerHeight / 10;
        int timerSize = multiTimer.computeFontSize(requestedTimerSize, timerHeight, timerHeight * 2);

        if (timerSize < requestedTimerSize) {
            clockView.setTextSize(multiTimer.scaleFontSize(timerSize));
        } else {
            timerSize = multiTimer.computeTimerHeight(multiTimer.computeClampedSize(42, 40, 64), 1.0, 30);
            clockView.setTextSize(timerSize);
        }

        int requestedLapSize  = multiTimer.computeClampedSize(21, 21, 26);
        int requestedElapSize = multiTimer.computeClampedSize(20, 20, 26);
        int requestedLapTimeSize = multiTimer.computeClampedSize(22, 22, 28);

        // Total weight used to share the available height among the lap text sizes.
        float requestedSize = requestedLapTimeSize * 10 +
            (requestedElapSize * 9 + requestedLapSize * 2);

        // Each text gets a share of timerHeight in proportion to its requested size over the
        // weight. If the three sizes came out as 21, 20 and 22, the weight is 220 + 180 + 42 =
        // 442. With timerHeight 884, the lap number then gets a height of 884 / 442 * 21 = 42 and
        // a width of 75 (42 * 1.8 truncated).
        int height = (int)(multiTimer.timerHeight / requestedSize * requestedLapSize);
        int width  = (int)(height * 1.8);

        int size = multiTimer.computeFontSize(requestedLapSize, height, width);

        if (size < requestedLapSize) {
            lapTextSize = multiTimer.scaleFontSize(size);
        } else {
            lapTextSize = multiTimer.scaleFontSize(requestedLapSize);
        }

        height = (int)(multiTimer.timerHeight / requestedSize * requestedElapSize);
        width  = (int)(height * 1.8);

        size = multiTimer.computeFontSize(requestedElapSize, height, width);

        if (size < requestedElapSize) {
            elapsedTextSize = multiTimer.scaleFontSize(size);
        } else {
            elapsedTextSize = multiTimer.scaleFontSize(requestedElapSize);
        }

        height = (int)(multiTimer.timerHeight / requestedSize * requestedLapTimeSize);
        width  = (int)(height * 1.8);

        size = multiTimer.computeFontSize(requestedLapTimeSize, height, width);

        if (size < requestedLapTimeSize) {
            lapTimeTextSize = multiTimer.scaleFontSize(size);
        } else {
            lapTimeTextSize = multiTimer.scaleFontSize(requestedLapTimeSize);
        }

        // addLap numbers rows from laps.size() and takes each split from the last entry, so the
        // list must be emptied before the copied laps are re-added in order.
        ArrayList<Long> oldLaps = (ArrayList<Long>)laps.clone();
        laps.clear();
        lapLayout.removeAllViews();

        for (int i = 0; i < oldLaps.size(); i++) {
            long lap = Long.parseLong(String.valueOf(oldLaps.get(i)));
            addLap(lap);
        }
    }

    /**
     * Cancels any timer, zeroes both time fields and pushes 0 to the clock and listener; the laps
     * and button labels are left to setState.
     */
    public final synchronized void reset() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        elapsedTime = 0;
        lastTime = 0;

        clockView.setTime(elapsedTime);

        if (timeUpdateListener != null) {
            timeUpdateListener.onTimeUpdated(elapsedTime);
        }
    }

    /**
     * A java.util.Timer that remembers its owning widget and a 10 ms tick period; its tasks run on
     * the timer's own background thread, not the UI thread.
     */
    public final class TickTimer extends Timer {
        public final StopWatchWidget widget = StopWatchWidget.this;
        public long period = 0;

        public TickTimer() {
            super();
            period = 10;
        }
    }

    // Time is given in hundredths of a second.
    public static String formatTime(long time) {
        // Peels off hours, minutes and seconds in turn. For 366123 hundredths this gives 1 hour
        // (360000), then 1 minute (6000) from the remaining 6123, then 1 second and 23 hundredths,
        // formatted as 01:01:01.23.
        long remTime = time;
        int hours = (int)remTime / 100 / 60 / 60;
        remTime -= hours * 100 * 60 * 60;
        int mins = (int)remTime / 100 / 60;
        remTime -= mins * 100 * 60;
        int secs = (int)remTime / 100;
        remTime -= secs * 100;
        int decSecs = (int)remTime;

        return String.format("%02d:%02d:%02d.%02d", hours, mins, secs, decSecs);
    }

    /**
     * time is the cumulative time at the lap, in hundredths. The row shows the lap number, that
     * cumulative time and the split since the previous lap. With laps [1500], adding 4000 shows
     * lap 2, 00:00:40.00 and 00:00:25.00.
     */
    public final void addLap(long time) {
        LayoutInflater inflater =
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Shadows the field: this is the previous lap's cumulative time, or 0 for the first lap so
        // that its split equals its total.
        long lastTime = 0;

        if (laps.size() > 0) {
            lastTime = laps.get(laps.size() - 1).longValue();
        }

        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.stopwatch_lap, null);

        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView lapText  = (TextView)layout.findViewById(R.id.laptime_number1);
        lapText.setTextSize(lapTextSize);
        lapText.setTextColor(multiTimer.theme.colors.lapColor);

        TextView elapText = (TextView)layout.findViewById(R.id.elapsed_time);
        elapText.setTextSize(elapsedTextSize);
        elapText.setTextColor(multiTimer.theme.colors.elapsedColor);

        TextView lapTimeText = (TextView)layout.findViewById(R.id.lap_time);
        lapTimeText.setTextSize(lapTimeTextSize);
        lapTimeText.setTextColor(multiTimer.theme.colors.lapColor);

        elapText.setText(formatTime(time));
        lapTimeText.setText(formatTime(time - lastTime));

        laps.add(time);
        lapText.setText(String.valueOf(laps.size()));

        // Inserting at index 0 keeps the newest lap at the top.
        lapLayout.addView(layout, 0, layoutParams);
    }

    /**
     * Moves the accumulated time forward by the wall-clock gap since lastTime, then advances
     * lastTime so the same gap is never counted twice.
     */
    public final void updateTime() {
        long newTime = System.currentTimeMillis();
        elapsedTime += (newTime - lastTime);
        // Stop just before 100 hours, the largest value the display can show.
        if (elapsedTime >= 359999999) {
            elapsedTime = 359999999;
            setState(StopWatchState.STOPPED, false);
        }
        // The clock is redrawn only while visible, but elapsedTime and the listener stay current.
        if (this.getVisibility() == VISIBLE) {
            clockView.setTime(elapsedTime);
        }
        lastTime = newTime;

        if (timeUpdateListener != null) {
            timeUpdateListener.onTimeUpdated(elapsedTime);
        }
    }

    /**
     * Reads the current time without changing elapsedTime or lastTime: it adds the gap since the
     * last update and converts milliseconds to hundredths. With elapsedTime 12340 and 7 ms since
     * the last update, the lap is 12347 / 10 = 1234, shown as 00:00:12.34.
     */
    public final synchronized void recordLap() {
        long newTime = System.currentTimeMillis();
        long time = elapsedTime + (newTime - lastTime);
        time /= 10;
        addLap(time);
    }

    /**
     * Cancelling first ensures at most one timer ticks. lastTime is stamped before scheduling so
     * the gap measured from here excludes time before this call.
     */
    public final synchronized void startTimer() {
        stopTimer();

        timer = new TickTimer();
        lastTime = System.currentTimeMillis();

        timer.scheduleAtFixedRate(new UiTickTask(timer), 0, timer.period);
    }

    public final synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stores the state ordinal. For INITIAL, the time and lap keys are removed so a restore starts
     * clean. Otherwise laps are saved as a comma-joined list such as 1500,4000, or removed when
     * there are none, and both time fields are saved. Because lastTime is a wall-clock stamp, a
     * restored started watch also counts the time spent away.
     */
    public final synchronized void saveState(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(STOPWATCH_STATE, state.ordinal());

        if (state == StopWatchState.INITIAL) {
            editor.remove(STOPWATCH_ELAPSED_TIME);
            editor.remove(STOPWATCH_LAPS);
            editor.remove(STOPWATCH_LAST_TIME);
        } else {
            String lapString = null;
            for (int i = 0; i < laps.size(); i++) {
                String lap = String.valueOf(laps.get(i));
                if (lapString == null) {
                    lapString = lap;
                } else {
                    lapString += "," + lap;
                }
            }

            if (lapString != null) {
                editor.putString(STOPWATCH_LAPS, lapString);
            } else {
                editor.remove(STOPWATCH_LAPS);
            }

            editor.putLong(STOPWATCH_ELAPSED_TIME, elapsedTime);
            editor.putLong(STOPWATCH_LAST_TIME, lastTime);
        }

        MultiTimerBase.commitEditor(editor);
    }

    /**
     * Sets state directly rather than through setState, so no timer starts and the buttons keep
     * their labels until resume runs. A missing state key reads as ordinal 0, which is INITIAL.
     */
    public final synchronized void restoreState(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }

        state = StopWatchState.values()[prefs.getInt(STOPWATCH_STATE, 0)];

        laps.clear();
        lapLayout.removeAllViews();

        if (state == StopWatchState.INITIAL) {
            elapsedTime = 0;
            lastTime = 0;
        } else {
            elapsedTime = prefs.getLong(STOPWATCH_ELAPSED_TIME, 0);
            lastTime = prefs.getLong(STOPWATCH_LAST_TIME, 0);

            String lapString = prefs.getString(STOPWATCH_LAPS, null);
            if (lapString != null && lapString.length() > 0) {
                StringTokenizer tokens = new StringTokenizer(lapString, ",");
                while (tokens.hasMoreTokens()) {
                    // Laps are re-added in saved order, so their numbers and splits are recomputed
                    // the same way.
                    long lap = Long.parseLong(tokens.nextToken());
                    addLap(lap);
                }
            }
        }
    }

    /**
     * Recolors the clock and buttons for the current state, builds pressed and normal button
     * backgrounds, then reapplies sizes through updateTextSizes.
     */
    public final void applyTheme() {
        if (multiTimer == null) {
            return;
        }

        clockView.setClockBackground(multiTimer.theme.clockBackground);
        clockView.setClockTimeColor(multiTimer.theme.colors.clockTimeColor);

        switch (state) {
            case INITIAL:
                startButton.setTextColor(multiTimer.theme.colors.startColor);
                resetButton.setTextColor(multiTimer.theme.colors.resetColor);
                break;
            case STARTED:
                startButton.setTextColor(multiTimer.theme.colors.stopColor);
                resetButton.setTextColor(multiTimer.theme.colors.lapButtonColor);
                break;
            case STOPPED:
                startButton.setTextColor(multiTimer.theme.colors.startColor);
                resetButton.setTextColor(multiTimer.theme.colors.resetColor);
                break;
        }

        if (multiTimer != null) {
            StateListDrawable buttonBackground = new StateListDrawable();
            buttonBackground.addState(new int[]{-android.R.attr.state_pressed},
                multiTimer.theme.buttonNormal);
            buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                multiTimer.theme.buttonPressed);

            // newDrawable gives each button its own drawable instead of one object shared by two
            // views.
            startButton.setBackgroundDrawable(
                buttonBackground.getConstantState().newDrawable());
            resetButton.setBackgroundDrawable(
                buttonBackground.getConstantState().newDrawable());
        }

        updateTextSizes();
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public StopWatchState getState() {
        return state;
    }
}
