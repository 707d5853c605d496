/*
 * Implements one countdown timer as an Android view. It inflates the timer layout, shows days,
 * hours, minutes and seconds through a ClockDisplay, and moves through four states (INITIAL,
 * STARTED, STOPPED, FINISHED) only by way of setState. A running timer owns a TimerCountDown; the
 * remaining time always comes from the wall-clock targetTime, never from a decremented counter,
 * and the countdown's onFinish posts finishRunnable to the UI thread. When the alarm fires, an
 * AlarmPlayer kept in a static per-timer map plays the sound, registers with the shared
 * VibratorManager and waits out the alarm length on its own thread. Settings and runtime counters
 * are stored in SharedPreferences under prefix-plus-id keys: saveData and writeTimerState write
 * them, recoverData reads them back, and TimerTitle and SpeechParams expand $-placeholders in
 * titles and spoken text.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.DayAdjustClickListener;
import app.ui.HourAdjustClickListener;
import app.ui.MinuteAdjustClickListener;
import app.ui.NoOpClickListener;
import app.ui.SecondAdjustClickListener;
import app.debug.ErrorLog;
import app.debug.QuickActionDialog;
import app.debug.TimerBase;
import app.debug.TimerLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimerWidget extends RelativeLayout {

    /**
     * These adjust popups are static, so every timer widget shares the same four. init drops them
     * when the locale changes so they are rebuilt with the new language. hidePopupWindows
     * dismisses any that are showing and, when asked, also drops the references.
     */
    public static QuickActionDialog dayAdjustPopup;
    public static QuickActionDialog hourAdjustPopup;
    public static QuickActionDialog minuteAdjustPopup;
    public static QuickActionDialog secondAdjustPopup;

    /**
     * Locale seen by the most recent init. When the next init sees a different locale, the shared
     * adjust popups are cleared.
     */
    public static Locale lastLocale;
    /**
     * Pixel sizes for 2 dp and 8 dp, computed once in init while still zero and then shared by
     * every widget. updateLayout uses them as the title's left padding: the larger one for left
     * alignment, the smaller one for center and right alignment.
     */
    public static int smallPadding;
    public static int largePadding;
    /**
     * US symbols with lower-case "am"/"pm". They are applied to timeFormat12, so a 12-hour end
     * time prints as, for example, "09:05pm" in every locale.
     */
    public static final DateFormatSymbols amPmSymbols;

    /**
     * Each prefix is joined with the timer id by PrefKeys.buildKey, so each timer has its own key
     * per setting. recoverData, saveData, writeTimerState and removeTimerData must all use the
     * same prefix for a value. Values saved under a renamed prefix are no longer found by the
     * other methods.
     */
    private static final String STATE_PREF_PREFIX = "STATE-";
    private static final String TARGET_TIME_PREF_PREFIX = "TARGET_TIME-";
    private static final String TIMER_TIME_PREF_PREFIX = "TIME-";
    private static final String TIMER_LAST_TIME_PREF_PREFIX = "LAST_TIMER_TIME-";
    private static final String TIMER_TIME_AT_LAST_TIME_PREF_PREFIX = "TIME_AT_LAST_TIMER_TIME-";
    private static final String ELAPSED_TIME_PREF_PREFIX = "ELAPSED_TIME-";
    private static final String EXT_TIME_PREFIX = "EXT_TIME-";
    private static final String REPEAT_COUNT_PREFIX = "REP_C-";
    private static final String CURRENT_REPEAT_COUNT_PREFIX = "CUR_C-";
    private static final String ENDING_REPEAT_COUNT_PREFIX = "E_C-";
    private static final String LINK_TRIGGERED_COUNT_PREFIX = "L_T_C-";
    private static final String LINK_MODE_PREFIX = "L_MODE-";
    private static final String LINK_TIMING_PREFIX = "L_T-";
    private static final String LINKED_TIMER_ID_PREFIX = "L_T_ID-";
    private static final String DAY_MODE_PREFIX = "DAY-";
    private static final String TITLE_PREFIX = "TITLE-";
    private static final String ALARM_URI_PREFIX = "ALARM_URI-";
    private static final String ALARM_TITLE_PREFIX = "ALARM_TITLE-";
    private static final String ALARM_LENGTH_PREFIX = "ALARM_LENG-";
    private static final String ALARM_ANIMATION_PREFIX = "ALARM_ANIM-";
    private static final String VIBE_MODE_PREFIX = "VIBE_MODE-";
    private static final String BACK_COLOR_PREFIX = "B_COLOR-";
    private static final String ALARM_TYPE_PREFIX = "A_T-";
    private static final String TTS_TEXT_PREFIX = "TTS-";
    private static final String LAST_DISPLAY_SECONDS_PREFIX = "LDS-";
    private static final String NOTE_PREFIX = "NOTE-";
    private static final String ENABLED_PREFIX = "ENABLE-";
    private static final String GROUP_PREFIX = "G-";
    private static final String LAST_START_TIME_PREFIX = "L_S-";
    private static final String LAST_END_TIME_PREFIX = "L_E-";
    private static final String REPEAT_ELAPSED_TIME_PREFIX = "C_R_ET-";
    private static final String LAST_REPEAT_ELAPSED_TIME_PREFIX = "L_R_ET-";
    private static final String LINK_TRIGGER_LIMIT_PREFIX = "L_T_L-";

    /**
     * Step sizes offered by the day, hour, minute and second adjusters. Each table holds five
     * increases followed by the matching decreases in the same order.
     */
    public static final int[] daySteps;
    public static final int[] hourSteps;
    public static final int[] minuteSteps;
    public static final int[] secondSteps;

    /**
     * Set by the static block: true only when PopupWindow declares setTouchModal, which is checked
     * by reflection rather than by API level.
     */
    public static final boolean hasTouchModal;

    /**
     * All three are static and shared by every widget. The reset icon is tinted once in init. The
     * clock digit text size and the elapsed-text width are computed once in updateLayout by the
     * first widget that needs them, and stay cached while zero is not their value.
     */
    public static Drawable elapsedResetIcon;
    public static int cachedTextSize;
    public static int elapsedTextWidth;

    public static final String defaultGroup;

    /**
     * Maps each widget to the AlarmPlayer now assigned to it. Code that reads or writes this map,
     * or playingWidgets, synchronizes on this map. Lookups go through equals and hashCode, which
     * compare timerId, so any widget object with the same id reaches the same player.
     */
    public static final HashMap<TimerWidget, AlarmPlayer> playersByWidget;
    /**
     * Widgets with a player, newest at index 0 and oldest at the end. startAlarmSound relies on
     * this order when it evicts a player.
     */
    public static final ArrayList<TimerWidget> playingWidgets;
    /**
     * Cap on simultaneous alarm players; startAlarmSound frees the oldest one before adding a
     * player beyond this count.
     */
    public static final int MAX_CONCURRENT_PLAYERS;

    /**
     * Left margin of the hour box as laid out by the first ClockDisplay. updateVisibility puts it
     * back when the day box is hidden and the hours become the first field.
     */
    public static int defaultLeftMargin;

    static {
        amPmSymbols = new DateFormatSymbols(Locale.US);
        amPmSymbols.setAmPmStrings(new String[]{"am", "pm"});

        daySteps = new int[]{1, 2, 3, 5, 10, -1, -2, -3, -5, -10};
        hourSteps = new int[]{1, 2, 3, 5, 10, -1, -2, -3, -5, -10};
        minuteSteps = new int[]{1, 3, 5, 10, 30, -1, -3, -5, -10, -30};
        secondSteps = new int[]{10, 20, 30, 40, 50, -10, -20, -30, -40, -50};

        boolean touchModal;

        // touchModal is set to true before the lookup, so only a thrown exception, such as
        // NoSuchMethodException when the method is absent, leaves it false.
        try {
            touchModal = true;
            PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
        } catch (Exception ex) {
            touchModal = false;
        }

        hasTouchModal = touchModal;

        elapsedResetIcon = null;
        cachedTextSize = 0;
        elapsedTextWidth = 0;
        defaultGroup = "";
        playersByWidget = new HashMap<>();
        playingWidgets = new ArrayList<>();
        MAX_CONCURRENT_PLAYERS = 3;
        defaultLeftMargin = 0;
    }

    /**
     * Both are built by updateAlarmIcons and tinted white. showAlarmIcon uses the animation when
     * the host shows animated alarms, and the still icon otherwise.
     */
    public AnimationDrawable alarmAnimation;
    public Drawable alarmIcon;
    public GestureDetector gestureDetector;
    public TimerParams params;
    public AudioManager audioManager;
    public GradientDrawable buttonShape;

    /**
     * Hooks the host installs with the setters. A null button listener makes the matching click
     * fall back to the widget's own behavior or do nothing. The state and alarm listeners are cast
     * to MultiTimerBase before they are called.
     */
    public ButtonListener deleteButtonListener;
    public ButtonListener editButtonListener;
    public ButtonListener copyButtonListener;
    public ButtonListener linkButtonListener;
    public ButtonListener resetButtonListener;
    public ButtonListener elapsedResetListener;
    public StateChangeListener stateChangeListener;
    public AlarmedListener alarmedListener;

    /**
     * Host screen. Most UI updates return early when it is null or when its isActivity flag is
     * false, so the widget can also run without a visible activity.
     */
    public MultiTimerBase multiTimer = null;
    public MultiTimerApplication application = null;
    public SimpleDateFormat timeFormat12 = null;
    public SimpleDateFormat timeFormat24 = null;

    public String timerId = null;
    public TimerTitle timerTitleInfo = null;
    public RelativeLayout inflatedLayout = null;
    public TextView titleView = null;
    public TextView timeInfoView = null;
    public TextView counterView = null;
    public ClockDisplay clock = null;
    public Drawable startIcon = null;
    public Drawable pauseIcon = null;
    public Drawable resetIcon = null;
    public ImageButton startButton = null;
    public ImageButton resetButton = null;
    public Button extendButton = null;
    public ImageButton stopAlarmButton = null;
    public ImageButton deleteButton = null;
    public ImageButton completeButton = null;
    public ImageButton editButton = null;
    public ImageButton copyButton = null;
    public ImageButton menuButton = null;
    /**
     * Non-null only while a countdown is scheduled. cancelCountdown syncs the clock, cancels the
     * countdown and sets this back to null.
     */
    public TimerCountDown countDownTimer = null;
    /**
     * lastSavedState is the state as last written by writeTimerState, used to skip writes that
     * would change nothing. previousState is the state in effect before the latest setState call.
     */
    public TimerState state = TimerState.INITIAL;
    public TimerState lastSavedState = null;
    public TimerState previousState = null;
    public VibratorManager vibrator = null;

    public TextView elapsedTimeView = null;
    public ImageButton elapsedResetButton = null;
    public View bottomSpace = null;
    public View spaceAfterClock = null;

    /**
     * elapsedTime and repeatElapsedTime are counted in seconds (addElapsedTime multiplies by 1000
     * only for the application total). lastDisplaySeconds is the remaining-seconds value shown at
     * the last sync; syncRemainingTime adds the drop between syncs to the elapsed totals.
     */
    public long elapsedTime = 0L;
    public long lastDisplaySeconds = 0L;
    public long repeatElapsedTime = 0L;
    public long lastRepeatElapsedTime = 0L;

    /**
     * clockInitialized means the clock already holds restored values; while it is true, entering
     * INITIAL keeps the clock instead of reloading it from params. stateChanged marks settings to
     * be written by saveData, dataChanged marks runtime values for writeTimerState, and recovering
     * suppresses stateChanged while recoverData loads. While paused is set, setState,
     * startCountdown and the start, stop and reset methods return early.
     */
    public boolean clockInitialized = false;
    public boolean startingWithDelay = false;
    public boolean completed = false;
    public boolean disableControls = false;
    public boolean suspendTimer = false;
    public boolean stateChanged = false;
    public boolean dataChanged = false;
    public boolean recovering = false;
    public boolean paused = false;
    public boolean resumeDone = false;
    public boolean alarmSoundValid = true;
    public boolean forceCompleted = false;
    public boolean enabled = true;
    public boolean windowFocusPending = true;

    /**
     * -1 means "use the real clock". When positive, actualStartTime replaces the current time for
     * start calculations, and actualStopTime replaces it in computeRemainingTime.
     */
    public long actualStopTime = -1L;
    public long actualStartTime = -1L;
    /**
     * All values are milliseconds. targetTime is the wall-clock instant the countdown reaches
     * zero, or 0 when there is none. timerStartTime is when the current countdown started.
     * lastTimerTime is the remaining time stored at pause or save. The saved* copies hold what
     * writeTimerState last wrote.
     */
    public long lastTimerTime = 0L;
    public long savedLastTimerTime = 0L;
    public long targetTime = 0L;
    public long savedTargetTime = 0L;
    public long timerStartTime = 0L;
    public long lastStartTime = 0L;
    public long lastEndTime = 0L;

    /**
     * currentCount is the number of finishes in the current repeat cycle, capped at repeatCount
     * unless repeats are endless. endCount is the total number of finishes and is never capped.
     * linkTriggerCount is compared against params.linkTriggerLimit.
     */
    public int currentCount = 0;
    public long endCount = 0L;
    public int linkTriggerCount = 0;
    public AlertDialog alertDialog = null;
    public EditText nameEditText = null;
    public FrameLayout checkboxLayout = null;
    public CheckBox checkBox = null;
    public String group = defaultGroup;
    public long lastClickTime = 0L;
    public String alarmTitle = null;

    /**
     * Created in the constructors before init. They are final and are given this widget cast to
     * AlarmTimerWidget.
     */
    public final UpdateRunnable alarmRunnable;
    public final GuardedRunnable tickRunnable;
    public final FinishRunnable finishRunnable;
    public final EmptyCallback resetRunnable;

    /**
     * Every widget must be an AlarmTimerWidget. The final runnables take one and are created before
     * init.
     */
    public TimerWidget(Context context, String id, String title) {
        super(context);
        // The cast throws ClassCastException for a widget that is not an AlarmTimerWidget. Because
        // it comes first, such a widget fails before any view is inflated.
        AlarmTimerWidget widget = (AlarmTimerWidget) this;
        alarmRunnable = new UpdateRunnable(widget);
        tickRunnable = new GuardedRunnable(widget);
        finishRunnable = new FinishRunnable(widget);
        resetRunnable = new EmptyCallback(widget);
        init(context, id, title, false);
    }

    /**
     * No title is passed, so init skips setTimerTitle; separateHeader decides whether the
     * elapsed-time row starts visible.
     */
    public TimerWidget(Context context, String id, boolean separateHeader) {
        super(context);
        AlarmTimerWidget widget = (AlarmTimerWidget) this;
        alarmRunnable = new UpdateRunnable(widget);
        tickRunnable = new GuardedRunnable(widget);
        finishRunnable = new FinishRunnable(widget);
        resetRunnable = new EmptyCallback(widget);
        init(context, id, null, separateHeader);
    }

    public TimerWidget(Context context, String id, String title, boolean separateHeader) {
        super(context);
        AlarmTimerWidget widget = (AlarmTimerWidget) this;
        alarmRunnable = new UpdateRunnable(widget);
        tickRunnable = new GuardedRunnable(widget);
        finishRunnable = new FinishRunnable(widget);
        resetRunnable = new EmptyCallback(widget);
        init(context, id, title, separateHeader);
    }

    /**
     * Sets volume 0 or 1 on every registered player while holding the map lock. Entries whose
     * MediaPlayer was already released are null and are skipped. An empty map returns without
     * doing anything.
     */
    public static void muteAllPlayers(boolean mute) {
        synchronized (playersByWidget) {
            if (playersByWidget.size() <= 0) {
                return;
            }

            float vol;

            if (mute) {
                vol = 0.0f;
            } else {
                vol = 1.0f;
            }

            for (AlarmPlayer p : playersByWidget.values()) {
                MediaPlayer mp = p.player;
                if (mp != null) {
                    mp.setVolume(vol, vol);
                }
            }
        }
    }

    /**
     * An anchor of 0 pins the view to the parent's right edge. Any other anchor places the view to
     * the left of that id and clears the right-edge rule, so the two rules never conflict.
     * updateButtonVisibility uses this to chain buttons from right to left.
     */
    public static void setLeftOf(View view, int anchor) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        if (anchor == 0) {
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        } else {
            layoutParams.addRule(RelativeLayout.LEFT_OF, anchor);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Queues removal of every per-timer key, one line per prefix, including the runtime keys
     * written by writeTimerState. Nothing is stored until the caller commits or applies the
     * editor. A null editor or id does nothing, and a new prefix must be added here as well.
     */
    public static void removeTimerData(SharedPreferences.Editor editor, String id) {
        if (editor != null && id != null) {
            editor.remove(PrefKeys.buildKey(ENABLED_PREFIX, id));
            editor.remove(PrefKeys.buildKey(GROUP_PREFIX, id));
            editor.remove(PrefKeys.buildKey(TITLE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ALARM_URI_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ALARM_TITLE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(TIMER_TIME_PREF_PREFIX, id));
            editor.remove(PrefKeys.buildKey(STATE_PREF_PREFIX, id));
            editor.remove(PrefKeys.buildKey(TIMER_LAST_TIME_PREF_PREFIX, id));
            editor.remove(PrefKeys.buildKey(TIMER_TIME_AT_LAST_TIME_PREF_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ELAPSED_TIME_PREF_PREFIX, id));
            editor.remove(PrefKeys.buildKey(EXT_TIME_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ALARM_LENGTH_PREFIX, id));
            editor.remove(PrefKeys.buildKey(VIBE_MODE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(TARGET_TIME_PREF_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LAST_DISPLAY_SECONDS_PREFIX, id));
            editor.remove(PrefKeys.buildKey(DAY_MODE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(REPEAT_COUNT_PREFIX, id));
            editor.remove(PrefKeys.buildKey(CURRENT_REPEAT_COUNT_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LINK_MODE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LINK_TIMING_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LINKED_TIMER_ID_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ALARM_ANIMATION_PREFIX, id));
            editor.remove(PrefKeys.buildKey(BACK_COLOR_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ALARM_TYPE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(TTS_TEXT_PREFIX, id));
            editor.remove(PrefKeys.buildKey(NOTE_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LAST_END_TIME_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LAST_START_TIME_PREFIX, id));
            editor.remove(PrefKeys.buildKey(ENDING_REPEAT_COUNT_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LINK_TRIGGER_LIMIT_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LINK_TRIGGERED_COUNT_PREFIX, id));
            editor.remove(PrefKeys.buildKey(REPEAT_ELAPSED_TIME_PREFIX, id));
            editor.remove(PrefKeys.buildKey(LAST_REPEAT_ELAPSED_TIME_PREFIX, id));
        }
    }

    /**
     * Each popup is read through a PopupWindow variable and dismissed only if it is showing. With
     * clear set, the static references are also dropped, so the next use builds the popups again.
     */
    public static void hidePopupWindows(boolean clear) {
        PopupWindow window1 = dayAdjustPopup;
        if (window1 != null && window1.isShowing()) {
            dayAdjustPopup.dismiss();
        }

        PopupWindow window2 = hourAdjustPopup;
        if (window2 != null && window2.isShowing()) {
            hourAdjustPopup.dismiss();
        }

        PopupWindow window3 = minuteAdjustPopup;
        if (window3 != null && window3.isShowing()) {
            minuteAdjustPopup.dismiss();
        }

        PopupWindow window4 = secondAdjustPopup;
        if (window4 != null && window4.isShowing()) {
            secondAdjustPopup.dismiss();
        }

        if (clear) {
            dayAdjustPopup = null;
            hourAdjustPopup = null;
            minuteAdjustPopup = null;
            secondAdjustPopup = null;
        }
    }

    /**
     * Only counts while a limit is set; a limit of 0 means unlimited, the same case
     * isLinkLimitReached treats as never reached. The counter text is redrawn only when link
     * counts are shown and a link mode is active.
     */
    public final void countLinkTrigger() {
        TimerParams timerParams = params;

        if (timerParams.linkTriggerLimit != 0) {
            linkTriggerCount++;

            if (multiTimer != null && multiTimer.showLinkCount
                    && timerParams.linkMode != MultiTimerBase.TimerNavigation.NONE) {
                updateCounterText();
            }
        }
    }

    /**
     * Starts by assuming the sound is valid. It stays valid when no sound is configured, or when
     * the URI status is anything but INVALID. Otherwise it tries to find the sound again by its
     * saved title, and only when that also fails is alarmSoundValid set to false. forced is passed
     * through to checkUriStatus.
     */
    public final void checkAlarmSound(boolean forced) {
        alarmSoundValid = true;

        Uri alarmUri = params.alarmUri;

        if (alarmUri == null && alarmTitle == null) {
            return;
        }

        if (alarmUri != null && application.checkUriStatus(forced, alarmUri) != MultiTimerApplication.UriStatus.INVALID) {
            return;
        }

        if (recoverAlarmUriByTitle()) {
            return;
        }

        alarmSoundValid = false;
    }

    /**
     * Disabled clock boxes stop opening the adjust popups. The flag is kept because
     * updateStartIcon re-enables the start button only when disableControls is false.
     */
    public final void disableControls(boolean disable) {
        this.disableControls = disable;

        boolean clickable = !disable;
        clock.dayBox.setClickable(clickable);
        clock.hourBox.setClickable(clickable);
        clock.minuteBox.setClickable(clickable);
        clock.secondBox.setClickable(clickable);

        titleView.setEnabled(!this.disableControls);
        startButton.setEnabled(!this.disableControls);
        resetButton.setEnabled(!this.disableControls);
        extendButton.setEnabled(!this.disableControls);
        stopAlarmButton.setEnabled(!this.disableControls);
        deleteButton.setEnabled(!this.disableControls);
        completeButton.setEnabled(!this.disableControls);
        editButton.setEnabled(!this.disableControls);
        copyButton.setEnabled(!this.disableControls);
        menuButton.setEnabled(!this.disableControls);
        elapsedResetButton.setEnabled(!this.disableControls);
    }

    /**
     * paused is set first, so any setState or startCountdown call made from here on returns early.
     * cancelCountdown then syncs the clock and elapsed time up to now, and saveRemainingTime keeps
     * the remaining milliseconds in lastTimerTime. The flag stays set until resumeTimer, resume or
     * recoverData clears it.
     */
    public final synchronized void pauseTimer() {
        paused = true;

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:pauseTimer() - " + getTitlePrefixForLogging());
        }

        getTitlePrefixForLogging();
        cancelCountdown();
        saveRemainingTime();
    }

    /**
     * A sound alarm already marked invalid is checked again, which may recover the URI by title
     * before playback. The host is marked busy before the player starts.
     */
    public synchronized void startAlarm() {
        if (params.alarmType == MultiTimerBase.AlertType.ALARM_SOUND && !alarmSoundValid) {
            checkAlarmSound(false);
        }

        if (multiTimer != null) {
            multiTimer.setBusy(true);
        }

        startAlarmSound(getContext(), this, params.alarmUri);
        showAlarmIcon();
    }

    /**
     * All work is done under the map lock, so eviction and registration happen as one step. A
     * previous player for the timer is stopped first. A failed prepare is only printed and the
     * player is still registered. A null URI makes a silent player: play then skips the sound but
     * still vibrates and starts the alarm-length wait.
     */
    public final void startAlarmSound(Context context, TimerWidget timer, Uri alarmUri) {
        synchronized (playersByWidget) {
            if (playersByWidget.get(timer) != null) {
                stopAlarmPlayer(this, false);
            }

            // Only a limited number of alarms may sound at once; the oldest one is dropped.
            if (MAX_CONCURRENT_PLAYERS <= playersByWidget.size()) {
                // The last index of playingWidgets holds the oldest entry because new widgets are
                // inserted at index 0. With three alarms sounding, a fourth stops and releases the
                // oldest player before it is added.
                AlarmPlayer p = playersByWidget.remove(playingWidgets.remove(playingWidgets.size() - 1));
                p.stop(false);
                p.release();
            }

            MediaPlayer mp = new MediaPlayer();

            // The host's sound mode sets the starting volume: full when sound is on, zero
            // otherwise. muteAllPlayers can change it later.
            if (multiTimer.soundMode == MultiTimerBase.SoundMode.SOUND_ON) {
                mp.setVolume(1.0f, 1.0f);
            } else {
                mp.setVolume(0.0f, 0.0f);
            }

            if (alarmUri != null) {
                try {
                    mp.setDataSource(context, alarmUri);
                    mp.setAudioStreamType(multiTimer.alarmStreamType);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mp.setLooping(true);
            }

            AlarmPlayer alarmPlayer = new AlarmPlayer(mp);

            if (alarmUri == null) {
                alarmPlayer.silent = true;
            }

            playersByWidget.put(timer, alarmPlayer);
            playingWidgets.add(0, timer);
            alarmPlayer.play();
        }
    }

    /**
     * Does nothing outside the activity. It binds fresh click listeners to the clock boxes,
     * redraws an unresolved title, and reapplies theme colors, icons and backgrounds. The counter
     * is rebuilt only when a count display is enabled, and updateLayout runs last so sizes reflect
     * the current settings.
     */
    public final void refreshViews() {
        if (multiTimer != null && multiTimer.isActivity) {
            clock.dayBox.setOnClickListener(new DayAdjustClickListener(this));
            clock.hourBox.setOnClickListener(new HourAdjustClickListener(this));
            clock.minuteBox.setOnClickListener(new MinuteAdjustClickListener(this));
            clock.secondBox.setOnClickListener(new SecondAdjustClickListener(this));

            if (timerTitleInfo != null && !timerTitleInfo.resolved) {
                updateTitleText();
            }

            updateButtonVisibility(false, false);
            updateClockColors();
            updateButtonBackgrounds();
            updateIconColors();
            updateStartIcon();

            if (multiTimer != null && multiTimer.isActivity) {
                resetIcon.setColorFilter(multiTimer.theme.colors.resetIconColor, PorterDuff.Mode.SRC_IN);
            }

            updateTextColors();
            updateColors();
            updateBackground();

            if (alarmAnimation == null) {
                updateAlarmIcons();
            }

            if ((multiTimer.showRepeatCount && (params.repeatCount > 1 || params.repeatCount == 0))
                    || multiTimer.showEndedCount
                    || multiTimer.showLinkCount) {
                updateCounterText();
            }

            updateLayout();
        }
    }

    /**
     * Returns true whenever the application finds a ringtone for the saved title, even when it is
     * the URI already set. params and the changed flag are updated only when the found URI
     * differs. Without a saved title, or with no match, it returns false and leaves params
     * unchanged.
     */
    public final boolean recoverAlarmUriByTitle() {
        if (alarmTitle == null) {
            return false;
        }

        Uri uri = application.findRingtoneUri(alarmTitle, true);

        if (uri == null) {
            return false;
        }

        Uri currentUri = params.alarmUri;

        if (currentUri == null || !currentUri.equals(uri)) {
            params.alarmUri = uri;
            markDataChanged();

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "TimerWidget:recoverAlarmUriByTitle() - recovered Uri by title:" + alarmTitle);
            }
        }

        return true;
    }

    /**
     * Same as recoverData with resume set, so a restored timer continues right away.
     */
    public final synchronized boolean restoreData(SharedPreferences prefs) {
        return recoverData(prefs, true);
    }

    /**
     * Returns true only after all stored settings and counters were loaded. It returns false for
     * null prefs, a missing title, or a missing or malformed time string. recovering is set for
     * the duration so the setters called here do not mark the settings as unsaved.
     */
    public final synchronized boolean recoverData(SharedPreferences prefs, boolean resume) {
        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:recoverData() - " + timerId + ", resume=" + resume);
        }

        paused = false;

        if (prefs == null) {
            return false;
        }

        recovering = true;

        // The state is stored as its TimerState ordinal; a missing key reads 0, which is INITIAL.
        lastSavedState = state = TimerState.values()[prefs.getInt(PrefKeys.buildKey(STATE_PREF_PREFIX, timerId), 0)];

        String savedTitle = prefs.getString(PrefKeys.buildKey(TITLE_PREFIX, timerId), null);

        // The title is the marker that a timer was saved. Without one, nothing else is read and
        // the method returns false.
        if (savedTitle != null && savedTitle.length() > 0) {
            setTimerTitle(savedTitle);
            // Marking the sound unchecked makes the first startAlarm run checkAlarmSound before
            // playing.
            alarmSoundValid = false;

            String uriString = prefs.getString(PrefKeys.buildKey(ALARM_URI_PREFIX, timerId), null);

            if (uriString != null && uriString.length() >= 0) {
                params.alarmUri = Uri.parse(uriString);
            }

            alarmTitle = prefs.getString(PrefKeys.buildKey(ALARM_TITLE_PREFIX, timerId), null);

            params.dayMode = prefs.getBoolean(PrefKeys.buildKey(DAY_MODE_PREFIX, timerId), false);

            String timeString = prefs.getString(PrefKeys.buildKey(TIMER_TIME_PREF_PREFIX, timerId), null);

            if (timeString != null && timeString.length() > 0) {
                // The stored form is day:hour:minute:second, for example "1:2:30:0" for 1 day 2 h
                // 30 min. Any other token count is read as hour:minute:second with days 0, so
                // "2:30:0" gives 2 h 30 min. Running out of tokens or a non-numeric token returns
                // false.
                StringTokenizer st = new StringTokenizer(timeString, ":");

                int day;
                int hour;
                int minute;
                int second;

                try {
                    if (st.countTokens() == 4) {
                        day = Integer.parseInt(st.nextToken());

                        if (!st.hasMoreTokens()) {
                            return false;
                        }
                    } else {
                        day = 0;
                    }

                    hour = Integer.parseInt(st.nextToken());

                    if (!st.hasMoreTokens()) {
                        return false;
                    }

                    minute = Integer.parseInt(st.nextToken());

                    if (!st.hasMoreTokens()) {
                        return false;
                    }

                    second = Integer.parseInt(st.nextToken());
                } catch (NumberFormatException e) {
                    return false;
                }

                TimerParams timerParams = params;
                timerParams.day = day;
                timerParams.hour = hour;
                timerParams.minute = minute;
                timerParams.second = second;

                // keepLayout is false, so a day count crossing zero updates the layout here;
                // updateVisibility is also called explicitly so the layout matches even when the
                // days did not change.
                clock.setDays(day, false);
                clock.setHours(params.hour);
                clock.setMinutes(params.minute);
                clock.setSeconds(params.second);

                clock.updateVisibility();

                // Remaining milliseconds at the last save, kept twice: once as the live value and
                // once as the copy writeTimerState compares against.
                savedLastTimerTime = lastTimerTime = prefs.getLong(PrefKeys.buildKey(TIMER_LAST_TIME_PREF_PREFIX, timerId), 0L);

                // Only running and finished timers keep a deadline. For the other states
                // targetTime stays 0, so a stopped timer shows lastTimerTime instead of counting
                // toward an old target.
                if (state == TimerState.STARTED || state == TimerState.FINISHED) {
                    savedTargetTime = targetTime = prefs.getLong(PrefKeys.buildKey(TARGET_TIME_PREF_PREFIX, timerId), 0L);
                }

                elapsedTime = prefs.getLong(PrefKeys.buildKey(ELAPSED_TIME_PREF_PREFIX, timerId), 0L);
                lastDisplaySeconds = prefs.getLong(PrefKeys.buildKey(LAST_DISPLAY_SECONDS_PREFIX, timerId), 0L);

                // Data without a stored display value gets one from lastTimerTime, rounded up like
                // the display. For example, 4,011 ms gives (4,011 + 990) / 1,000 = 5 seconds,
                // while 4,009 ms gives 4.
                if (lastDisplaySeconds == 0L && lastTimerTime != 0L) {
                    lastDisplaySeconds = (lastTimerTime + 990L) / 1000L;
                }

                String extTimeString = prefs.getString(PrefKeys.buildKey(EXT_TIME_PREFIX, timerId), null);

                // With no stored extension, a host-attached widget gets +10 seconds for the first
                // part and 0 for the second. A stored string with fewer than four fields parses to
                // null; the extend button text is then left as it was.
                if (extTimeString == null) {
                    if (multiTimer != null) {
                        TimeSpan defaultExtTime = new TimeSpan(TimeSpan.TimeUnit.SECOND, 10, TimeSpan.TimeUnit.SECOND, 0);
                        params.extTime = new TimeSpan(defaultExtTime);
                    }
                } else {
                    params.extTime = TimeSpan.parse(extTimeString);
                }

                if (params.extTime != null) {
                    extendButton.setText(params.extTime.format());
                }

                params.alarmLength = prefs.getString(PrefKeys.buildKey(ALARM_LENGTH_PREFIX, timerId), null);

                // A missing key becomes 0, which AlarmPlayer.play reads as "use the host's default
                // vibe mode".
                int savedVibeMode = prefs.getInt(PrefKeys.buildKey(VIBE_MODE_PREFIX, timerId), -1);

                if (savedVibeMode < 0) {
                    params.vibeMode = 0;
                } else {
                    params.vibeMode = androidx.recyclerview.widget.EnumHelpers.values(4)[savedVibeMode];
                }

                // A stored index beyond the last entry falls back to 0. The alarm icons are
                // rebuilt only when no animation was set before or the animation changed.
                int prevAlarmAnimation = params.alarmAnimation;
                int savedAlarmAnimation = prefs.getInt(PrefKeys.buildKey(ALARM_ANIMATION_PREFIX, timerId), -1);

                if (savedAlarmAnimation >= 0) {
                    if (savedAlarmAnimation > androidx.recyclerview.widget.EnumHelpers.values(4).length - 1) {
                        savedAlarmAnimation = 0;
                    }

                    params.alarmAnimation = androidx.recyclerview.widget.EnumHelpers.values(4)[savedAlarmAnimation];

                    if (prevAlarmAnimation == 0 || prevAlarmAnimation != params.alarmAnimation) {
                        updateAlarmIcons();
                    }
                }

                // A missing key gives null rather than NONE. saveData also treats null as "remove
                // the key", so the absent state survives a save and reload.
                int savedLinkMode = prefs.getInt(PrefKeys.buildKey(LINK_MODE_PREFIX, timerId), -1);

                if (savedLinkMode < 0) {
                    params.linkMode = null;
                } else {
                    params.linkMode = MultiTimerBase.TimerNavigation.values()[savedLinkMode];
                }

                // 0 means no timing chosen; setLinkMode fills it in from the host's default when a
                // link is set.
                int savedLinkTiming = prefs.getInt(PrefKeys.buildKey(LINK_TIMING_PREFIX, timerId), -1);

                if (savedLinkTiming < 0) {
                    params.linkTiming = 0;
                } else {
                    params.linkTiming = androidx.recyclerview.widget.EnumHelpers.values(2)[savedLinkTiming];
                }

                // 0 is the no-color value: saveData removes the key for it, and updateBackground
                // then paints transparent.
                params.backColor = prefs.getInt(PrefKeys.buildKey(BACK_COLOR_PREFIX, timerId), 0);
                updateBackground();

                params.linkedTimerId = prefs.getString(PrefKeys.buildKey(LINKED_TIMER_ID_PREFIX, timerId), null);
                // A missing count defaults to 1, a single run. A count of 0 means endless repeats,
                // shown as ∞ by updateCounterText.
                params.repeatCount = prefs.getInt(PrefKeys.buildKey(REPEAT_COUNT_PREFIX, timerId), 1);
                params.linkTriggerLimit = prefs.getInt(PrefKeys.buildKey(LINK_TRIGGER_LIMIT_PREFIX, timerId), 0);

                currentCount = prefs.getInt(PrefKeys.buildKey(CURRENT_REPEAT_COUNT_PREFIX, timerId), 0);
                endCount = prefs.getLong(PrefKeys.buildKey(ENDING_REPEAT_COUNT_PREFIX, timerId), 0L);
                linkTriggerCount = prefs.getInt(PrefKeys.buildKey(LINK_TRIGGERED_COUNT_PREFIX, timerId), 0);

                params.note = prefs.getString(PrefKeys.buildKey(NOTE_PREFIX, timerId), null);
                // Stored as an ordinal; a missing key gives ordinal 0.
                params.alarmType = MultiTimerBase.AlertType.values()[prefs.getInt(PrefKeys.buildKey(ALARM_TYPE_PREFIX, timerId), 0)];

                // A saved speech text wins. Without one, a TTS alert falls back to the host's
                // default text; other alert types keep whatever speech params already hold.
                String speechText = prefs.getString(PrefKeys.buildKey(TTS_TEXT_PREFIX, timerId), null);

                if (speechText != null) {
                    params.speech = new SpeechParams(speechText);
                    new HashMap<>(4);
                } else if (params.alarmType == MultiTimerBase.AlertType.TTS && multiTimer != null) {
                    params.speech = new SpeechParams(multiTimer.defaultSpeechText);
                    new HashMap<>(4);
                }

                // A timer saved without a group joins the application's default group name.
                group = prefs.getString(PrefKeys.buildKey(GROUP_PREFIX, timerId), null);

                if (group == null) {
                    group = ((MultiTimerApplication) getContext().getApplicationContext()).defaultGroupName;
                }

                lastEndTime = prefs.getLong(PrefKeys.buildKey(LAST_END_TIME_PREFIX, timerId), 0L);
                lastStartTime = prefs.getLong(PrefKeys.buildKey(LAST_START_TIME_PREFIX, timerId), 0L);
                repeatElapsedTime = prefs.getLong(PrefKeys.buildKey(REPEAT_ELAPSED_TIME_PREFIX, timerId), 0L);
                lastRepeatElapsedTime = prefs.getLong(PrefKeys.buildKey(LAST_REPEAT_ELAPSED_TIME_PREFIX, timerId), 0L);
                // A disabled timer is removed from layout (GONE) rather than just hidden, so it
                // takes no space in the list.
                enabled = prefs.getBoolean(PrefKeys.buildKey(ENABLED_PREFIX, timerId), true);

                if (enabled) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }

                // clockInitialized tells the next setState(INITIAL) to keep the clock just loaded
                // instead of reloading it from params. resumeDone is cleared so resume() below
                // actually runs.
                clockInitialized = true;
                resumeDone = false;

                // With resume set, the timer immediately re-enters its stored state, so a running
                // timer starts counting toward its restored target.
                if (resume) {
                    resume();
                }

                if (timerTitleInfo != null && !timerTitleInfo.resolved) {
                    updateTitleText();
                }

                updateLayout();

                String rawTitle = timerTitleInfo.rawTitle;

                recovering = false;
                return true;
            }

            recovering = false;
            return false;
        }

        recovering = false;
        return false;
    }

    /**
     * Redraws the clock from stored values rather than from the countdown. A running timer uses
     * targetTime minus now; any other state uses lastTimerTime. With neither value set, only the
     * elapsed text is refreshed.
     */
    public final synchronized void updateRemainingDisplay() {
        getTitlePrefixForLogging();

        long days = 0L;

        if (targetTime <= 0L && lastTimerTime <= 0L) {
            updateElapsedText();
            return;
        }

        long remaining = lastTimerTime;

        if (state == TimerState.STARTED) {
            // A positive actualStartTime stands in for the current time, so a restart at a chosen
            // instant computes the same remaining time as that start did.
            long now = actualStartTime < 0L ? System.currentTimeMillis() : actualStartTime;

            remaining = targetTime - now;

            if (remaining < 0L) {
                if (TimerLog.isEnabled()) {
                    TimerLog.log("main", "Timer " + getTitlePrefixForLogging() + " Woke up with Delay=" + -remaining);
                }

                long delay = -remaining;

                if (delay > 960000L) {
                    if (TimerLog.isEnabled()) {
                        TimerLog.log("main", "Timer " + getTitlePrefixForLogging()
                                + " state changed to FINISHED due to Huge Delay=" + delay);
                    }

                    // After more than 960,000 ms (16 minutes) past the target, the timer is
                    // treated as finished here. The seconds still showing at the last sync are
                    // counted as elapsed, because the countdown ran out while no sync happened.
                    state = TimerState.FINISHED;
                    addElapsedTime(lastDisplaySeconds);
                    dataChanged = true;
                }

                if (Build.VERSION.SDK_INT >= 31 && delay >= 60000L) {
                    try {
                        // Boot time is derived as wall-clock time minus the time since boot, so
                        // the log line shows whether the device restarted after the target passed.
                        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                        DateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.ENGLISH);

                        ErrorLog.writeLine("Timer " + getTitlePrefixForLogging() + " got delayed by "
                                + (long) Math.floor(delay / 1000L) + " secs. (TargetTime="
                                + format.format(new Date(targetTime)) + " Last Boot=" + format.format(new Date(bootTime)) + ")");

                        if (multiTimer != null) {
                            ErrorLog.writeLine("Battery Optimization is ".concat(application.isBatteryOptimizationIgnored() ? "Disabled" : "Enabled"));
                        }
                    } catch (Exception ex) {
                    }
                }

                // A passed target is shown as zero, not as a negative time.
                remaining = 0L;
            }
        } else {
            // For a timer that is not running, the display value is cleared so the next
            // countdown's start() recomputes it from its own length.
            lastDisplaySeconds = 0L;
        }

        long hours;
        long minutes;
        long seconds;

        // Seconds round up as in syncRemainingTime, by 990 ms added before the split, so a carry
        // reaches the minutes. Example without day mode: 3,723,010 ms gives 1 h, 2 min and 4 s.
        remaining += 990L;
        // In day mode, whole days are split off first and hours stay below 24. Otherwise every
        // full hour goes to the hours field, which ClockDisplay accepts up to 99.
        if (params.dayMode) {
            days = remaining / 1000L / 60L / 60L / 24L;
            long rest = remaining - days * 1000L * 60L * 60L * 24L;
            hours = rest / 1000L / 60L / 60L;
            long rest2 = rest - hours * 1000L * 60L * 60L;
            minutes = rest2 / 1000L / 60L;
            seconds = (rest2 - minutes * 1000L * 60L) / 1000L;
        } else {
            hours = remaining / 1000L / 60L / 60L;
            long rest = remaining - hours * 1000L * 60L * 60L;
            minutes = rest / 1000L / 60L;
            seconds = (rest - minutes * 1000L * 60L) / 1000L;
        }

        clock.setDays((int) days, true);
        clock.setHours((int) hours);
        clock.setMinutes((int) minutes);
        clock.setSeconds((int) seconds);
        clock.updateVisibility();

        updateElapsedText();
    }

    /**
     * Blink setting 3 blinks digits and separators, 2 only the separators, and other values don't
     * blink. A running timer uses timerBlinkRunning, a stopped one timerBlinkPaused.
     */
    public final void updateBlinkAnimation() {
        // Any running blink is cleared first, so switching between digit blinking and separator
        // blinking never leaves both active.
        clock.stopBlink();

        if (multiTimer != null) {
            if (state == TimerState.STARTED) {
                int blinkMode = multiTimer.timerBlinkRunning;

                if (blinkMode == 3) {
                    clock.startBlink(false);
                } else if (blinkMode == 2) {
                    clock.startBlink(true);
                }
            } else if (state == TimerState.STOPPED) {
                int blinkMode = multiTimer.timerBlinkPaused;

                if (blinkMode == 3) {
                    clock.startBlink(false);
                } else if (blinkMode == 2) {
                    clock.startBlink(true);
                }
            }
        }
    }

    /**
     * Called each tick and before a countdown is cancelled. It copies the live remaining time into
     * the clock fields and advances the elapsed totals. Without a countdown it returns without
     * changing anything.
     */
    public final void syncRemainingTime() {
        if (countDownTimer == null) {
            return;
        }

        long remaining = getRemainingTime() + 990L;

        long days;
        long hours;
        long minutes;
        long seconds;

        if (params.dayMode) {
            days = remaining / 1000L / 60L / 60L / 24L;
            long rest = remaining - days * 1000L * 60L * 60L * 24L;
            hours = rest / 1000L / 60L / 60L;
            long rest2 = rest - hours * 1000L * 60L * 60L;
            minutes = rest2 / 1000L / 60L;
            seconds = (rest2 - minutes * 1000L * 60L) / 1000L;
        } else {
            hours = remaining / 1000L / 60L / 60L;
            long rest = remaining - hours * 1000L * 60L * 60L;
            minutes = rest / 1000L / 60L;
            seconds = (rest - minutes * 1000L * 60L) / 1000L;
            days = 0L;
        }

        clock.setDays((int) days, false);
        clock.setHours((int) hours);
        clock.setMinutes((int) minutes);
        clock.setSeconds((int) seconds);

        // Uses the same 990 ms round-up as the clock fields, so elapsed seconds follow the digits
        // shown. For example, going from 125 to 122 displayed seconds adds 3 seconds.
        long displaySeconds = remaining / 1000L;

        // On the first sync after a start, lastDisplaySeconds is 0, so nothing is added; only
        // later ticks accumulate elapsed time.
        if (lastDisplaySeconds != 0L) {
            addElapsedTime(lastDisplaySeconds - displaySeconds);
        }

        lastDisplaySeconds = displaySeconds;
        dataChanged = true;
    }

    /**
     * Only a visible elapsed row is updated. The text is the localized header, four spaces and the
     * total elapsed time formatted for the day mode.
     */
    public final void updateElapsedText() {
        if (elapsedTimeView.getVisibility() == View.VISIBLE) {
            String header = getContext().getString(R.string.elapsed_time);
            String text = header + "    " + MultiTimerBase.formatElapsed(params.dayMode, elapsedTime);

            // With repeat-elapsed display on, the current repeat's elapsed time is added in
            // parentheses after the total.
            if (multiTimer != null && multiTimer.showRepeatElapsed) {
                StringBuilder builder = androidx.recyclerview.widget.EnumHelpers.builder(text, " (");
                text = builder.append(MultiTimerBase.formatElapsed(params.dayMode, repeatElapsedTime)).append(")").toString();
            }

            elapsedTimeView.setText(text);
        }
    }

    /**
     * Clears the link target, sets the mode to NONE, takes the host's default timing and zeroes
     * both the trigger limit and the trigger count. These are settings, so they are flagged
     * through markDataChanged.
     */
    public final void resetLinkState() {
        markDataChanged();

        TimerParams timerParams = params;
        MultiTimerBase.TimerNavigation prevLinkMode = timerParams.linkMode;

        timerParams.linkedTimerId = null;
        timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
        timerParams.linkTiming = multiTimer.defaultLinkTiming;
        timerParams.linkTriggerLimit = 0;
        linkTriggerCount = 0;

        // The counter only showed a link count while a link was active, so it only needs redrawing
        // when the previous mode was not NONE.
        if (prevLinkMode != MultiTimerBase.TimerNavigation.NONE) {
            updateCounterText();
        }
    }

    /**
     * Starts the next run after a finish when repeats remain. It does nothing while paused, when
     * the timer is not FINISHED, or when the cycle is done. For example, with repeatCount 3 it
     * repeats after currentCount 1 and 2 but not after 3; a count of 0 always repeats.
     */
    public final void repeatTimer() {
        if (paused) {
            return;
        }

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:repeatTimer() - " + getTitlePrefixForLogging() + " " + currentCount + "/" + params.repeatCount);
        }

        int repeatCount = params.repeatCount;

        if (currentCount >= repeatCount && repeatCount != 0 || state != TimerState.FINISHED) {
            return;
        }

        long prevTargetTime = targetTime;

        targetTime = 0L;
        timerStartTime = 0L;
        updateTimeInfo(0L);

        // After a finish, setState has zeroed the clock and cleared clockInitialized, so this
        // reload from params is what gives the next run its full length.
        if (!clockInitialized) {
            clock.setDays(params.day, false);
            clock.setHours(params.hour);
            clock.setMinutes(params.minute);
            clock.setSeconds(params.second);
        }

        // Measuring from the previous target keeps a steady cadence. Finishing handled 400 ms late
        // gives now - prevTargetTime = 400, and startTimerWithDelay shortens the next run by those
        // 400 ms.
        if (multiTimer != null && multiTimer.repeatFromTargetTime && prevTargetTime > 0L) {
            long now = System.currentTimeMillis();

            // actualStartTime stands in for the current time in start and startTimerWithDelay.
            // It is cleared right after, so later starts use the real clock.
            setActualStartTime(now);
            startTimerWithDelay(true, now - prevTargetTime);
            actualStartTime = -1L;

            if (application.getAlarmController() != null) {
                application.getAlarmController().logStarted(this, lastStartTime);
            }
        } else {
            // Otherwise the next run starts now with the full length. The force flag is needed
            // because a non-forced STARTED is refused from FINISHED.
            setState(TimerState.STARTED, true);

            if (application.getAlarmController() != null) {
                application.getAlarmController().logStarted(this, System.currentTimeMillis());
            }
        }

        dataChanged = true;
    }

    /**
     * Replaces both drawables to match the configured animation. Setting 0 means the host's
     * default animation, or 1 when there is no host. The old animation is stopped first because
     * the new drawable replaces it and would otherwise keep running unseen.
     */
    public final synchronized void updateAlarmIcons() {
        if (alarmAnimation != null) {
            alarmAnimation.stop();
        }

        // Only the local variable is defaulted; params keep 0, so a later change to the host
        // default applies on the next rebuild.
        int animation = params.alarmAnimation;

        if (animation == 0) {
            if (multiTimer != null) {
                animation = multiTimer.defaultAlarmAnimation;
            } else {
                animation = 1;
            }
        }

        int res;
        int bmpRes;

        switch (androidx.recyclerview.widget.EnumHelpers.ordinal(animation)) {
            case 1:
                res = R.drawable.alarm_bell_animation;
                bmpRes = R.drawable.alarm_bell1;
                break;

            case 2:
                res = R.drawable.alarm_fireworks_animation;
                bmpRes = R.drawable.fireworks4;
                break;

            case 3:
                res = R.drawable.alarm_cat_animation;
                bmpRes = R.drawable.cat_icon1;
                break;

            case 0:
            default:
                res = R.drawable.alarm_clock_animation;
                bmpRes = R.drawable.alarm_clock1;
                break;
        }

        // Both drawables are tinted white with SRC_IN, so only their shapes show over the button
        // background.
        alarmAnimation = (AnimationDrawable) getContext().getResources().getDrawable(res);
        alarmAnimation.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        alarmIcon = getContext().getResources().getDrawable(bmpRes);
        alarmIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Zeroes this timer's total and current-repeat elapsed times. The totals kept by the
     * application and the group are not reduced.
     */
    public final void resetElapsedTime() {
        dataChanged = true;
        this.elapsedTime = 0L;
        this.repeatElapsedTime = 0L;

        updateElapsedText();
    }

    /**
     * Runtime counter only: it is written by writeTimerState through dataChanged. The counter is
     * redrawn only when a link count is being shown.
     */
    public final void resetLinkCount() {
        linkTriggerCount = 0;
        dataChanged = true;

        if (multiTimer != null && multiTimer.showLinkCount) {
            TimerParams timerParams = params;

            if (timerParams.linkMode != MultiTimerBase.TimerNavigation.NONE && timerParams.linkTriggerLimit != 0) {
                updateCounterText();
            }
        }
    }

    /**
     * Ignored while paused. setState(INITIAL) always runs, which also stops any alarm and
     * countdown. Only a timer that was not already INITIAL with the clock equal to params is
     * flagged as changed and logged as a reset.
     */
    public final void resetTimer() {
        if (paused) {
            return;
        }

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:resetTimer() - " + getTitlePrefixForLogging());
        }

        boolean unchanged = false;

        // "Unchanged" means already INITIAL with every clock field equal to the configured length;
        // any other case counts as a real reset.
        if (state == TimerState.INITIAL) {
            unchanged = clock.days == params.day
                    && clock.hours == params.hour
                    && clock.minutes == params.minute
                    && clock.seconds == params.second;
        }

        setState(TimerState.INITIAL, false);

        // The log entry receives the title, group, remaining seconds and the configured length in
        // seconds, as they stand after the reset.
        if (!unchanged) {
            dataChanged = true;

            if (application.getAlarmController() != null) {
                AlarmController controller = application.getAlarmController();
                long now = System.currentTimeMillis();

                controller.addLogEntry(timerId, getTimerTitle(), getGroup(), "3", "NONE", now,
                        getRemainingTimeInSec(), getTime());
            }
        }

        // resetClearsElapsed decides whether a reset also clears the elapsed time.
        if (multiTimer != null && multiTimer.resetClearsElapsed) {
            resetElapsedTime();
        }
    }

    /**
     * Recomputes clock, button and text sizes from the host's timer width. It runs only inside the
     * activity. Example for a width of 700 with a 10 px margin: the usable width is 690, the clock
     * gets 690 / 2.2 = 313 px, and each of seven columns is (690 - 313 - 2) / 7 = 53 px.
     */
    public final void updateLayout() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        if (multiTimer.showExtendButton && extendButton.getVisibility() != View.VISIBLE) {
            extendButton.setVisibility(View.VISIBLE);
        } else if (!multiTimer.showExtendButton && extendButton.getVisibility() != View.GONE) {
            extendButton.setVisibility(View.GONE);
        }

        // Width available to this timer row after the host's button margin.
        int lastWidth = multiTimer.timerWidth - multiTimer.buttonMargin;
        int fontSize = multiTimer.scaleFontSize(multiTimer.computeClampedSize(30, 30, 40));
        double width = lastWidth;

        // The compact layout gives the clock a larger share (1/1.8 instead of 1/2.2) because the
        // reset button is hidden there.
        int clockWidth = (int) (width / 2.2);

        if (multiTimer.compactLayout) {
            clockWidth = (int) (width / 1.8);
        }

        // Button height is 1.5 times the base font size converted from dp to pixels, and is shared
        // by the clock boxes, the start button and the extend button.
        int buttonHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getResources().getDisplayMetrics()) * 1.5);
        int columnWidth = (lastWidth - clockWidth - 2) / 7;
        int resetButtonColumns;

        // Without the extend button, the clock takes half the width, the rest
        // becomes two columns, and the reset button spans one column instead of two.
        if (!multiTimer.showExtendButton) {
            clockWidth = lastWidth / 2;
            columnWidth = (lastWidth - clockWidth - 2) / 2;

            if (multiTimer.compactLayout) {
                clockWidth = (int) (width / 1.6);
            }

            resetButtonColumns = 1;
        } else {
            resetButtonColumns = 2;
        }

        ClockDisplay display = clock;

        // Two separators and three digit boxes fill the clock width. For 313 px: separators are
        // 313 / 14 = 22 px and each digit box is (313 - 44) / 3 = 89 px.
        int separatorWidth = clockWidth / 14;
        int digitWidth = (clockWidth - separatorWidth * 2) / 3;

        display.dayBox.setWidth(digitWidth);
        display.hourBox.setWidth(digitWidth);
        display.minuteBox.setWidth(digitWidth);
        display.secondBox.setWidth(digitWidth);
        display.dayBox.setHeight(buttonHeight);
        display.hourBox.setHeight(buttonHeight);
        display.minuteBox.setHeight(buttonHeight);
        display.secondBox.setHeight(buttonHeight);

        display.separator0.setWidth(separatorWidth);
        display.separator0.setHeight(buttonHeight);
        display.separator1.setWidth(separatorWidth);
        display.separator1.setHeight(buttonHeight);
        display.separator2.setWidth(separatorWidth);
        display.separator2.setHeight(buttonHeight);

        display.digitWidth = digitWidth;

        // Computed once and shared by every widget through the static field. A size fitted to half
        // the digit width minus 4 replaces the scaled default only when it is smaller, so long
        // digits never overflow their box.
        if (cachedTextSize == 0) {
            int defaultSize = multiTimer.computeClampedSize(30, 30, 40);
            int fittedSize = multiTimer.computeFontSize(defaultSize, clock.digitWidth / 2 - 4,
                    (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultSize, getResources().getDisplayMetrics()) * 1.5));

            if (fittedSize < defaultSize) {
                cachedTextSize = multiTimer.scaleFontSize(fittedSize);
            } else {
                cachedTextSize = fontSize;
            }
        }

        ClockDisplay clockDisplay = clock;
        int prevTextSize = clockDisplay.digitTextSize;

        if (cachedTextSize != prevTextSize) {
            clockDisplay.digitTextSize = cachedTextSize;

            clockDisplay.dayBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cachedTextSize);
            clockDisplay.hourBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, clockDisplay.digitTextSize);
            clockDisplay.minuteBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, clockDisplay.digitTextSize);
            clockDisplay.secondBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, clockDisplay.digitTextSize);

            // Re-setting the text forces a relayout after the size has shrunk.
            if (clockDisplay.digitTextSize < prevTextSize) {
                clockDisplay.dayBox.setText(clockDisplay.dayBox.getText(), TextView.BufferType.SPANNABLE);
                clockDisplay.secondBox.setText(clockDisplay.secondBox.getText(), TextView.BufferType.SPANNABLE);
                clockDisplay.hourBox.setText(clockDisplay.hourBox.getText(), TextView.BufferType.SPANNABLE);
                clockDisplay.minuteBox.setText(clockDisplay.minuteBox.getText(), TextView.BufferType.SPANNABLE);
            }

            // Separators use half the digit size so the colons stay slimmer than the numbers.
            float sepSize = (int) (clockDisplay.digitTextSize * 0.5);

            clockDisplay.separator0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sepSize);
            clockDisplay.separator1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sepSize);
            clockDisplay.separator2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sepSize);

            if (clockDisplay.digitTextSize < prevTextSize) {
                clockDisplay.separator0.setText(clockDisplay.separator0.getText(), TextView.BufferType.SPANNABLE);
                clockDisplay.separator1.setText(clockDisplay.separator1.getText(), TextView.BufferType.SPANNABLE);
                clockDisplay.separator2.setText(clockDisplay.separator2.getText(), TextView.BufferType.SPANNABLE);
            }
        }

        // Padding of 10% of the button height keeps the icons inside the button shape.
        int buttonPadding = (int) (buttonHeight * 0.1);

        RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) startButton.getLayoutParams();
        lp0.height = buttonHeight;

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) stopAlarmButton.getLayoutParams();

        // In the full layout, reset sits left of the extend button, or at the right edge when
        // there is no extend button. Start sits left of reset, and the stop-alarm button is
        // aligned to reset's right edge.
        if (!multiTimer.compactLayout) {
            resetButton.setVisibility(View.VISIBLE);
            lp0.rightMargin = 0;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resetButton.getLayoutParams();
            lp.width = resetButtonColumns * columnWidth;

            if (multiTimer.showExtendButton) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.extend_button1);
                lp.rightMargin = 0;
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.LEFT_OF, 0);
                lp.rightMargin = multiTimer.buttonMargin;
            }

            resetButton.setLayoutParams(lp);
            resetButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

            lp1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.reset_button1);
            lp0.addRule(RelativeLayout.LEFT_OF, R.id.reset_button1);
            lp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else {
            // In the compact layout, reset is hidden and start takes its place. The start button
            // then handles reset itself (see its click listener), and the stop-alarm button aligns
            // to start instead.
            resetButton.setVisibility(View.GONE);

            if (multiTimer.showExtendButton) {
                lp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp0.addRule(RelativeLayout.LEFT_OF, R.id.extend_button1);
                lp0.rightMargin = 0;
            } else {
                lp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp0.addRule(RelativeLayout.LEFT_OF, 0);
                lp0.rightMargin = multiTimer.buttonMargin;
            }

            lp1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.start_button1);
        }

        startButton.setLayoutParams(lp0);
        startButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        stopAlarmButton.setLayoutParams(lp1);

        // The extend button takes two columns and the full button height; its text size follows
        // the host's extend-size mode and scale.
        if (multiTimer.showExtendButton) {
            int extendTextSize = multiTimer.scaleFontSize(multiTimer.computeClampedSize(12, 12, 18), multiTimer.extendTextSizeMode, multiTimer.extendTextSizeScale);

            extendButton.setTextSize(extendTextSize);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) extendButton.getLayoutParams();
            lp.width = columnWidth * 2;
            lp.height = buttonHeight;
            lp.rightMargin = multiTimer.buttonMargin;

            extendButton.setLayoutParams(lp);
        }

        int titleTextSize = multiTimer.scaleFontSize(multiTimer.computeClampedSize(15, 15, 19));
        int titleSizeSetting = multiTimer.titleTextSizeSetting;

        // A setting of 5 means "use the computed size". Any other value is passed straight to
        // setTextSize as the title size.
        if (titleSizeSetting == 5) {
            titleView.setTextSize(titleTextSize);
        } else {
            titleView.setTextSize(titleSizeSetting);
        }

        double titleSize = titleTextSize;
        int subTextSize = (int) (0.9 * titleSize);

        // With two timers per row, the elapsed display on and the end time shown, the sub text
        // shrinks to 75% of the title size so both fit in half the width.
        if (multiTimer.timersPerRow == 2 && multiTimer.showElapsed && multiTimer.endTimeMode != 3) {
            subTextSize = (int) (0.75 * titleSize);
        }

        timeInfoView.setTextSize(subTextSize);

        int endTimeMode = multiTimer.endTimeMode;
        int infoMinWidth;
        boolean fixedWidth;

        // End-time mode 2 (with date) reserves about 14 characters, mode 1 about 8, and any other
        // mode none. The widths are the text size in pixels times the character count divided by
        // 1.9.
        if (endTimeMode == 2) {
            float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subTextSize * 14, getResources().getDisplayMetrics());
            infoMinWidth = (int) (applyDimension / 1.9);
            fixedWidth = true;
        } else if (endTimeMode != 1) {
            infoMinWidth = 0;
            fixedWidth = false;
        } else {
            float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subTextSize * 8, getResources().getDisplayMetrics());
            infoMinWidth = (int) (applyDimension / 1.9);
            fixedWidth = true;
        }

        // Showing the configured length reserves about 11 more characters: added to the end-time
        // width with one timer per row, or as a minimum width otherwise. Either way the info view
        // is shown.
        if (multiTimer.showElapsed) {
            int timeInfoWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subTextSize * 11, getResources().getDisplayMetrics()) / 1.9);

            if (multiTimer.timersPerRow == 1) {
                infoMinWidth += timeInfoWidth;
            } else if (timeInfoWidth > infoMinWidth) {
                infoMinWidth = timeInfoWidth;
            }

            fixedWidth = true;
        }

        if (fixedWidth) {
            timeInfoView.setMinWidth(infoMinWidth);

            // Only running and finished timers have a target to show; the others clear the end
            // time.
            if (state != TimerState.STARTED && state != TimerState.FINISHED) {
                updateTimeInfo(0L);
            } else {
                updateTimeInfo(targetTime);
            }

            timeInfoView.setVisibility(View.VISIBLE);
        } else {
            timeInfoView.setVisibility(View.GONE);
        }

        // The counter text is 80% of the title size, with room for about five characters.
        int counterTextSize = (int) (titleSize * 0.8);
        counterView.setTextSize(counterTextSize);
        counterView.setMinWidth((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, counterTextSize * 5, getResources().getDisplayMetrics()) / 1.9));

        if (!multiTimer.showRepeatCount && !multiTimer.showEndedCount && !multiTimer.showLinkCount) {
            counterView.setVisibility(View.GONE);
        } else {
            counterView.setVisibility(View.VISIBLE);
            updateCounterText();
        }

        // Icon buttons are 5/4 as wide as they are high, using integer math: a height of 48 px
        // gives 60 px.
        int iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                multiTimer.computeTimerHeight(multiTimer.computeClampedSize(32, 32, (int) (32 * 1.4)), 0.6, 18),
                getResources().getDisplayMetrics());
        int iconWidth = (int) Math.floor(iconHeight * 5 / 4);

        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
        rlp2.height = iconHeight;
        rlp2.width = iconWidth;
        editButton.setLayoutParams(rlp2);

        rlp2 = (RelativeLayout.LayoutParams) copyButton.getLayoutParams();
        rlp2.height = iconHeight;
        rlp2.width = iconWidth;
        copyButton.setLayoutParams(rlp2);

        rlp2 = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
        rlp2.height = iconHeight;
        rlp2.width = iconWidth;
        deleteButton.setLayoutParams(rlp2);

        rlp2 = (RelativeLayout.LayoutParams) completeButton.getLayoutParams();
        rlp2.height = iconHeight;
        rlp2.width = iconWidth;
        completeButton.setLayoutParams(rlp2);

        rlp2 = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
        rlp2.height = iconHeight;
        rlp2.width = iconWidth;
        menuButton.setLayoutParams(rlp2);

        titleView.setMinHeight(iconHeight);
        timeInfoView.setMinHeight(iconHeight);
        counterView.setMinHeight(iconHeight);

        int elapsedTextSize = multiTimer.computeTimerHeight(multiTimer.computeClampedSize(14, 14, 18), 0.7, 12);
        float elapsedSize = elapsedTextSize;
        elapsedTimeView.setTextSize(elapsedSize);

        // Measured once from a sample string as wide as the longest expected elapsed text, so the
        // field width does not change as the digits change. The sample includes the repeat part
        // when that is shown.
        if (elapsedTextWidth == 0) {
            Paint paint = new Paint();
            paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elapsedSize, getResources().getDisplayMetrics()));

            if (multiTimer.showRepeatElapsed) {
                elapsedTextWidth = (int) paint.measureText("Elapsed Time 000D 00:00:00 (00D 00:00:00)");
            } else {
                elapsedTextWidth = (int) paint.measureText("Elapsed Time 000D 00:00:00 ");
            }
        }

        elapsedTimeView.setWidth(elapsedTextWidth);

        // Alignment 0 centers the title, 1 aligns it left with the larger padding, and 2 aligns it
        // right.
        int align = androidx.recyclerview.widget.EnumHelpers.ordinal(multiTimer.alignMode);

        if (align == 0) {
            titleView.setPadding(smallPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
            titleView.setGravity(Gravity.CENTER);
        } else if (align == 1) {
            titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            titleView.setPadding(largePadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        } else if (align == 2) {
            titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            titleView.setPadding(smallPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

        updateStartIcon();
    }

    /**
     * Restarts the countdown of a running timer after pause. Nothing happens unless the timer is
     * STARTED and not yet resumed, or when a countdown is already running.
     */
    public final synchronized void resumeTimer() {
        paused = false;

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:resumeTimer() - " + getTitlePrefixForLogging());
        }

        if (state == TimerState.STARTED && !resumeDone) {
            if (isCountdownRunning()) {
                return;
            }

            updateRemainingDisplay();

            // startingWithDelay keeps the TimerCountDown constructor from clearing
            // lastDisplaySeconds. The forced STARTED reuses the existing targetTime, so the
            // countdown only covers what is left.
            startingWithDelay = true;
            setState(TimerState.STARTED, true);
            startingWithDelay = false;
            resumeDone = true;
        }
    }

    /**
     * A timer without a deadline loses its target and start time here, so the remaining time comes
     * from the clock. That value is then stored in lastTimerTime for writeTimerState.
     */
    public final synchronized void saveRemainingTime() {
        if (state != TimerState.STARTED && state != TimerState.FINISHED) {
            targetTime = 0L;
            timerStartTime = 0L;
        }

        lastTimerTime = getRemainingTime();
    }

    /**
     * A null group is ignored. With an editor, the new group is queued at once. Without one,
     * stateChanged is set only when the group actually changed, so the next saveData writes it.
     */
    public final void setGroupAndSave(SharedPreferences.Editor editor, String newGroup) {
        if (newGroup == null) {
            return;
        }

        String oldGroup = this.group;
        this.group = newGroup;

        if (timerTitleInfo != null && timerTitleInfo.hasGroup && oldGroup != null && !oldGroup.equals(newGroup)) {
            updateTitleText();
        }

        // The title is redrawn only when it contains $group and the group changed from a non-null
        // value.
        if (editor != null) {
            editor.putString(PrefKeys.buildKey(GROUP_PREFIX, timerId), newGroup);
        } else if (oldGroup == null || !oldGroup.equals(this.group)) {
            stateChanged = true;
        }
    }

    /**
     * Adds or removes whole days. A running timer is stopped, changed and started again from the
     * new clock. dontSync is used for carries from addHours: it skips the stop, restart, state
     * fixes and logging so the caller does them once.
     */
    public final synchronized void addDays(int days, boolean dontSync) {
        dataChanged = true;

        boolean timerStopped = false;

        if (!dontSync && state == TimerState.STARTED) {
            stopTimer();
            timerStopped = true;
        }

        // The result is clamped at 0; setDays ignores values above 99, so the day count can't go
        // past 99.
        int targetDays = clock.days + days;

        clock.setDays(targetDays < 0 ? 0 : targetDays, false);

        // Zeroing the clock finishes the timer, and adding time to a finished timer turns it
        // STOPPED so it can be started again. startTimer(true) keeps lastStartTime from the
        // original start.
        if (!dontSync) {
            if (timerStopped) {
                startTimer(true);
            } else if (clock.getTotalMillis() == 0L) {
                setState(TimerState.FINISHED, true);
            } else if (state == TimerState.FINISHED) {
                setState(TimerState.STOPPED, true);
            }

            if (application.getAlarmController() != null) {
                application.getAlarmController().logDayChange(this, System.currentTimeMillis(), days);
            }
        }
    }

    public final void saveGroup(SharedPreferences prefs, String newGroup) {
        if (prefs == null) {
            setGroupAndSave(null, newGroup);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            setGroupAndSave(editor, newGroup);
            MultiTimerBase.commitEditor(editor);
        }
    }

    /**
     * Adds hours with a carry to days in day mode. A running timer is stopped, changed and
     * restarted, as in addDays.
     */
    public final synchronized void addHours(int hours, boolean dontSync) {
        dataChanged = true;

        int hoursToSet = 0;
        boolean timerStopped = false;

        if (!dontSync && state == TimerState.STARTED) {
            stopTimer();
            timerStopped = true;
        }

        int targetHours = clock.hours + hours;

        // Day-mode borrow: from 2 days with hours at 0, adding -3 gives targetHours -3; days = -3
        // / 24 - 1 = -1, so one day is removed and hours become -3 + 24 = 21. Going to 30 hours
        // adds one day and sets 6. Without days to borrow, the hours go to 0.
        if (params.dayMode) {
            if (targetHours < 0) {
                if (clock.days > 0) {
                    int days = targetHours / 24 - 1;
                    addDays(days, true);
                    hoursToSet = targetHours - days * 24;
                }
            } else if (targetHours < 24) {
                hoursToSet = targetHours;
            } else {
                int days = targetHours / 24;
                addDays(days, true);
                hoursToSet = targetHours - days * 24;
            }
        } else if (targetHours >= 0) {
            // Outside day mode there is no day field: a negative result leaves the hours at 0, and
            // setHours ignores values above 99.
            hoursToSet = targetHours;
        }

        clock.setHours(hoursToSet);

        if (!dontSync) {
            if (timerStopped) {
                startTimer(true);
            } else if (clock.getTotalMillis() == 0L) {
                setState(TimerState.FINISHED, true);
            } else if (state == TimerState.FINISHED) {
                setState(TimerState.STOPPED, true);
            }

            if (application.getAlarmController() != null) {
                application.getAlarmController().logHourChange(this, System.currentTimeMillis(), hours);
            }
        }
    }

    /**
     * Sets the link mode. A target id is stored only for the select-timer and select-group modes,
     * and only when one is given; otherwise the old target stays.
     */
    public final void setLinkMode(MultiTimerBase.TimerNavigation linkMode, String linkedTimerId) {
        TimerParams timerParams = params;
        MultiTimerBase.TimerNavigation prevLinkMode = timerParams.linkMode;

        timerParams.linkMode = linkMode;

        if ((linkMode == MultiTimerBase.TimerNavigation.SELECT_TIMER || linkMode == MultiTimerBase.TimerNavigation.SELECT_GROUP)
                && linkedTimerId != null) {
            timerParams.linkedTimerId = linkedTimerId;
        }

        // A timing of 0 means "unset", so the first link made takes the host's default timing.
        if (timerParams.linkTiming == 0) {
            timerParams.linkTiming = multiTimer.defaultLinkTiming;
        }

        if (multiTimer != null && multiTimer.showLinkCount && prevLinkMode != linkMode) {
            updateCounterText();
        }

        markDataChanged();
    }

    /**
     * Adds minutes with a carry into hours, following the same stop, change and restart pattern as
     * addHours.
     */
    public final synchronized void addMinutes(int minutes, boolean dontSync) {
        dataChanged = true;

        int minutesToSet = 0;
        boolean timerStopped = false;

        if (!dontSync && state == TimerState.STARTED) {
            stopTimer();
            timerStopped = true;
        }

        int targetMinutes = clock.minutes + minutes;

        // Borrowing needs hours, or days in day mode. At 1:00:00, adding -5 minutes gives -5; one
        // hour is removed and the minutes become 55. With nothing to borrow, the minutes go to 0.
        if (targetMinutes < 0) {
            if (clock.hours > 0 || params.dayMode && clock.days > 0) {
                addHours(-1, true);
                minutesToSet = targetMinutes + 60;
            }

            targetMinutes = minutesToSet;
        } else if (targetMinutes >= 60) {
            // Only one hour is carried. For example, 50 + 30 = 80 becomes +1 hour and 20 minutes.
            addHours(1, true);
            targetMinutes -= 60;
        }

        clock.setMinutes(targetMinutes);

        if (!dontSync) {
            if (timerStopped) {
                startTimer(true);
            } else if (clock.getTotalMillis() == 0L) {
                setState(TimerState.FINISHED, true);
            } else if (state == TimerState.FINISHED) {
                setState(TimerState.STOPPED, true);
            }

            if (application.getAlarmController() != null) {
                application.getAlarmController().logMinuteChange(this, System.currentTimeMillis(), minutes);
            }
        }
    }

    /**
     * Marks settings as unsaved. While recoverData is loading, values read back from storage are
     * not treated as edits.
     */
    public final void markDataChanged() {
        if (!recovering) {
            stateChanged = true;
        }
    }

    /**
     * Adds seconds with a borrow or carry through minutes. Unlike the other adders it always
     * syncs: it stops a running timer, restarts it and logs. At 0:01:05, adding -10 gives -5, so
     * one minute is borrowed and the time becomes 0:00:55.
     */
    public final synchronized void addSeconds(int seconds) {
        dataChanged = true;

        int secondsToSet = 0;
        boolean timerStopped = false;

        if (state == TimerState.STARTED) {
            stopTimer();
            timerStopped = true;
        }

        int targetSeconds = clock.seconds + seconds;

        if (targetSeconds < 0) {
            if (clock.minutes > 0 || clock.hours > 0 || params.dayMode && clock.days > 0) {
                addMinutes(-1, true);
                secondsToSet = targetSeconds + 60;
            }

            targetSeconds = secondsToSet;
        } else if (targetSeconds >= 60) {
            addMinutes(1, true);
            targetSeconds -= 60;
        }

        clock.setSeconds(targetSeconds);

        if (timerStopped) {
            startTimer(true);
        } else if (clock.getTotalMillis() == 0L) {
            setState(TimerState.FINISHED, true);
        } else if (state == TimerState.FINISHED) {
            setState(TimerState.STOPPED, true);
        }

        if (application.getAlarmController() != null) {
            application.getAlarmController().logSecondChange(this, System.currentTimeMillis(), seconds);
        }
    }

    /**
     * Shown only in the activity. With animated alarms enabled, the animation is attached and
     * restarted from its first frame; otherwise the still icon is shown.
     */
    public final void showAlarmIcon() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        if (multiTimer.showAlarmEnabled) {
            if (alarmAnimation == null) {
                updateAlarmIcons();
            }

            stopAlarmButton.setImageDrawable(alarmAnimation);
            alarmAnimation.setVisible(true, true);
            restartAlarmAnimation();
        } else {
            stopAlarmButton.setImageDrawable(alarmIcon);
        }

        // Brought to the front so the stop button covers the controls underneath while the alarm
        // sounds.
        stopAlarmButton.bringToFront();
        stopAlarmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Syncing before cancelling makes the clock and elapsed time reflect the exact moment of
     * stopping, not the last tick.
     */
    public final synchronized void cancelCountdown() {
        if (countDownTimer != null) {
            syncRemainingTime();
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Moves the bottom spacer below the elapsed row, or back below the clock row, so the widget
     * height follows the row's visibility.
     */
    public final void setElapsedTimeVisible(boolean visible) {
        RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) bottomSpace.getLayoutParams();

        if (visible) {
            rLayoutParams.addRule(RelativeLayout.BELOW, R.id.elapsed_time_text);
            elapsedTimeView.setVisibility(View.VISIBLE);
            elapsedResetButton.setVisibility(View.VISIBLE);
            updateElapsedText();
        } else {
            rLayoutParams.addRule(RelativeLayout.BELOW, R.id.hourBox);
            elapsedTimeView.setVisibility(View.GONE);
            elapsedResetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Widgets are equal when both have the same non-null timerId, so a widget recreated for the
     * same timer matches existing entries in playersByWidget and in the host's selection list.
     */
    @Override
    public final boolean equals(Object o) {
        if (timerId != null && o != null && o instanceof TimerWidget) {
            String otherId = ((TimerWidget) o).timerId;

            if (otherId != null) {
                return timerId.equals(otherId);
            }
        }

        return false;
    }

    /** Follows equals, so the player map finds a timer's player from any widget with its id. */
    @Override
    public final int hashCode() {
        return timerId != null ? timerId.hashCode() : super.hashCode();
    }

    /**
     * The only place the state changes. Each case enforces the transitions it allows unless force
     * is set. Afterwards it clears clockInitialized, decides completion, notifies the host, and on
     * a finish either completes the timer or starts the next repeat.
     */
    public final synchronized void setState(TimerState newState, boolean force) {
        // While paused no state changes at all, so nothing restarts a countdown during pause.
        if (paused) {
            return;
        }

        Objects.toString(state);
        Objects.toString(newState);

        if (state != newState) {
            dataChanged = true;
        }

        // Recorded before the switch so the completion and repeat checks below can tell a new
        // finish from a repeated FINISHED.
        previousState = state;

        long countDownTime = 0L;

        switch (newState) {
            // A reset clears the repeat count, completion, alarm, countdown, target and blink. The
            // clock is reloaded from params only when clockInitialized is false; recoverData sets
            // it to keep the restored clock.
            case INITIAL:
                currentCount = 0;
                completed = false;
                stopAlarm(false);
                state = newState;
                cancelCountdown();
                clock.stopBlink();

                targetTime = 0L;
                timerStartTime = 0L;
                updateTimeInfo(0L);
                updateCounterText();
                lastTimerTime = 0L;

                if (!clockInitialized) {
                    clock.setDays(params.day, false);
                    clock.setHours(params.hour);
                    clock.setMinutes(params.minute);
                    clock.setSeconds(params.second);
                }

                updateStartIcon();
                updateClockColors();
                break;

            case STARTED:
                // Without force, a start is accepted only from INITIAL or STOPPED. Resume and
                // repeat pass force to restart from STARTED or FINISHED.
                if (!force) {
                    if (state == TimerState.STARTED || state != TimerState.INITIAL && state != TimerState.STOPPED) {
                        return;
                    }
                }

                // The per-repeat elapsed time starts over only on a fresh run, not when a stopped
                // timer continues, so it covers the whole run across pauses.
                if (state == TimerState.INITIAL || state == TimerState.FINISHED) {
                    repeatElapsedTime = 0L;
                    updateElapsedText();
                }

                state = newState;
                completed = false;

                updateStartIcon();
                updateClockColors();

                // An existing target, from startTimerWithDelay or from recovery, wins: the
                // countdown covers only what is left until it. A target already passed leaves
                // countDownTime at 0. Without a target, the full clock time is used.
                if (targetTime > 0L) {
                    long remaining = targetTime - System.currentTimeMillis();

                    if (remaining >= 0L) {
                        countDownTime = remaining;
                    }
                } else {
                    countDownTime = clock.getTotalMillis();
                }

                startCountdown(countDownTime);
                updateBlinkAnimation();
                break;

            case STOPPED:
                // The alarm is stopped before the transition check, so even a refused stop
                // silences it. Without force, a stop is accepted only from STARTED.
                stopAlarm(false);

                if (!force) {
                    if (state != TimerState.STARTED || state == TimerState.STOPPED) {
                        return;
                    }
                }

                state = newState;
                cancelCountdown();

                targetTime = 0L;
                timerStartTime = 0L;
                updateTimeInfo(0L);

                updateStartIcon();
                updateClockColors();
                updateBlinkAnimation();
                break;

            // Refused only when already finished and not forced. The clock is zeroed, and the end
            // time is recorded for the $etime placeholders and the log.
            case FINISHED:
                if (!force && state == TimerState.FINISHED) {
                    return;
                }

                lastEndTime = System.currentTimeMillis();
                state = newState;
                cancelCountdown();
                clock.stopBlink();

                timerStartTime = 0L;

                clock.setDays(0, false);
                clock.setHours(0);
                clock.setMinutes(0);
                clock.setSeconds(0);

                updateStartIcon();
                updateClockColors();

                // Counting only on entry keeps a forced re-entry, for example from resume, from
                // counting a finish twice. currentCount is capped at repeatCount unless repeats
                // are endless.
                if (previousState != TimerState.FINISHED) {
                    if (currentCount < params.repeatCount || params.repeatCount == 0) {
                        currentCount++;
                    }
                }

                if (previousState != TimerState.FINISHED) {
                    endCount++;
                }

                if (multiTimer != null && (multiTimer.showRepeatCount || multiTimer.showEndedCount)) {
                    updateCounterText();
                }

                // The run that just ended is kept so spoken $celaps text can report it after
                // repeatElapsedTime is reset by the next start.
                lastRepeatElapsedTime = repeatElapsedTime;

                if (application.getAlarmController() != null) {
                    application.getAlarmController().logFinished(this, lastEndTime);
                }
                break;
        }

        // Any transition invalidates restored clock values, so the next INITIAL reloads the clock
        // from params.
        clockInitialized = false;

        TimerState currentState = state;

        // Completion means all repeats are done, or forceFinish requested it. For example, with
        // repeatCount 3 the third finish brings currentCount to 3 and completes the timer; with 0
        // only the forced path completes it.
        if (currentState == TimerState.FINISHED
                && (currentCount >= params.repeatCount && params.repeatCount != 0 || forceCompleted)) {
            completed = true;
            forceCompleted = false;
        }

        // Notified after state and completion are settled, so the host sees the final values. The
        // listener must be a MultiTimerBase; any other implementation fails the cast.
        if (stateChangeListener != null) {
            ((MultiTimerBase) stateChangeListener).onTimerStateChanged(this, previousState, currentState);
        }

        // completeTimer fires only on the transition into a completed finish, not on forced
        // re-entries of FINISHED.
        if (previousState != TimerState.FINISHED && completed) {
            if (stateChangeListener != null) {
                ((MultiTimerBase) stateChangeListener).completeTimer(this);
            }
        }

        // A new finish with repeats left starts the next run right away, before the title is
        // redrawn.
        if (previousState != TimerState.FINISHED && state == TimerState.FINISHED && !completed) {
            repeatTimer();
            getTitlePrefixForLogging();
            int repeatCount = params.repeatCount;
        }

        // A running timer's title is not redrawn here; startTimer and startTimerWithDelay redraw
        // it after the start time is known.
        if (state != TimerState.STARTED) {
            updateTitleText();
        }
    }

    /**
     * The selection checkbox overlay is inflated on first use only. Checking it adds this widget
     * to the host's selection list (created on demand, without duplicates), unchecking removes it,
     * and either change updates the host's selection state.
     */
    public final void setFrameVisible(boolean show) {
        if (checkboxLayout == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.timer_checkbox_layout, this);

            checkboxLayout = (FrameLayout) findViewById(R.id.timer_checkbox_layout);
            checkBox = (CheckBox) findViewById(R.id.timer_checkbox);

            checkboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MultiTimerBase timer = multiTimer;

                    if (timer != null) {
                        if (isChecked) {
                            if (timer.selectedTimers == null) {
                                timer.selectedTimers = new ArrayList<>();
                            }

                            if (!timer.selectedTimers.contains(TimerWidget.this)) {
                                timer.selectedTimers.add(TimerWidget.this);
                            }

                            timer.updateSelectionState();
                        } else {
                            ArrayList<TimerWidget> selectedTimers = timer.selectedTimers;

                            if (selectedTimers != null) {
                                selectedTimers.remove(TimerWidget.this);
                                timer.updateSelectionState();
                            }
                        }
                    }
                }
            });
        }

        // The overlay is sized to the widget's current height and brought to the front so it
        // covers the whole timer while selection is active.
        if (show) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getHeight());
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);

            checkboxLayout.setLayoutParams(lp);
            checkboxLayout.setVisibility(View.VISIBLE);
            checkboxLayout.bringToFront();
        } else {
            checkboxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes the timer at once and marks it completed. A running timer is stopped first so
     * FINISHED comes from STOPPED. The clock is zeroed.
     */
    public final void forceFinish() {
        if (state == TimerState.STARTED) {
            stopTimer();
        }

        clock.setDays(0, false);
        clock.setHours(0);
        clock.setMinutes(0);
        clock.setSeconds(0);

        // Setting currentCount to repeatCount, or forceCompleted for endless timers, makes
        // setState mark the timer completed and prevents repeatTimer from starting another run.
        if (params.repeatCount != 0) {
            currentCount = params.repeatCount;
        } else {
            forceCompleted = true;
        }

        setState(TimerState.FINISHED, true);

        // Any alarm the finish started is stopped right away, with mute applied, and the flag is
        // cleared in case setState did not consume it.
        stopAlarm(true);

        forceCompleted = false;
    }

    /**
     * Stopping before starting makes the animation restart from its first frame. It runs only in
     * the activity with animated alarms enabled.
     */
    public final void restartAlarmAnimation() {
        if (multiTimer != null && multiTimer.isActivity && multiTimer.showAlarmEnabled) {
            if (alarmAnimation != null) {
                if (alarmAnimation.isRunning()) {
                    alarmAnimation.stop();
                }

                alarmAnimation.start();
            }
        }
    }

    /**
     * Resolves the "as long as the sound" setting to the sound's duration; see computeAlarmLength.
     */
    public long getAlarmLength() {
        return computeAlarmLength(true);
    }

    public Uri getAlarmUri() {
        return params.alarmUri;
    }

    public ClockDisplay getClock() {
        return clock;
    }

    public TextView getCounterView() {
        return counterView;
    }

    public int getDay() {
        return params.day;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Just targetTime; estimated end times including repeats come from computeEndTime(true).
     */
    public long getEndTime() {
        return computeEndTime(false);
    }

    public String getGroup() {
        return group;
    }

    public int getHour() {
        return params.hour;
    }

    public long getLastEndTime() {
        return lastEndTime;
    }

    public int getMinute() {
        return params.minute;
    }

    /**
     * Day mode shows days, hours and minutes and drops seconds; otherwise hours, minutes and
     * seconds, for example "(01:30:00)".
     */
    public String getOriginalTimeString() {
        if (params.dayMode) {
            return String.format("(%02d%s%02d:%02d)", params.day, MultiTimerBase.dayString, params.hour, params.minute);
        }

        return String.format("(%02d:%02d:%02d)", params.hour, params.minute, params.second);
    }

    public TimerParams getParams() {
        return params;
    }

    public long getRemainingTime() {
        return computeRemainingTime(false);
    }

    /**
     * Rounds up as the clock does: 1,010 ms gives 2 seconds and 1,009 ms gives 1.
     */
    public long getRemainingTimeInSec() {
        return (computeRemainingTime(false) + 990L) / 1000L;
    }

    public int getSecond() {
        return params.second;
    }

    public TimerState getState() {
        return state;
    }

    /**
     * Configured length in seconds using int arithmetic: 1 d 2 h 3 min 4 s gives ((24 + 2) * 60 +
     * 3) * 60 + 4 = 93,784.
     */
    public long getTime() {
        TimerParams timerParams = params;
        return ((timerParams.day * 24 + timerParams.hour) * 60 + timerParams.minute) * 60 + timerParams.second;
    }

    public TextView getTimeInfoBoardView() {
        return timeInfoView;
    }

    /**
     * Shows the live clock, the configured length in parentheses and the repeat progress, for log
     * lines.
     */
    public String getTimeInfoForLogging() {
        if (params.dayMode) {
            return clock.days + "D" + clock.hours + ":" + clock.minutes + ":" + clock.seconds
                    + "(" + params.day + "D" + params.hour + ":" + params.minute + ":" + params.second + ") "
                    + currentCount + "/" + params.repeatCount;
        }

        return clock.hours + ":" + clock.minutes + ":" + clock.seconds
                + "(" + params.hour + ":" + params.minute + ":" + params.second + ") "
                + currentCount + "/" + params.repeatCount;
    }

    public String getTimerId() {
        return timerId;
    }

    /**
     * Returns null when params is missing. Day mode shows days, hours and minutes; otherwise
     * hours, minutes and seconds.
     */
    public String getTimerTimeString() {
        TimerParams timerParams = params;

        if (timerParams == null) {
            return null;
        }

        if (timerParams.dayMode) {
            return String.format("%02dD%02d:%02d", timerParams.day, params.hour, params.minute);
        }

        return String.format("%02d:%02d:%02d", timerParams.hour, params.minute, params.second);
    }

    public String getTimerTitle() {
        return getTitleText(false);
    }

    public TextView getTimerTitleView() {
        return titleView;
    }

    /**
     * Log tag built from the raw title, the timer id and the group. getTitleText(true) gives the
     * raw title, so logging never resolves placeholders.
     */
    public String getTitlePrefixForLogging() {
        return android.support.v4.media.StringHelpers.appendToString(
                new StringBuilder("[").append(getTitleText(true)).append(":").append(timerId).append(":"),
                group, "]");
    }

    /**
     * Lays out the optional buttons from right to left: the menu button at the right edge, then
     * complete, delete, copy and edit, each left of the last visible one. The info text sits left
     * of the last visible button. Hidden buttons don't move the anchor.
     */
    public final void updateButtonVisibility(boolean updateIcons, boolean updateLayout) {
        if (multiTimer != null && multiTimer.isActivity) {
            int anchor;

            if (multiTimer.showMenuButton) {
                menuButton.setVisibility(View.VISIBLE);
                setLeftOf(menuButton, 0);
                anchor = R.id.timer_menu_button1;
            } else {
                menuButton.setVisibility(View.GONE);
                anchor = 0;
            }

            if (multiTimer.showCompleteButton) {
                completeButton.setVisibility(View.VISIBLE);
                setLeftOf(completeButton, anchor);
                anchor = R.id.complete_button1;
            } else {
                completeButton.setVisibility(View.GONE);
            }

            if (multiTimer.showDeleteButton) {
                deleteButton.setVisibility(View.VISIBLE);
                setLeftOf(deleteButton, anchor);
                anchor = R.id.delete_button1;
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            if (multiTimer.showCopyButton) {
                copyButton.setVisibility(View.VISIBLE);
                setLeftOf(copyButton, anchor);
                anchor = R.id.copy_button1;
            } else {
                copyButton.setVisibility(View.GONE);
            }

            if (multiTimer.showEditButton) {
                editButton.setVisibility(View.VISIBLE);
                setLeftOf(editButton, anchor);
                anchor = R.id.edit_button1;
            } else {
                editButton.setVisibility(View.GONE);
            }

            // With no button visible the anchor is still 0, so the info text takes the right edge
            // itself.
            setLeftOf(timeInfoView, anchor);

            if (updateIcons) {
                updateIconColors();
            }

            if (updateLayout) {
                updateLayout();
            }
        }
    }

    /**
     * Ignored while paused. Any existing countdown is synced and cancelled first, so only one
     * countdown per widget is ever scheduled.
     */
    public final synchronized void startCountdown(long millisInFuture) {
        if (paused) {
            return;
        }

        dataChanged = true;

        cancelCountdown();
        countDownTimer = new TimerCountDown(millisInFuture);
        countDownTimer.start();
    }

    /**
     * Ignored while paused or disabled. Uses a non-forced STARTED, so it only starts from INITIAL
     * or STOPPED.
     */
    public final void startTimer(boolean continued) {
        if (!paused && enabled) {
            getTitlePrefixForLogging();

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "TimerWidget:startTimer() - " + getTitlePrefixForLogging() + " - " + continued);
            }

            setState(TimerState.STARTED, false);

            // A new start, not a continuation after an adjustment, records this run's start time
            // for the $stime placeholders and the start log.
            if (!continued) {
                lastStartTime = timerStartTime;
            }

            updateTitleText();
            dataChanged = true;
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Extends the timer by a positive amount only. Zero or negative values do nothing, and
     * TimeUnit has no day unit to add.
     */
    public final void adjustTime(TimeSpan.TimeUnit unit, int value) {
        if (value <= 0) {
            return;
        }

        if (unit == TimeSpan.TimeUnit.SECOND) {
            addSeconds(value);
        } else if (unit == TimeSpan.TimeUnit.MINUTE) {
            addMinutes(value, false);
        } else if (unit == TimeSpan.TimeUnit.HOUR) {
            addHours(value, false);
        }

        // With auto-start on, a timer that is not running starts after being extended, but only
        // when checkMaxRunningLimit(1) returns false.
        if (multiTimer != null && multiTimer.autoStartExtend && state != TimerState.STARTED
                && !multiTimer.checkMaxRunningLimit(1)) {
            startTimer(false);

            if (application.getAlarmController() != null) {
                application.getAlarmController().logStarted(this, lastStartTime);
            }
        }
    }

    /**
     * Starts a run shortened by the given delay. For example, a 60,000 ms clock with a delay of
     * 400 gives a target of now + 59,600. A delay longer than the run makes the target now, so it
     * finishes at once.
     */
    public final void startTimerWithDelay(boolean continuous, long delay) {
        if (paused) {
            return;
        }

        getTitlePrefixForLogging();

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:startTimerWithDelay() delay=" + delay + " - " + getTitlePrefixForLogging());
        }

        // A negative delay counts as none, and a delay longer than the run is clamped so the
        // target is never before the start.
        long clampedDelay = delay < 0L ? 0L : delay;
        long delta = clock.getTotalMillis() - clampedDelay;

        if (delta < 0L) {
            delta = 0L;
        }

        // A positive actualStartTime replaces now, so the target is measured from the chosen start
        // instant.
        if (actualStartTime > 0L) {
            targetTime = actualStartTime + delta;
        } else {
            targetTime = System.currentTimeMillis() + delta;
        }

        startingWithDelay = true;
        // Set to the full length, so the first sync counts the skipped part as elapsed. With a
        // 5,000 ms delay on 60 s, the display starts at 55 and 5 seconds are added.
        // startingWithDelay keeps the countdown constructor from clearing this value.
        lastDisplaySeconds = clock.getTotalMillis() / 1000L;

        setState(TimerState.STARTED, continuous);

        lastStartTime = timerStartTime;
        updateTitleText();

        startingWithDelay = false;
        dataChanged = true;
    }

    /**
     * Does nothing for a completed timer. Finishes at once when the host skips confirmation;
     * otherwise asks first and finishes only on OK.
     */
    public final void confirmComplete() {
        if (completed) {
            return;
        }

        if (multiTimer.completeWithoutConfirm) {
            forceFinish();
        } else {
            // The dialog is built on the host, which serves as the dialog's context.
            new AlertDialog.Builder(multiTimer)
                    .setMessage(String.format(getContext().getString(R.string.complete_one), getTimerTitle()))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forceFinish();
                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null).show();
        }
    }

    /**
     * applyMute is passed on to the player's stop and to the alarmed listener. Hiding the button
     * is done here as well, since no player may exist.
     */
    public void stopAlarm(boolean applyMute) {
        stopAlarmPlayer(this, applyMute);
        stopAlarmButton.setVisibility(View.GONE);

        if (alarmAnimation != null) {
            alarmAnimation.stop();
        }
    }

    /**
     * Re-enters the stored state once per recovery, guarded by resumeDone. A finished timer with
     * auto-reset goes back to INITIAL; any other state is re-entered with force.
     */
    public void resume() {
        paused = false;

        if (!resumeDone) {
            updateRemainingDisplay();

            if (multiTimer != null) {
                Objects.toString(state);
                getRemainingTime();

                TimerState currentState = state;

                // clockInitialized is cleared so the reset reloads the clock from params instead
                // of keeping the zeros of the finished run.
                if (currentState == TimerState.FINISHED && multiTimer.autoReset) {
                    clockInitialized = false;
                    resetTimer();
                } else {
                    // A forced STARTED restarts the countdown toward the restored target. A forced
                    // FINISHED doesn't count again because previousState is already FINISHED.
                    setState(currentState, true);
                }

                updateCounterText();
            }
        }

        resumeDone = true;
    }

    /**
     * Stops, releases and unregisters the timer's player as one step under the map lock. The
     * player's stop runs the listener callback and any auto-reset.
     */
    public final void stopAlarmPlayer(TimerWidget timer, boolean applyMute) {
        if (alarmAnimation != null) {
            alarmAnimation.stop();
        }

        synchronized (playersByWidget) {
            AlarmPlayer ap = playersByWidget.get(timer);

            if (ap != null) {
                ap.stop(applyMute);
                ap.release();
                playingWidgets.remove(timer);
                playersByWidget.remove(timer);
            }
        }
    }

    /**
     * Only in the activity. A title without placeholders, with HTML conversion off, is left as
     * setTimerTitle set it. With time conversion off the raw title is shown.
     */
    public final void updateTitleText() {
        TimerTitle titleInfo = timerTitleInfo;

        if (titleInfo != null && multiTimer != null && multiTimer.isActivity) {
            if (!titleInfo.hasPlaceholders && !((MultiTimerApplication) getContext().getApplicationContext()).convertHtml) {
                return;
            }

            CharSequence text;

            // Placeholders are resolved again on each call, so times and counts show their current
            // values. With HTML conversion on, the resolved text is rendered as HTML.
            if (application.convertTimeEnabled && (titleInfo.hasPlaceholders || application.convertHtml)) {
                titleInfo.resolvePlaceholders();
                text = application.convertHtml ? Html.fromHtml(titleInfo.displayTitle) : titleInfo.displayTitle;
            } else {
                text = titleInfo.rawTitle;
            }

            titleView.setText(text);
        }
    }

    /**
     * Ignored while paused. Uses a non-forced STOPPED, so only a running timer is stopped.
     */
    public final void stopTimer() {
        if (paused) {
            return;
        }

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "TimerWidget:stopTimer() - " + getTitlePrefixForLogging());
        }

        setState(TimerState.STOPPED, false);
    }

    /**
     * Returns the alarm length in milliseconds. The stored setting is whole seconds as text, so
     * "30" gives 30,000. Without a setting, the host default is used, or the stored app preference
     * read as seconds ("10" when absent). Every result is capped at 356,400,000 ms, which is 99
     * hours.
     */
    public final long computeAlarmLength(boolean resolveSoundLength) {
        String alarmLength = params.alarmLength;
        int lengthMillis;

        // A stored value that is not a number throws NumberFormatException from parseInt; nothing
        // here catches it.
        if (alarmLength == null) {
            if (multiTimer != null) {
                lengthMillis = multiTimer.defaultAlarmLength;
            } else {
                Context context = getContext();
                int seconds = Integer.parseInt(context.getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE)
                        .getString("alarm_length", "10"));
                lengthMillis = seconds * 1000;
            }
        } else {
            lengthMillis = Integer.parseInt(alarmLength) * 1000;
        }

        long length = lengthMillis;

        // -4000 means "as long as the sound itself".
        if (resolveSoundLength && length == -4000L) {
            Context context = getContext();
            Uri uri = params.alarmUri;

            if (uri == null) {
                length = 0L;
            } else {
                // The metadata duration is tried first. If it is missing or fails, a MediaPlayer
                // is prepared to read the duration. If that also gives nothing, 5 seconds are
                // used.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    if (duration != null) {
                        length = Long.parseLong(duration);
                    } else {
                        length = 0L;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TimerWidget:getUriDuration()"));
                    length = 0L;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (length == 0L) {
                    MediaPlayer mp = new MediaPlayer();

                    try {
                        mp.setDataSource(context, uri);
                        mp.prepare();
                        length = mp.getDuration();
                    } catch (Exception e) {
                        e.printStackTrace();
                        android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TimerWidget:getUriDuration()"));
                        length = 0L;
                    }

                    mp.release();
                }
            }

            if (length <= 0L) {
                length = 5000L;
            }

            // Only the "as long as the sound" setting returns here. With resolveSoundLength false,
            // that setting falls through and -4000 is returned unchanged.
            return length <= 356400000L ? length : 356400000L;
        }

        // -1000 means "until stopped", capped at the maximum length.
        if (length == -1000L) {
            length = 356400000L;
        }

        return length <= 356400000L ? length : 356400000L;
    }

    /**
     * Writes the settings only when they are flagged as changed or saveAll is set. Optional values
     * at their default are removed rather than stored, so recoverData reads the default back.
     * writeTimerState then always runs for the runtime values.
     */
    public final void saveData(SharedPreferences.Editor editor, boolean saveAll, boolean isSuspending) {
        synchronized (this) {
            if (editor != null && (stateChanged || saveAll)) {
                getTitlePrefixForLogging();

                // A normal save lets the next resume run again. A save while suspending keeps the
                // flags, so the state stays marked for a later full save.
                if (!isSuspending) {
                    resumeDone = false;
                }

                if (group != null) {
                    editor.putString(PrefKeys.buildKey(GROUP_PREFIX, timerId), group);
                }

                editor.putString(PrefKeys.buildKey(TITLE_PREFIX, timerId), timerTitleInfo.rawTitle);

                if (getAlarmUri() != null) {
                    editor.putString(PrefKeys.buildKey(ALARM_URI_PREFIX, timerId), getAlarmUri().toString());
                } else {
                    editor.remove(PrefKeys.buildKey(ALARM_URI_PREFIX, timerId));
                }

                if (alarmTitle != null) {
                    editor.putString(PrefKeys.buildKey(ALARM_TITLE_PREFIX, timerId), alarmTitle);
                } else {
                    editor.remove(PrefKeys.buildKey(ALARM_TITLE_PREFIX, timerId));
                }

                // Stored as FIRSTUNIT:value:SECONDUNIT:value, the four-field form that
                // TimeSpan.parse reads.
                editor.putString(PrefKeys.buildKey(EXT_TIME_PREFIX, timerId), params.extTime.serialize());

                if (params.alarmLength == null) {
                    editor.remove(PrefKeys.buildKey(ALARM_LENGTH_PREFIX, timerId));
                } else {
                    editor.putString(PrefKeys.buildKey(ALARM_LENGTH_PREFIX, timerId), params.alarmLength);
                }

                // 0 means "use the default", so the key is removed rather than storing 0.
                if (params.vibeMode == 0) {
                    editor.remove(PrefKeys.buildKey(VIBE_MODE_PREFIX, timerId));
                } else {
                    editor.putInt(PrefKeys.buildKey(VIBE_MODE_PREFIX, timerId), androidx.recyclerview.widget.EnumHelpers.ordinal(params.vibeMode));
                }

                if (params.alarmAnimation == 0) {
                    editor.remove(PrefKeys.buildKey(ALARM_ANIMATION_PREFIX, timerId));
                } else {
                    editor.putInt(PrefKeys.buildKey(ALARM_ANIMATION_PREFIX, timerId), androidx.recyclerview.widget.EnumHelpers.ordinal(params.alarmAnimation));
                }

                if (params.linkMode == null) {
                    editor.remove(PrefKeys.buildKey(LINK_MODE_PREFIX, timerId));
                } else {
                    // Enum ordinals are stored, so TimerNavigation, AlertType and TimerState must
                    // keep their order once data exists.
                    editor.putInt(PrefKeys.buildKey(LINK_MODE_PREFIX, timerId), params.linkMode.ordinal());
                }

                if (params.linkTiming == 0) {
                    editor.remove(PrefKeys.buildKey(LINK_TIMING_PREFIX, timerId));
                } else {
                    editor.putInt(PrefKeys.buildKey(LINK_TIMING_PREFIX, timerId), androidx.recyclerview.widget.EnumHelpers.ordinal(params.linkTiming));
                }

                if (params.linkedTimerId == null) {
                    editor.remove(PrefKeys.buildKey(LINKED_TIMER_ID_PREFIX, timerId));
                } else {
                    editor.putString(PrefKeys.buildKey(LINKED_TIMER_ID_PREFIX, timerId), params.linkedTimerId);
                }

                editor.putBoolean(PrefKeys.buildKey(DAY_MODE_PREFIX, timerId), params.dayMode);
                editor.putInt(PrefKeys.buildKey(REPEAT_COUNT_PREFIX, timerId), params.repeatCount);

                if (params.backColor == 0) {
                    editor.remove(PrefKeys.buildKey(BACK_COLOR_PREFIX, timerId));
                } else {
                    editor.putInt(PrefKeys.buildKey(BACK_COLOR_PREFIX, timerId), params.backColor);
                }

                if (params.note == null) {
                    editor.remove(PrefKeys.buildKey(NOTE_PREFIX, timerId));
                } else {
                    editor.putString(PrefKeys.buildKey(NOTE_PREFIX, timerId), params.note);
                }

                // A missing alert type is normalized to a sound alarm before writing, so the
                // stored ordinal is always valid.
                if (params.alarmType == null) {
                    params.alarmType = MultiTimerBase.AlertType.ALARM_SOUND;
                }

                editor.putInt(PrefKeys.buildKey(ALARM_TYPE_PREFIX, timerId), params.alarmType.ordinal());

                if (params.speech == null) {
                    editor.remove(PrefKeys.buildKey(TTS_TEXT_PREFIX, timerId));
                } else {
                    editor.putString(PrefKeys.buildKey(TTS_TEXT_PREFIX, timerId), params.speech.text);
                }

                editor.putBoolean(PrefKeys.buildKey(ENABLED_PREFIX, timerId), this.enabled);
                editor.putInt(PrefKeys.buildKey(LINK_TRIGGER_LIMIT_PREFIX, timerId), params.linkTriggerLimit);

                // Cleared only on a normal save, so settings flagged during suspension are written
                // again later.
                if (!isSuspending) {
                    stateChanged = false;
                }
            }
        }

        writeTimerState(editor, saveAll, isSuspending);
    }

    /**
     * With estimated set and more than one run left, the remaining full runs are added. For
     * example, a 10-minute timer with target 10:10, repeatCount 3 and currentCount 0 gives 10:10
     * plus 2 × 10 minutes, which is 10:30.
     */
    public final long computeEndTime(boolean estimated) {
        long t = targetTime;

        return estimated && params.repeatCount - currentCount > 1
                ? t + getTime() * 1000L * (params.repeatCount - currentCount - 1) : t;
    }

    /**
     * Opens an editor, writes settings and runtime values, and commits them through the host's
     * helper. Null prefs do nothing.
     */
    public final synchronized void saveDataToPrefs(SharedPreferences prefs, boolean saveAll, boolean isSuspending) {
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        saveData(editor, saveAll, isSuspending);
        MultiTimerBase.commitEditor(editor);
    }

    /**
     * On the first focus after init, an alarm animation that is already running is restarted so
     * its frames show.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && windowFocusPending) {
            if (alarmAnimation != null && alarmAnimation.isRunning()) {
                restartAlarmAnimation();
            }

            windowFocusPending = false;
        }
    }

    /**
     * A timer that is not running reports the clock total. A running one reports targetTime minus
     * now, never below 0.
     */
    public final synchronized long computeRemainingTime(boolean estimated) {
        long millisUntil;

        if (state != TimerState.STARTED) {
            millisUntil = clock.getTotalMillis();
        } else {
            // A positive actualStopTime replaces now, so the remaining time is frozen at the
            // chosen stop instant.
            long currentTime = actualStopTime;

            if (currentTime <= 0L) {
                currentTime = System.currentTimeMillis();
            }

            long previousTargetTime = targetTime;
            long currentTimerStartTime = timerStartTime;

            // The start-time terms cancel out, so this equals targetTime - currentTime.
            millisUntil = previousTargetTime - currentTimerStartTime - (currentTime - currentTimerStartTime);

            if (millisUntil < 0L) {
                millisUntil = 0L;
            }
        }

        // The estimate adds full runs for the repeats still to come, as in computeEndTime.
        if (estimated && params.repeatCount - currentCount > 1) {
            return millisUntil + getTime() * 1000L * (params.repeatCount - currentCount - 1);
        } else {
            return millisUntil;
        }
    }

    /**
     * Writes the runtime values: clock, state, target, counters and times. Nothing is written when
     * nothing changed and the timer is not running. A running timer is always written.
     */
    public final synchronized void writeTimerState(SharedPreferences.Editor editor, boolean saveAll, boolean suspending) {
        if (editor == null) {
            return;
        }

        // Skipped only when neither a full save nor a change is pending, the timer is not running,
        // and the state, remaining time and target equal the last written values.
        if (!saveAll && !dataChanged) {
            if (state != TimerState.STARTED && state == lastSavedState
                    && savedLastTimerTime == lastTimerTime && targetTime == savedTargetTime) {
                return;
            }
        }

        // A suspend-time save doesn't update the snapshot of saved values, so the next normal save
        // compares against the older values and writes again.
        if (!suspending) {
            resumeDone = false;
            savedLastTimerTime = lastTimerTime;
            savedTargetTime = targetTime;
            lastSavedState = state;
        }

        getTitlePrefixForLogging();
        Objects.toString(state);

        TimerState currentState = state;

        // Written as day:hour:minute:second, the four-token form that recoverData parses.
        editor.putString(PrefKeys.buildKey(TIMER_TIME_PREF_PREFIX, timerId), String.format("%s:%s:%s:%s",
                Integer.valueOf(getDay()),
                Integer.valueOf(getHour()),
                Integer.valueOf(getMinute()),
                Integer.valueOf(getSecond())));
        editor.putInt(PrefKeys.buildKey(STATE_PREF_PREFIX, timerId), currentState.ordinal());
        editor.putLong(PrefKeys.buildKey(TARGET_TIME_PREF_PREFIX, timerId), targetTime);
        editor.putLong(PrefKeys.buildKey(TIMER_LAST_TIME_PREF_PREFIX, timerId), lastTimerTime);
        editor.putLong(PrefKeys.buildKey(ELAPSED_TIME_PREF_PREFIX, timerId), elapsedTime);
        editor.putInt(PrefKeys.buildKey(CURRENT_REPEAT_COUNT_PREFIX, timerId), currentCount);
        editor.putLong(PrefKeys.buildKey(ENDING_REPEAT_COUNT_PREFIX, timerId), endCount);
        editor.putInt(PrefKeys.buildKey(LINK_TRIGGERED_COUNT_PREFIX, timerId), linkTriggerCount);
        editor.putLong(PrefKeys.buildKey(LAST_DISPLAY_SECONDS_PREFIX, timerId), lastDisplaySeconds);
        editor.putLong(PrefKeys.buildKey(LAST_END_TIME_PREFIX, timerId), lastEndTime);
        editor.putLong(PrefKeys.buildKey(LAST_START_TIME_PREFIX, timerId), lastStartTime);
        editor.putLong(PrefKeys.buildKey(REPEAT_ELAPSED_TIME_PREFIX, timerId), repeatElapsedTime);
        editor.putLong(PrefKeys.buildKey(LAST_REPEAT_ELAPSED_TIME_PREFIX, timerId), lastRepeatElapsedTime);

        // Cleared only on a normal save, matching the snapshot update above.
        if (!suspending) {
            dataChanged = false;
        }
    }

    /**
     * Rounds up by 999 ms, so any part of a second counts: 61,001 ms gives 62 seconds and
     * "00:01:02".
     */
    public final String formatRemainingTime(Context context, boolean showSeconds, boolean estimated) {
        long totalSeconds = (computeRemainingTime(estimated) + 999L) / 1000L;
        long days = totalSeconds / 60L / 60L / 24L;
        long rest = totalSeconds - days * 60L * 60L * 24L;
        long hours = rest / 60L / 60L;
        long rest2 = rest - hours * 60L * 60L;
        long minutes = rest2 / 60L;
        long seconds = rest2 - 60L * minutes;

        // Day mode with at least one day shows days, hours and minutes and drops seconds. The day
        // label is looked up once and cached in MultiTimerBase.dayString.
        if (params.dayMode && days > 0L) {
            if (MultiTimerBase.dayString == null) {
                MultiTimerBase.dayString = context.getString(R.string.day_string);
            }

            return String.format("%02d%s%02d:%02d", days, MultiTimerBase.dayString, hours, minutes);
        }

        if (showSeconds) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * The lighting filter multiplies each icon color by the theme icon color, with nothing added.
     * The copy, delete and complete buttons are tinted only when the edit button exists.
     */
    public final void updateIconColors() {
        if (multiTimer != null && multiTimer.isActivity) {
            LightingColorFilter filter = new LightingColorFilter(multiTimer.theme.colors.iconColor, 0);

            ImageView view = editButton;

            if (view != null) {
                view.setColorFilter(filter);
                copyButton.setColorFilter(filter);
                deleteButton.setColorFilter(filter);
                completeButton.setColorFilter(filter);
            }

            ImageView menuView = menuButton;

            if (menuView != null) {
                menuView.setColorFilter(filter);
            }
        }
    }

    /**
     * A time of 0 gives an empty string, so unset start or end times leave their placeholders
     * blank. The time uses the 24-hour or 12-hour format according to the device setting.
     */
    public final String formatTime(long time, Context context, boolean withDate) {
        if (time == 0L) {
            return "";
        }

        Format format12 = timeFormat12;
        // timeFormat12 uses the lower-case am/pm symbols set in init.
        String timeText = (android.text.format.DateFormat.is24HourFormat(context) ? timeFormat24 : format12).format(Long.valueOf(time));

        if (withDate) {
            String dateText = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_NO_YEAR);

            // Strip a year that may still be part of the date.
            return (dateText.length() > 5
                    ? dateText.replaceFirst("2\\d{3}\\D", "").replaceFirst("\\D2\\d{3}", "")
                    : dateText) + " " + timeText;
        }

        return timeText;
    }

    /**
     * Builds HTML for the counter: "E:" and the finish count, "L:" and count over limit as
     * superscript/subscript while a limited link is active, and the repeat progress with ∞ for
     * endless timers. Parts are separated by two non-breaking spaces. For example, 4 finishes and
     * repeat 1 of 3 give E:4 and 1/3.
     */
    public final void updateCounterText() {
        if (multiTimer == null) {
            return;
        }

        if (!multiTimer.showRepeatCount && !multiTimer.showEndedCount && !multiTimer.showLinkCount) {
            return;
        }

        StringBuffer buffer = new StringBuffer();

        if (multiTimer.showEndedCount) {
            buffer.append("E:");
            buffer.append(endCount);
        }

        if (multiTimer.showLinkCount) {
            TimerParams timerParams = params;

            if (timerParams.linkMode != MultiTimerBase.TimerNavigation.NONE && timerParams.linkTriggerLimit != 0) {
                if (buffer.length() > 0) {
                    buffer.append("&nbsp;&nbsp;");
                }

                buffer.append("L:");
                buffer.append(String.format("<sup>%d</sup>/<sub>%d</sub>", linkTriggerCount, params.linkTriggerLimit));
            }
        }

        if (multiTimer.showRepeatCount) {
            if (buffer.length() > 0) {
                buffer.append("&nbsp;&nbsp;");
            }

            if (params.repeatCount == 0) {
                buffer.append(String.format("<sup>%d</sup>/<sub>&infin;</sub>", currentCount));
            } else {
                buffer.append(String.format("<sup>%d</sup>/<sub>%d</sub>", currentCount, params.repeatCount));
            }
        }

        // Html.fromHtml turns the sup/sub tags and entities into styled text.
        counterView.setText(Html.fromHtml(buffer.toString()));
    }

    /**
     * Returns null without a title. raw gives the stored text; otherwise placeholders are resolved
     * and HTML is converted to plain text.
     */
    public final String getTitleText(boolean raw) {
        TimerTitle titleInfo = timerTitleInfo;

        return titleInfo == null ? null : raw ? titleInfo.rawTitle : titleInfo.getDisplayTitle(true);
    }

    /**
     * Adds seconds to this timer's total and current-repeat elapsed times. A negative amount, as
     * sync can pass when the displayed time rises, lowers only these local totals.
     */
    public final void addElapsedTime(long elapsed) {
        dataChanged = true;

        this.elapsedTime += elapsed;
        this.repeatElapsedTime += elapsed;

        MultiTimerBase timer = multiTimer;

        // Only positive amounts reach the application total (in ms) and the group total. This is
        // done under the host lock, followed by a refresh of end times.
        if (timer != null && elapsed > 0L) {
            synchronized (timer) {
                // elapsed is in seconds; the application's total is kept in ms
                timer.app.addElapsedTime(elapsed * 1000L);

                if (group != null) {
                    TimerGroup timerGroup = timer.registry.getGroup(group);

                    if (timerGroup != null) {
                        timerGroup.addElapsed(elapsed);
                    }
                }

                timer.refreshEndTimes();
            }
        }

        updateElapsedText();
    }

    /**
     * repeatTimer sets this around startTimerWithDelay and then puts back -1, so later starts use
     * the real clock.
     */
    public void setActualStartTime(long actualStartTime) {
        this.actualStartTime = actualStartTime;
    }

    public void setActualStopTime(long actualStopTime) {
        this.actualStopTime = actualStopTime;
    }

    public void setAlarmSound(String uri) {
        if (uri == null) {
            setAlarmSound((Uri) null);
        } else {
            setAlarmSound(Uri.parse(uri));
        }
    }

    public void setAlarmedListener(AlarmedListener listener) {
        alarmedListener = listener;
    }

    /**
     * The checkbox exists only after setFrameVisible inflated it. Before that this does nothing.
     */
    public void setChecked(boolean checked) {
        CompoundButton button = checkBox;

        if (button == null) {
            return;
        }

        button.setChecked(checked);
        checkboxLayout.bringToFront();
        checkboxLayout.invalidate();
    }

    public void setCopyButtonListener(ButtonListener listener) {
        copyButtonListener = listener;
    }

    public void setDeleteButtonListener(ButtonListener listener) {
        deleteButtonListener = listener;
    }

    public void setEditButtonListener(ButtonListener listener) {
        editButtonListener = listener;
    }

    public void setElapsedTimeResetButtonListener(ButtonListener listener) {
        elapsedResetListener = listener;
    }

    /**
     * Disabling hides the timer and stops a running countdown, which also stops its alarm through
     * setState. A stopped timer with a visible alarm has just the alarm silenced. Settings are
     * flagged only when the value actually changes.
     */
    @Override
    public void setEnabled(boolean value) {
        boolean savedValue = this.enabled;
        this.enabled = value;

        if (value) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);

            if (this.state == TimerState.STARTED) {
                stopTimer();
            } else if (isAlarmVisible()) {
                stopAlarm(true);
            }
        }

        if (savedValue != this.enabled) {
            markDataChanged();
        }
    }

    public void setGroup(String group) {
        setGroupAndSave(null, group);
    }

    public void setLinkButtonListener(ButtonListener listener) {
        linkButtonListener = listener;
    }

    /**
     * Only runtime data is flagged here (dataChanged). The counter is redrawn while link counts
     * are shown and a link mode is active.
     */
    public void setLinkTriggerLimitCount(int limit) {
        TimerParams timerParams = params;
        timerParams.linkTriggerLimit = limit;
        dataChanged = true;

        if (multiTimer != null && multiTimer.showLinkCount && timerParams.linkMode != MultiTimerBase.TimerNavigation.NONE) {
            updateCounterText();
        }
    }

    public void setMultiTimer(MultiTimerBase timer) {
        multiTimer = timer;
    }

    /**
     * Copies new settings into the existing params object. The alarm title is reloaded only when
     * the URI changed, and the alarm icons only when a non-zero animation changed. A running timer
     * keeps its countdown and only refreshes its end time. Any other state is reset to the new
     * length.
     */
    public synchronized void setParams(TimerParams newParams) {
        markDataChanged();

        if (!recovering) {
            dataChanged = true;
        }

        TimerParams current = params;
        // Previous values are taken before copyFrom overwrites them, so the changes can be
        // detected afterwards.
        int prevAlarmAnimation = current.alarmAnimation;
        int prevBackColor = current.backColor;
        Uri prevAlarmUri = current.alarmUri;
        MultiTimerBase.TimerNavigation prevLinkMode = current.linkMode;

        current.copyFrom(newParams);

        clock.updateVisibility();
        updateCounterText();

        // Without a URI the title is cleared; with a new URI the title is loaded from the
        // ringtone, so the sound can later be recovered by title.
        Uri alarmUri = params.alarmUri;

        if (alarmUri == null) {
            alarmTitle = null;
        } else if (prevAlarmUri == null || !prevAlarmUri.equals(alarmUri)) {
            alarmTitle = application.loadRingtoneTitle(getAlarmUri());
        }

        if (params.extTime != null) {
            extendButton.setText(params.extTime.format());
        }

        if (params.alarmAnimation != 0 && prevAlarmAnimation != params.alarmAnimation) {
            updateAlarmIcons();
        }

        updateElapsedText();

        if (state == TimerState.STARTED) {
            updateTimeInfo(targetTime);
        }

        if (prevBackColor != params.backColor) {
            updateBackground();
        }

        // A timer that is not running shows the new length at once. Its alarm is stopped and it
        // returns to INITIAL, which also clears the repeat count.
        if (state != TimerState.STARTED) {
            clock.setDays(newParams.day, false);
            clock.setHours(newParams.hour);
            clock.setMinutes(newParams.minute);
            clock.setSeconds(newParams.second);
            stopAlarm(false);
            setState(TimerState.INITIAL, false);
        }

        if (timerTitleInfo != null) {
            updateTitleText();
        }

        // Turning linking off also clears the link trigger count.
        if (prevLinkMode != MultiTimerBase.TimerNavigation.NONE && params.linkMode == MultiTimerBase.TimerNavigation.NONE) {
            resetLinkCount();
        }

        updateClockColors();
    }

    public void setResetButtonListener(ButtonListener listener) {
        resetButtonListener = listener;
    }

    public void setStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    public void setTimerId(String id) {
        timerId = id;
    }

    /**
     * A plain title is shown directly. A title with placeholders is left for updateTitleText,
     * which resolves it.
     */
    public void setTimerTitle(String title) {
        markDataChanged();

        timerTitleInfo = new TimerTitle(title);

        if (!timerTitleInfo.hasPlaceholders) {
            titleView.setText(title);
        }
    }

    /**
     * Highlighting uses a fixed translucent grey. Without highlighting, the title gets the timer
     * color when frames are drawn, and transparent otherwise.
     */
    public final void setHighlighted(boolean highlighted) {
        if (multiTimer != null && multiTimer.isActivity) {
            if (highlighted) {
                titleView.setBackgroundColor(Color.parseColor("#44999999"));
            } else if (multiTimer.showTimerFrame) {
                titleView.setBackgroundColor(params.backColor);
            } else {
                titleView.setBackgroundColor(0);
            }
        }
    }

    public final void updateColors() {
        if (multiTimer != null && multiTimer.isActivity) {
            elapsedTimeView.setTextColor(multiTimer.theme.colors.elapsedTextColor);
            elapsedResetIcon.setColorFilter(multiTimer.theme.colors.elapsedTextColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Builds the widget. It must set application and params before anything else, and look up
     * titleView before setTimerTitle, which writes to it. It then binds every button, creates the
     * clock and sets up shared resources.
     */
    public final void init(Context context, String id, String title, boolean separateHeader) {
        this.windowFocusPending = true;

        application = (MultiTimerApplication) getContext().getApplicationContext();
        timerId = id;

        params = new TimerParams();

        // Computed only while still zero, so the first widget sets these shared paddings for all.
        if (smallPadding == 0) {
            smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
        }

        if (largePadding == 0) {
            largePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
        }

        // A locale change drops the shared adjust popups so they are rebuilt with new strings.
        Locale newLocale = getResources().getConfiguration().locale;

        if (lastLocale == null || !newLocale.equals(lastLocale)) {
            dayAdjustPopup = null;
            hourAdjustPopup = null;
            minuteAdjustPopup = null;
            secondAdjustPopup = null;
            lastLocale = newLocale;
        }

        inflatedLayout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.timer, this);

        // Touch gestures on the extend button: a confirmed single tap adds the first part of the
        // extension, a double tap the second part, and a long press opens the extension editor.
        // onSingleTapConfirmed fires only once a double tap is ruled out, so a double tap never
        // also adds the first part.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                TimeSpan timeSpan = params.extTime;

                if (timeSpan != null) {
                    adjustTime(timeSpan.secondUnit, timeSpan.secondValue);
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                TimerParams timerParams = params;

                if (timerParams.extTime == null) {
                    timerParams.extTime = new TimeSpan(TimeSpan.TimeUnit.SECOND, 0, TimeSpan.TimeUnit.SECOND, 0);
                }

                ExtensionTimeDialog dialog = new ExtensionTimeDialog(multiTimer);
                dialog.setTitle(TimerWidget.this.getContext().getResources().getString(R.string.ext_time_dialog_title));
                dialog.setParamsAndButtons(params.extTime, new ExtensionTimeConfirmListener(TimerWidget.this), new NoOpClickListener());
                dialog.show();
            }

            // The long press gives a missing extension a zero span first, so the dialog always has
            // values to edit.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TimeSpan timeSpan = params.extTime;

                if (timeSpan != null) {
                    adjustTime(timeSpan.firstUnit, timeSpan.firstValue);
                }

                return false;
            }
        });

        titleView = (TextView) findViewById(R.id.timerwidget_title);

        if (title != null) {
            setTimerTitle(title);
        }

        timeInfoView = (TextView) findViewById(R.id.time_info_board);
        counterView = (TextView) findViewById(R.id.counter);

        startButton = (ImageButton) findViewById(R.id.start_button1);
        // mutate gives this button its own drawable, so the color filters set by updateStartIcon
        // do not affect other users of the same resource.
        startIcon = startButton.getDrawable().mutate();
        startButton.setImageDrawable(startIcon);

        resetButton = (ImageButton) findViewById(R.id.reset_button1);
        resetIcon = resetButton.getDrawable();
        pauseIcon = getContext().getResources().getDrawable(R.drawable.timer_pause);

        extendButton = (Button) findViewById(R.id.extend_button1);
        extendButton.setOnTouchListener(new WidgetButtonOnTouchListener());

        stopAlarmButton = (ImageButton) findViewById(R.id.stop_alarm_button1);

        deleteButton = (ImageButton) findViewById(R.id.delete_button1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteButtonListener != null) {
                    deleteButtonListener.onButtonClick(TimerWidget.this, deleteButton);
                }
            }
        });

        completeButton = (ImageButton) findViewById(R.id.complete_button1);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmComplete();
            }
        });

        editButton = (ImageButton) findViewById(R.id.edit_button1);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editButtonListener != null) {
                    editButtonListener.onButtonClick(TimerWidget.this, editButton);
                }
            }
        });

        copyButton = (ImageButton) findViewById(R.id.copy_button1);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copyButtonListener != null) {
                    copyButtonListener.onButtonClick(TimerWidget.this, editButton);
                }
            }
        });

        menuButton = (ImageButton) findViewById(R.id.timer_menu_button1);
        menuButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the menu button opens the editor only while the edit button is
                // hidden, which gives the compact button row a way to edit.
                if (!editButton.isShown()) {
                    if (editButtonListener != null) {
                        editButtonListener.onButtonClick(TimerWidget.this, editButton);
                    }
                }

                return true;
            }
        });

        menuButton.setOnClickListener(new ActionMenuClickListener(this));

        clock = new ClockDisplay(inflatedLayout);

        // The initial clock background uses the plain button shape for the not-selected state;
        // updateButtonBackgrounds later replaces it with the theme drawables.
        buttonShape = (GradientDrawable) getResources().getDrawable(R.drawable.timer_button_shape);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_selected}, buttonShape);
        clock.setBackground(states);

        // Clicks faster than the host's click interval are dropped. The whole decision runs under
        // the widget lock, so the state can't change between the check and the action.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) {
                    return;
                }

                synchronized (TimerWidget.this) {
                    // A running timer stops, except in the compact layout, where the single button
                    // resets instead (through the reset listener when one is set).
                    switch (state) {
                        case STARTED:
                            if (multiTimer.compactLayout) {
                                if (resetButtonListener != null) {
                                    resetButtonListener.onButtonClick(TimerWidget.this, startButton);
                                    return;
                                }

                                resetTimer();
                                return;
                            }

                            stopTimer();

                            if (application.getAlarmController() != null) {
                                application.getAlarmController().logStopped(TimerWidget.this, System.currentTimeMillis());
                            }

                            return;

                        // With restart-at-end, a finished timer resets and starts again, provided
                        // the running limit allows it. Otherwise it behaves as in the running
                        // case.
                        case FINISHED:
                            if (multiTimer.restartAtEndState) {
                                if (!multiTimer.checkMaxRunningLimit(1)) {
                                    resetTimer();
                                    startTimer(false);

                                    if (application.getAlarmController() != null) {
                                        application.getAlarmController().logStarted(TimerWidget.this, lastStartTime);
                                    }
                                }

                                return;
                            }

                            if (multiTimer.compactLayout) {
                                if (resetButtonListener != null) {
                                    resetButtonListener.onButtonClick(TimerWidget.this, startButton);
                                    return;
                                }

                                resetTimer();
                                return;
                            }

                            stopTimer();

                            if (application.getAlarmController() != null) {
                                application.getAlarmController().logStopped(TimerWidget.this, System.currentTimeMillis());
                            }

                            return;

                        // An idle or stopped timer starts, but only when checkMaxRunningLimit(1)
                        // returns false; the start is logged with its recorded start time.
                        case INITIAL:
                        case STOPPED:
                        default:
                            if (!multiTimer.checkMaxRunningLimit(1)) {
                                startTimer(false);

                                if (application.getAlarmController() != null) {
                                    application.getAlarmController().logStarted(TimerWidget.this, lastStartTime);
                                }
                            }

                            return;
                    }
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reset on an already-reset timer only clears the elapsed time and link count,
                // if the host settings ask for it, and changes nothing else.
                if (state == TimerState.INITIAL
                        && clock.days == params.day
                        && clock.hours == params.hour
                        && clock.minutes == params.minute
                        && clock.seconds == params.second) {
                    if (multiTimer != null && multiTimer.resetClearsElapsed) {
                        resetElapsedTime();
                    }

                    if (multiTimer != null && multiTimer.resetClearsLinkCount && params.linkMode != MultiTimerBase.TimerNavigation.NONE) {
                        resetLinkCount();
                    }

                    return;
                }

                if (resetButtonListener != null) {
                    resetButtonListener.onButtonClick(TimerWidget.this, resetButton);
                } else {
                    resetTimer();

                    if (multiTimer != null && multiTimer.resetClearsLinkCount && params.linkMode != MultiTimerBase.TimerNavigation.NONE) {
                        resetLinkCount();
                    }
                }
            }
        });

        stopAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isClickAllowed is called only for its update of lastClickTime, so a stop tap
                // also throttles a following start tap; the alarm stops either way.
                isClickAllowed();
                stopAlarm(true);
            }
        });

        stopAlarmButton.setVisibility(View.GONE);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        Context appContext = getContext();

        // One vibrator manager is shared by all widgets and is created by the first widget with
        // its context.
        if (VibratorManager.instance == null) {
            VibratorManager.instance = new VibratorManager(appContext);
        }

        vibrator = VibratorManager.instance;

        bottomSpace = findViewById(R.id.bottomSpace);
        spaceAfterClock = findViewById(R.id.space2);
        elapsedTimeView = (TextView) findViewById(R.id.elapsed_time_text);
        elapsedResetButton = (ImageButton) findViewById(R.id.elapsed_time_reset_button);

        // The shared reset icon is tinted and made semi-transparent (alpha 150 of 255) once;
        // updateColors tints it again for the theme.
        if (elapsedResetIcon == null) {
            elapsedResetIcon = elapsedResetButton.getDrawable().mutate();
            elapsedResetIcon.setColorFilter(getResources().getColor(R.color.default_text_color), PorterDuff.Mode.SRC_IN);
            elapsedResetIcon.setAlpha(150);
        }

        elapsedResetButton.setImageDrawable(elapsedResetIcon);

        elapsedResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (elapsedResetListener != null) {
                    elapsedResetListener.onButtonClick(TimerWidget.this, startButton);
                } else {
                    resetElapsedTime();
                }
            }
        });

        getContext().getString(R.string.elapsed_time);

        // separateHeader decides whether the elapsed-time row starts visible.
        if (!separateHeader) {
            setElapsedTimeVisible(false);
        } else {
            setElapsedTimeVisible(true);
        }

        // 12-hour times use US patterns with the lower-case am/pm symbols; 24-hour times use the
        // default locale.
        timeFormat12 = new SimpleDateFormat("hh:mmaa", Locale.US);
        timeFormat12.setDateFormatSymbols(amPmSymbols);

        timeFormat24 = new SimpleDateFormat("HH:mm");
    }

    /**
     * With frames drawn, the timer color fills the title, info and counter views and the widget
     * itself stays clear. Without frames, the whole widget takes the color.
     */
    public final void updateBackground() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        if (multiTimer.showTimerFrame) {
            titleView.setBackgroundColor(params.backColor);
            timeInfoView.setBackgroundColor(params.backColor);
            counterView.setBackgroundColor(params.backColor);
            this.setBackgroundColor(0);
        } else {
            this.setBackgroundColor(params.backColor);
            titleView.setBackgroundColor(0);
            timeInfoView.setBackgroundColor(0);
            counterView.setBackgroundColor(0);
        }
    }

    public final boolean isAlarmVisible() {
        return stopAlarmButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Picks the start button icon and tint for the state: start or pause icon with the theme
     * color. In the activity it re-enables the button only when controls are not disabled.
     */
    public final void updateStartIcon() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        Drawable icon = startIcon;

        switch (state) {
            case INITIAL:
                icon = startIcon;
                icon.setColorFilter(multiTimer.theme.colors.initialStartIconColor, PorterDuff.Mode.SRC_IN);

                if (!disableControls) {
                    startButton.setEnabled(true);
                }
                break;

            case STARTED:
                icon = pauseIcon;
                icon.setColorFilter(multiTimer.theme.colors.pauseIconColor, PorterDuff.Mode.SRC_IN);

                if (!disableControls) {
                    startButton.setEnabled(true);
                }
                break;

            case STOPPED:
                icon = startIcon;
                icon.setColorFilter(multiTimer.theme.colors.stoppedStartIconColor, PorterDuff.Mode.SRC_IN);

                if (!disableControls) {
                    startButton.setEnabled(true);
                }
                break;

            // A finished timer that can't be restarted from this button shows the start icon in a
            // dimmed color and is disabled. That color is two thirds start color and one third
            // background, so a red channel of 255 over 0 gives 170.
            case FINISHED:
                icon = startIcon;
                MultiTimerBase timer = multiTimer;

                if (timer.restartAtEndState) {
                    icon.setColorFilter(timer.theme.colors.stoppedStartIconColor, PorterDuff.Mode.SRC_IN);

                    if (!disableControls) {
                        startButton.setEnabled(true);
                    }
                } else if (timer.compactLayout) {
                    icon = pauseIcon;
                    icon.setColorFilter(timer.theme.colors.pauseIconColor, PorterDuff.Mode.SRC_IN);

                    if (!disableControls) {
                        startButton.setEnabled(true);
                    }
                } else {
                    // Disabled look: the start color blended toward the background.
                    MultiTimerBase.ColorScheme colors = timer.theme.colors;
                    int startColor = colors.initialStartIconColor;
                    int backColor = colors.backgroundColor;
                    int red = (Color.red(backColor) + Color.red(startColor) * 2) / 3;
                    int green = (Color.green(backColor) + Color.green(startColor) * 2) / 3;
                    int blue = (Color.blue(backColor) + Color.blue(startColor) * 2) / 3;

                    icon.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_IN);
                    startButton.setEnabled(false);
                }
                break;
        }

        startButton.setImageDrawable(icon);
    }

    /**
     * An interval of 0 disables throttling. With 500 ms, clicks at 1,000 and 1,500 pass while one
     * at 1,300 is refused; refused clicks don't move lastClickTime.
     */
    public final boolean isClickAllowed() {
        if (multiTimer == null || multiTimer.clickInterval == 0) {
            return true;
        }

        long currentTime = System.currentTimeMillis();

        if (currentTime - lastClickTime >= multiTimer.clickInterval) {
            lastClickTime = currentTime;
            return true;
        }

        return false;
    }

    public final void updateTextColors() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        titleView.setTextColor(multiTimer.theme.colors.textColor);
        timeInfoView.setTextColor(multiTimer.theme.colors.textColor);
        counterView.setTextColor(multiTimer.theme.colors.textColor);
        extendButton.setTextColor(multiTimer.theme.colors.textColor);
    }

    /**
     * A limit of 0 means unlimited and is never reached. With a limit of 3, the third trigger
     * reaches it.
     */
    public final boolean isLinkLimitReached() {
        if (params.linkTriggerLimit == 0) {
            return false;
        }

        return params.linkTriggerLimit <= linkTriggerCount;
    }

    /**
     * Clock colors follow the state: idle and stopped share one theme color, and running and
     * finished each have their own.
     */
    public final void updateClockColors() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        int clockTextColor;

        switch (state) {
            case INITIAL:
                clockTextColor = multiTimer.theme.colors.nonRunningTimeColor;
                break;

            case STARTED:
                clockTextColor = multiTimer.theme.colors.runningTimeColor;
                break;

            case STOPPED:
                clockTextColor = multiTimer.theme.colors.nonRunningTimeColor;
                break;

            case FINISHED:
                clockTextColor = multiTimer.theme.colors.endedTimeColor;
                break;

            // -1 is the color int for opaque white.
            default:
                clockTextColor = -1;
                break;
        }

        clock.dayBox.setTextColor(clockTextColor);
        clock.hourBox.setTextColor(clockTextColor);
        clock.minuteBox.setTextColor(clockTextColor);
        clock.secondBox.setTextColor(clockTextColor);
        clock.separator0.setTextColor(clockTextColor);
        clock.separator1.setTextColor(clockTextColor);
        clock.separator2.setTextColor(clockTextColor);
    }

    /**
     * True only while this timer has a player whose MediaPlayer is still held and whose stop has
     * not run.
     */
    public boolean isAlarmPlaying() {
        synchronized (playersByWidget) {
            AlarmPlayer player = playersByWidget.get(this);
            boolean playing = false;

            if (player != null) {
                if (player.player != null && !player.stopped) {
                    playing = true;
                }

                return playing;
            }

            return false;
        }
    }

    /**
     * Theme drawables for normal and pressed states. Each view gets its own copy through
     * newDrawable, so pressing one button doesn't change the look of another.
     */
    public final void updateButtonBackgrounds() {
        if (multiTimer == null || !multiTimer.isActivity) {
            return;
        }

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_pressed}, multiTimer.theme.buttonNormal);
        states.addState(new int[]{android.R.attr.state_pressed}, multiTimer.theme.buttonPressed);
        clock.setBackground(states);

        startButton.setBackgroundDrawable(states.getConstantState().newDrawable());
        resetButton.setBackgroundDrawable(states.getConstantState().newDrawable());
        extendButton.setBackgroundDrawable(states.getConstantState().newDrawable());

        if (multiTimer.theme.colors.drawTimerFrame) {
            bottomSpace.setBackgroundResource(R.color.transparent);
        } else {
            bottomSpace.setBackgroundResource(R.color.timer_bottom_space_color);
        }
    }

    public final boolean isCountdownRunning() {
        return countDownTimer != null && countDownTimer.running;
    }

    /**
     * Writes the end time and, optionally, the configured length into the info view. A time of 0
     * clears the text; otherwise the shown end time comes from targetTime. Mode 3 without the
     * elapsed display leaves the view untouched.
     */
    public final void updateTimeInfo(long time) {
        if (multiTimer == null || !multiTimer.isActivity || (multiTimer.endTimeMode == 3 && !multiTimer.showElapsed)) {
            return;
        }

        if (time == 0L) {
            timeInfoView.setText("");
            return;
        }

        StringBuffer buffer = new StringBuffer();

        // Mode 3 hides the end time. Mode 2 includes the date. With the estimate option, the
        // remaining full repeats are added to the end time.
        if (multiTimer.endTimeMode != 3) {
            Context context = getContext();
            boolean withDate = multiTimer.endTimeMode == 2;
            boolean estimate = multiTimer.estimateWithRepeats;
            long endTime = targetTime;

            buffer.append(formatTime(estimate && params.repeatCount - currentCount > 1
                    ? endTime + getTime() * 1000L * (params.repeatCount - currentCount - 1) : endTime, context, withDate));
        }

        // With one timer per row the configured length follows on the same line; with more per row
        // it moves to a new line.
        if (multiTimer.showElapsed) {
            if (buffer.length() > 0) {
                if (multiTimer.timersPerRow == 1) {
                    buffer.append(" ");
                } else {
                    buffer.append(System.getProperty("line.separator"));
                }
            }

            buffer.append(getOriginalTimeString());
        }

        timeInfoView.setText(buffer);
    }

    /**
     * Replacing the URI reloads its title from the ringtone, so the sound can later be recovered
     * by title. A null URI clears the title. Either way the settings are flagged.
     */
    public void setAlarmSound(Uri uri) {
        TimerParams timerParams = params;
        Uri prevUri = timerParams.alarmUri;
        timerParams.alarmUri = uri;

        if (uri == null) {
            alarmTitle = null;
        } else if (prevUri == null || !prevUri.equals(uri)) {
            alarmTitle = application.loadRingtoneTitle(getAlarmUri());
        }

        markDataChanged();
    }

    /**
     * Passes the extend button's touches to the gesture detector, which turns taps and long
     * presses into extension actions.
     */
    private class WidgetButtonOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Holds the displayed clock values apart from params and writes them into the digit views.
     * Each setter ignores out-of-range values and skips unchanged ones, so no needless text
     * updates happen.
     */
    public final class ClockDisplay {
        public int digitWidth;
        public int days = 0;
        public int hours = 0;
        public int minutes = 0;
        public int seconds = 0;
        public int digitTextSize = 0;
        public final TextView dayBox;
        public final TextView hourBox;
        public final TextView minuteBox;
        public final TextView secondBox;
        public final TextView separator0;
        public final TextView separator1;
        public final TextView separator2;
        public final Animation blinkAnimation;

        public ClockDisplay(RelativeLayout layout) {
            dayBox = (TextView) layout.findViewById(R.id.dayBox);
            hourBox = (TextView) layout.findViewById(R.id.hourBox);
            minuteBox = (TextView) layout.findViewById(R.id.minBox);
            secondBox = (TextView) layout.findViewById(R.id.secBox);
            separator0 = (TextView) layout.findViewById(R.id.sep0);
            separator1 = (TextView) layout.findViewById(R.id.sep1);
            separator2 = (TextView) layout.findViewById(R.id.sep2);
            blinkAnimation = AnimationUtils.loadAnimation(TimerWidget.this.getContext(), R.anim.text_blink_animation);

            if (defaultLeftMargin == 0) {
                defaultLeftMargin = ((RelativeLayout.LayoutParams) dayBox.getLayoutParams()).leftMargin;
            }
        }

        /**
         * Uses long math: 1 day 0:00:30 gives 86,430,000 ms.
         */
        public final long getTotalMillis() {
            return (((days * 24L + hours) * 60L + minutes) * 60L + seconds) * 1000L;
        }

        public final void setBackground(StateListDrawable states) {
            dayBox.setBackgroundDrawable(states.getConstantState().newDrawable());
            hourBox.setBackgroundDrawable(states.getConstantState().newDrawable());
            minuteBox.setBackgroundDrawable(states.getConstantState().newDrawable());
            secondBox.setBackgroundDrawable(states.getConstantState().newDrawable());
        }

        /**
         * Days are limited to 0–99. keepLayout asks the setter to leave the field layout unchanged
         * as the day count rises above zero.
         */
        public final void setDays(int value, boolean keepLayout) {
            if (value >= 0 && value <= 99) {
                int prevDays = days;

                if (value == prevDays) {
                    return;
                }

                days = value;
                dayBox.setText(String.format("%02d", value));

                // The day box appears or disappears when the day count crosses zero.
                if (!keepLayout && value > 0 && prevDays == 0 || value == 0 && prevDays > 0) {
                    updateVisibility();
                    updateBlinkAnimation();
                }
            }
        }

        /**
         * In day mode hours must stay below 24; otherwise up to 99 are allowed. Out-of-range
         * values are ignored, not clamped.
         */
        public final void setHours(int value) {
            if (value >= 0) {
                boolean dayMode = params.dayMode;

                if ((dayMode || value <= 99) && (!dayMode || value <= 23)) {
                    if (value == hours) {
                        return;
                    }

                    hours = value;
                    hourBox.setText(String.format("%02d", value));
                }
            }
        }

        public final void setMinutes(int value) {
            if (value >= 0 && value <= 59) {
                if (value == minutes) {
                    return;
                }

                minutes = value;
                minuteBox.setText(String.format("%02d", value));
            }
        }

        public final void setSeconds(int value) {
            if (value >= 0 && value <= 59) {
                if (value == seconds) {
                    return;
                }

                seconds = value;
                secondBox.setText(String.format("%02d", value));
            }
        }

        /**
         * Blinks whichever outer separator is visible, plus the middle one. Unless only separators
         * blink, the hour and minute boxes also blink, with the day box or the second box,
         * whichever is shown.
         */
        public final void startBlink(boolean separatorsOnly) {
            if (separator0.getVisibility() == View.VISIBLE) {
                separator0.startAnimation(blinkAnimation);
            } else {
                separator2.startAnimation(blinkAnimation);
            }

            separator1.startAnimation(blinkAnimation);

            if (!separatorsOnly) {
                hourBox.startAnimation(blinkAnimation);
                minuteBox.startAnimation(blinkAnimation);

                if (dayBox.getVisibility() == View.VISIBLE) {
                    dayBox.startAnimation(blinkAnimation);
                } else {
                    secondBox.startAnimation(blinkAnimation);
                }
            }
        }

        public final void stopBlink() {
            separator0.clearAnimation();
            separator1.clearAnimation();
            separator2.clearAnimation();
            dayBox.clearAnimation();
            hourBox.clearAnimation();
            minuteBox.clearAnimation();
            secondBox.clearAnimation();
        }

        /**
         * With days, the layout is days, hours and minutes: the seconds box is hidden, the hour
         * box sits right of the first separator with no margin, and the space follows the minutes.
         * Without days, the hour box moves back to the left edge with the saved margin, seconds
         * show, and the space follows the seconds.
         */
        public final void updateVisibility() {
            TimerWidget widget = TimerWidget.this;

            if (days > 0) {
                dayBox.setVisibility(View.VISIBLE);
                separator0.setVisibility(View.VISIBLE);
                secondBox.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hourBox.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.sep0);
                layoutParams.setMargins(0, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                hourBox.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams spaceParams = (RelativeLayout.LayoutParams) widget.spaceAfterClock.getLayoutParams();
                spaceParams.addRule(RelativeLayout.RIGHT_OF, R.id.minBox);
                widget.spaceAfterClock.setLayoutParams(spaceParams);

                separator1.setText(":");
            } else {
                dayBox.setVisibility(View.GONE);
                separator0.setVisibility(View.GONE);
                secondBox.setVisibility(View.VISIBLE);
                separator2.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hourBox.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                layoutParams.setMargins(defaultLeftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                        layoutParams.bottomMargin);
                hourBox.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams spaceParams = (RelativeLayout.LayoutParams) widget.spaceAfterClock.getLayoutParams();
                spaceParams.addRule(RelativeLayout.RIGHT_OF, R.id.secBox);
                widget.spaceAfterClock.setLayoutParams(spaceParams);

                // In day mode the hour-minute separator shows "H" when no day field is shown;
                // otherwise it is a colon.
                if (widget.params.dayMode) {
                    separator1.setText("H");
                } else {
                    separator1.setText(":");
                }
            }
        }
    }

    public interface AlarmedListener {
    }

    public interface StateChangeListener {
    }

    public interface ButtonListener {
        void onButtonClick(TimerWidget widget, ImageButton button);
    }

    /**
     * Countdown for one run, built on TimerBase. It records start and target times in the widget
     * on start and passes the finish to the UI thread.
     */
    public final class TimerCountDown extends TimerBase {
        public final TimerWidget widget = TimerWidget.this;
        public boolean running = false;
        public long millisInFuture;

        /**
         * Unless starting with a delay or right after recovery, the display value is cleared so
         * start() recomputes it from this run's length.
         */
        public TimerCountDown(long millisInFuture) {
            super(millisInFuture);
            this.millisInFuture = 0L;
            this.millisInFuture = millisInFuture;

            if (!TimerWidget.this.startingWithDelay && !TimerWidget.this.clockInitialized) {
                TimerWidget.this.lastDisplaySeconds = 0L;
            }
        }

        /**
         * Called when the countdown ends. A paused widget ignores it. Without a host the state is
         * set to FINISHED directly, skipping setState; with a host, finishRunnable runs on the UI
         * thread.
         */
        @Override
        public final void onFinish() {
            TimerWidget widget = TimerWidget.this;

            if (widget.paused) {
                return;
            }

            widget.dataChanged = true;

            if (widget.multiTimer == null) {
                widget.state = TimerState.FINISHED;
                return;
            }

            widget.getTitlePrefixForLogging();

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "TimerWidget:onFinish() - " + widget.getTitlePrefixForLogging());
            }

            widget.multiTimer.runOnUiThread(widget.finishRunnable);
        }

        /**
         * Marks runtime data changed and clears running before cancelling, so a later start() can
         * run again.
         */
        public final synchronized void cancel() {
            TimerWidget.this.dataChanged = true;
            running = false;
            cancelTimer();
        }

        /**
         * Runs once per countdown, guarded by running, and never while paused. An existing target
         * is kept so restored and delayed starts count toward it. Only when targetTime is 0 is it
         * set to now plus the run length.
         */
        public final synchronized void start() {
            TimerWidget widget = TimerWidget.this;

            if (widget.paused) {
                return;
            }

            if (running) {
                return;
            }

            widget.dataChanged = true;
            running = true;

            if (widget.targetTime == 0L) {
                widget.targetTime = System.currentTimeMillis() + millisInFuture;
            }

            widget.updateTimeInfo(widget.targetTime);

            // A positive actualStartTime stands in for now, matching the target computed by
            // startTimerWithDelay.
            if (widget.actualStartTime > 0L) {
                widget.timerStartTime = widget.actualStartTime;
            } else {
                widget.timerStartTime = System.currentTimeMillis();
            }

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "TimerWidget:timerStart() - " + widget.getTitlePrefixForLogging()
                        + " startTime=" + TimerLog.formatTime(widget.timerStartTime)
                        + " ,targetTime=" + TimerLog.formatTime(widget.targetTime)
                        + " ,millisInFutre=" + millisInFuture);
            }

            widget.getTitlePrefixForLogging();
            TimerLog.formatTime(widget.timerStartTime);
            TimerLog.formatTime(widget.targetTime);

            // Same round-up as in recoverData when no display seconds were set.
            if (widget.lastDisplaySeconds == 0L) {
                widget.lastDisplaySeconds = (millisInFuture + 990L) / 1000L;
            }

            // With suspendTimer set, only the bookkeeping above is done and the base timer is not
            // started.
            if (!widget.suspendTimer) {
                startTimer();
            }
        }
    }

    /**
     * Plays one timer's alarm: sound, vibration and an automatic end after the alarm length. play,
     * release and stop lock this object, and run waits on it, so stop can wake the waiting thread
     * early.
     */
    public final class AlarmPlayer implements Runnable {
        public boolean stopped = false;
        public boolean silent = false;
        public MediaPlayer player;

        public AlarmPlayer(MediaPlayer player) {
            this.player = player;
        }

        /**
         * A silent player has no sound to restart. Otherwise a player that has already played is
         * prepared again and moved back to the start.
         */
        public final synchronized void play() {
            MediaPlayer mp = player;

            if (mp == null) {
                return;
            }

            if (!silent && mp.getCurrentPosition() != 0) {
                try {
                    player.prepare();
                    player.seekTo(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stopped = false;

            TimerWidget widget = TimerWidget.this;
            int vibeMode = widget.params.vibeMode;
            boolean vibrate;

            // A vibe mode of 0 falls back to the global default.
            if ((vibeMode == 0 || vibeMode != 2) && (vibeMode != 0 || widget.multiTimer.defaultVibeMode != 2)) {
                // Mode 4, set on the timer or taken from the default through 0, vibrates only
                // while the host is in vibration sound mode.
                if (vibeMode != 0 && vibeMode == 4 || vibeMode == 0 && widget.multiTimer.defaultVibeMode == 4) {
                    vibrate = widget.multiTimer.soundMode == MultiTimerBase.SoundMode.VIBRATION;
                } else if (vibeMode != 0 && vibeMode == 1 || vibeMode == 0 && widget.multiTimer.defaultVibeMode == 1) {
                    // Mode 1 vibrates when sound can't be heard: in vibration sound mode, with the
                    // alarm stream at volume 0, or with the ringer set to silent or vibrate.
                    MultiTimerBase timer = widget.multiTimer;

                    vibrate = timer.soundMode == MultiTimerBase.SoundMode.VIBRATION
                            || widget.audioManager.getStreamVolume(timer.alarmStreamType) == 0
                            || widget.audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                            || widget.audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                } else {
                    // Any other mode doesn't vibrate.
                    vibrate = false;
                }
            } else {
                // Mode 2, set on the timer or taken from the default through 0, always vibrates.
                vibrate = true;
            }

            // Sound plays only for a player with a source, and only when the ringer is normal or
            // the host allows sound in silent mode.
            if (!silent && (widget.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                    && widget.audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE
                    || widget.multiTimer.playInSilentMode)) {
                player.start();
            }

            if (vibrate) {
                widget.vibrator.start(widget);
            }

            // A positive alarm length starts a thread running run(), which ends the alarm after
            // that time; zero or negative lengths leave it sounding until stopped.
            if (widget.getAlarmLength() > 0L) {
                new Thread(this).start();
            }

            if (widget.alarmedListener != null) {
                ((MultiTimerBase) widget.alarmedListener).onTimerAlarmed(widget, -1L, false, false);
            }

            MultiTimerBase timer = widget.multiTimer;
            boolean hasMultiTimer = timer != null;
            boolean speak = hasMultiTimer && timer.speakOnAlarm;
        }

        /**
         * A silent player is never reset or released here. player is set to null in both cases, so
         * later play and run calls return at once.
         */
        public final synchronized void release() {
            MediaPlayer mp = player;

            if (mp != null && !silent) {
                mp.reset();
                player.release();
            }

            player = null;
        }

        /**
         * Stopping the sound is done on every call, but the rest runs once. It marks the player
         * stopped, wakes the waiting thread, stops vibration and animation, hides the button and
         * notifies the listener with applyMute.
         */
        public final synchronized void stop(boolean applyMute) {
            MediaPlayer mp = player;

            if (mp != null && mp.isPlaying() && !silent) {
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                }
            }

            if (!stopped) {
                stopped = true;
                notifyAll();

                TimerWidget widget = TimerWidget.this;
                widget.vibrator.stop(widget);
                widget.stopAlarmButton.setVisibility(View.GONE);

                if (widget.alarmAnimation != null) {
                    widget.alarmAnimation.stop();
                }

                if (widget.alarmedListener != null) {
                    ((MultiTimerBase) widget.alarmedListener).onTimerAlarmed(widget, -1L, true, applyMute);
                }

                // A completed timer with auto-reset and nothing left to run goes back to INITIAL
                // once its alarm stops.
                if (widget.completed) {
                    MultiTimerBase timer = widget.multiTimer;

                    if (timer != null && timer.autoReset && widget.getRemainingTime() <= 0L) {
                        widget.resetTimer();
                    }
                }
            }
        }

        /**
         * Runs on its own thread. It waits until the alarm length has passed, then posts
         * alarmRunnable to the UI thread unless stop came first.
         */
        @Override
        public final void run() {
            if (player == null) {
                return;
            }

            // wait releases this object's lock, so stop can enter and call notifyAll to end the
            // wait early. An interrupt only makes the loop check again.
            synchronized (this) {
                long startTime = System.currentTimeMillis();
                long currentTime = System.currentTimeMillis();
                long alarmLength = TimerWidget.this.getAlarmLength();
                boolean isStopped;

                // Waits until the alarm length has passed or the alarm was stopped.
                while (true) {
                    // The length is read again after each wake-up, so a setting changed during the
                    // alarm applies to the remaining wait.
                    long remaining = alarmLength - (currentTime - startTime);
                    isStopped = stopped;

                    if (isStopped || remaining <= 0L) {
                        break;
                    }

                    try {
                        wait(remaining);
                    } catch (InterruptedException e) {
                    }

                    currentTime = System.currentTimeMillis();
                    alarmLength = TimerWidget.this.getAlarmLength();
                }

                // Only an alarm that ran its full length triggers the runnable; a stopped one
                // leaves it alone.
                if (!isStopped) {
                    TimerWidget widget = TimerWidget.this;
                    widget.multiTimer.runOnUiThread(widget.alarmRunnable);
                }
            }
        }
    }

    /**
     * Vibrator shared by all widgets, with a list of the widgets now asking for vibration. The
     * vibrator runs while the list is non-empty, and removing the last widget stops it.
     */
    public static final class VibratorManager {
        public static VibratorManager instance;
        public static final ArrayList<TimerWidget> activeWidgets = new ArrayList<>();
        public Vibrator vibrator = null;

        public VibratorManager(Context context) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        /**
         * Only a registered widget is removed. When the list becomes empty, the vibrator is
         * cancelled and the pulse thread is woken so it exits at once instead of after its wait.
         */
        public final synchronized void stop(TimerWidget widget) {
            ArrayList<TimerWidget> widgets = activeWidgets;

            if (widgets.size() == 0) {
                return;
            }

            if (!widgets.contains(widget)) {
                return;
            }

            widgets.remove(widget);

            if (widgets.size() == 0) {
                vibrator.cancel();
                notifyAll();
            }
        }

        /**
         * The first widget cancels any vibration still running and starts the pulse thread; later
         * widgets only join the list, without duplicates.
         */
        public final synchronized void start(TimerWidget widget) {
            ArrayList<TimerWidget> widgets = activeWidgets;

            if (widgets.size() == 0) {
                vibrator.cancel();
                widgets.add(widget);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (VibratorManager.this) {
                                long startTime = System.currentTimeMillis();

                                // Vibrates in pulses while any alarm is active, for at most five minutes.
                                for (long currentTime = System.currentTimeMillis();
                                     activeWidgets.size() > 0 && currentTime - startTime < 300000L;
                                     currentTime = System.currentTimeMillis()) {
                                    // One-second pulses every 1.5 seconds. wait releases the
                                    // manager lock, so start and stop can run between pulses and
                                    // notifyAll can end the wait early.
                                    VibratorManager.this.vibrator.vibrate(1000L);
                                    VibratorManager.this.wait(1500L);
                                }
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }).start();
            } else if (!widgets.contains(widget)) {
                widgets.add(widget);
            }
        }
    }

    /**
     * Configured settings of one timer: length, sound, vibration, animation, linking, repeats,
     * color, alert type, speech, note and extension. The clock and counters are not part of it.
     * Defaults of 0 or null mean "use the host default" or "none".
     */
    public static final class TimerParams implements Serializable {
        public int day = 0;
        public int hour = 0;
        public int minute = 0;
        public int second = 0;
        /**
         * Marked transient, so Java serialization of these params leaves the URI out; saveData
         * stores it separately as a string.
         */
        public transient Uri alarmUri = null;
        public String alarmLength = null;
        public int vibeMode = 0;
        public int alarmAnimation = 0;
        public MultiTimerBase.TimerNavigation linkMode = MultiTimerBase.TimerNavigation.NONE;
        public int linkTiming = 0;
        public String linkedTimerId = null;
        public boolean dayMode = false;
        public int repeatCount = 1;
        public int linkTriggerLimit = 0;
        public int backColor = 0;
        public MultiTimerBase.AlertType alarmType = MultiTimerBase.AlertType.ALARM_SOUND;
        public SpeechParams speech = null;
        public String note = null;
        public TimeSpan extTime = new TimeSpan();

        /**
         * Writes one line per setting for debug output, skipping unset optional ones. The note is
         * written only as its length, never its text.
         */
        public final void writeDebugInfo(ByteArrayOutputStream stream) throws IOException {
            stream.write(("Time=" + day + "D" + hour + ":" + minute + ":" + second + "\n").getBytes());

            if (alarmUri != null) {
                stream.write(("Sound UIR=" + alarmUri.toString() + "\n").getBytes());
            }

            if (alarmLength != null) {
                stream.write(("Alarm Length=" + alarmLength + "\n").getBytes());
            }

            if (vibeMode != 0) {
                stream.write(("Vibe Mode=" + androidx.recyclerview.widget.EnumHelpers.ordinal(vibeMode) + "\n").getBytes());
            }

            if (alarmAnimation != 0) {
                stream.write(("Alarm Animation=" + android.support.v4.media.StringHelpers.animationName(alarmAnimation) + "\n").getBytes());
            }

            if (linkMode != null) {
                stream.write(("Link Mode=" + linkMode.ordinal() + "\n").getBytes());
            }

            if (linkTiming != 0) {
                stream.write(("Link Timing=" + androidx.recyclerview.widget.EnumHelpers.ordinal(linkTiming) + "\n").getBytes());
            }

            if (linkedTimerId != null) {
                stream.write(("Linked Timer ID=" + linkedTimerId + "\n").getBytes());
            }

            stream.write(("Day Mode=" + dayMode + "\n").getBytes());
            stream.write(("Repeat Count=" + repeatCount + "\n").getBytes());
            stream.write(("Back Color=" + backColor + "\n").getBytes());

            if (note != null) {
                stream.write(("Note=" + note.length() + " characters\n").getBytes());
            }

            if (alarmType != null) {
                stream.write(("Alarm Type=" + alarmType + "\n").getBytes());
            }

            SpeechParams speechParams = speech;

            if (speechParams != null && speechParams.text != null) {
                stream.write(("Speech Text=" + speech.text + "\n").getBytes());
            }
        }

        /**
         * Copies every setting from source. The extension is merged into this object's existing
         * TimeSpan, whose units are kept where the source's are null. Speech is copied into a new
         * object, or its text is updated; a null source speech clears it.
         */
        public final void copyFrom(TimerParams source) {
            dayMode = source.dayMode;
            day = source.day;
            hour = source.hour;
            minute = source.minute;
            second = source.second;
            alarmUri = source.alarmUri;
            vibeMode = source.vibeMode;
            alarmLength = source.alarmLength;
            alarmAnimation = source.alarmAnimation;

            TimeSpan sourceExtTime = source.extTime;

            if (sourceExtTime != null) {
                TimeSpan target = extTime;

                if (sourceExtTime.firstUnit != null) {
                    target.firstUnit = sourceExtTime.firstUnit;
                }

                if (sourceExtTime.secondUnit != null) {
                    target.secondUnit = sourceExtTime.secondUnit;
                }

                target.firstValue = sourceExtTime.firstValue;
                target.secondValue = sourceExtTime.secondValue;
            }

            repeatCount = source.repeatCount;
            linkTriggerLimit = source.linkTriggerLimit;
            linkMode = source.linkMode;
            linkTiming = source.linkTiming;
            linkedTimerId = source.linkedTimerId;
            backColor = source.backColor;
            note = source.note;
            alarmType = source.alarmType;

            SpeechParams sourceSpeech = source.speech;

            if (sourceSpeech != null) {
                if (speech == null) {
                    speech = new SpeechParams(sourceSpeech);
                } else {
                    speech.text = sourceSpeech.text;
                }
            } else {
                speech = null;
            }
        }
    }

    /**
     * Two-part extension amount: the first part is added by a single tap and the second by a
     * double tap on the extend button. Units default to SECOND and values to 0.
     */
    public static final class TimeSpan implements Serializable {
        public static final String[] UNIT_SUFFIXES = {"s", "m", "h"};
        public TimeUnit firstUnit;
        /**
         * Both units start as SECOND, so the constructors can keep that default whenever a null
         * unit is passed.
         */
        public TimeUnit secondUnit = firstUnit = TimeUnit.SECOND;
        public int firstValue = 0;
        public int secondValue = 0;

        public TimeSpan(TimeUnit firstUnit, int firstValue, TimeUnit secondUnit, int secondValue) {
            if (firstUnit != null) {
                this.firstUnit = firstUnit;
            }

            if (secondUnit != null) {
                this.secondUnit = secondUnit;
            }

            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        public TimeSpan(TimeSpan other) {
            if (other != null) {
                if (other.firstUnit != null) {
                    firstUnit = other.firstUnit;
                }

                if (other.secondUnit != null) {
                    secondUnit = other.secondUnit;
                }

                firstValue = other.firstValue;
                secondValue = other.secondValue;
            }
        }

        public TimeSpan() {
            this(TimeUnit.SECOND, 0, TimeUnit.SECOND, 0);
        }

        /**
         * Reads the four-field form written by serialize: "MINUTE:5:SECOND:30" gives +5 minutes
         * first and +30 seconds second. Null text, or fewer than four fields, returns null. An
         * unknown unit name or a non-numeric value throws from valueOf or parseInt.
         */
        public static TimeSpan parse(String text) {
            if (text == null) {
                return null;
            }

            String[] tokens = text.split(":");

            if (tokens.length < 4) {
                return null;
            }

            return new TimeSpan(TimeUnit.valueOf(tokens[0]), Integer.parseInt(tokens[1]),
                    TimeUnit.valueOf(tokens[2]), Integer.parseInt(tokens[3]));
        }

        /**
         * The unit suffix is looked up by the unit's ordinal in UNIT_SUFFIXES, so that array must
         * follow the enum order SECOND, MINUTE, HOUR. The second part is added only when its value
         * is positive.
         */
        public final String format() {
            String value = String.valueOf(firstValue);
            String[] suffixes = UNIT_SUFFIXES;
            String text = "+" + value + suffixes[firstUnit.ordinal()];

            return secondValue > 0
                    ? android.support.v4.media.StringHelpers.appendToString(androidx.recyclerview.widget.EnumHelpers.builder(text, "\n(")
                    .append(String.valueOf(secondValue)), suffixes[secondUnit.ordinal()], ")")
                    : text;
        }

        /**
         * Exact inverse of parse: unit names and values joined by colons.
         */
        public final String serialize() {
            return firstUnit.name() + ":" + firstValue + ":" + secondUnit.name() + ":" + secondValue;
        }

        @Override
        public final Object clone() {
            return new TimeSpan(this);
        }

        public enum TimeUnit {
            SECOND,
            MINUTE,
            HOUR
        }
    }

    /**
     * Text to speak for a TTS alert, plus a map of extra placeholders that getReadOutText fills
     * each time it runs.
     */
    public static final class SpeechParams implements Serializable {
        public String text = null;
        /**
         * Reused across calls: each getReadOutText overwrites the same keys instead of building a
         * new map.
         */
        public final HashMap<String, String> replacements = new HashMap<>(3);

        public SpeechParams(String text) {
            this.text = text;
        }

        public SpeechParams(SpeechParams other) {
            if (other != null) {
                text = other.text;
            }
        }

        /**
         * Turns seconds into words using the plural and singular strings, leaving out zero parts.
         * For example, 3,725 seconds outside day mode gives 1 hour, 2 minutes and 5 seconds. Days
         * appear only in day mode, and 0 gives an empty string.
         */
        public static String formatDuration(long time, Context context, boolean dayMode) {
            int days;
            int hours;
            int mins;
            int secs;

            if (dayMode) {
                days = (int) (time / 60L / 60L / 24L);
                long rest = time - days * 60 * 60 * 24;
                hours = (int) (rest / 60L / 60L);
                long rest2 = rest - hours * 60 * 60;
                mins = (int) (rest2 / 60L);
                secs = (int) (rest2 - mins * 60);
            } else {
                hours = (int) (time / 60L / 60L);
                long rest = time - hours * 60 * 60;
                mins = (int) (rest / 60L);
                secs = (int) (rest - mins * 60);
                days = 0;
            }

            String newText;

            if (days > 1) {
                newText = days + context.getString(R.string.day_plural) + " ";
            } else if (days == 1) {
                newText = days + context.getString(R.string.day_singular) + " ";
            } else {
                newText = "";
            }

            if (hours > 1) {
                newText = newText + hours + context.getString(R.string.hour_plural) + " ";
            } else if (hours == 1) {
                newText = newText + hours + context.getString(R.string.hour_singular) + " ";
            }

            if (mins > 1) {
                newText = newText + mins + context.getString(R.string.min_plural) + " ";
            } else if (mins == 1) {
                newText = newText + mins + context.getString(R.string.min_singular) + " ";
            }

            if (secs > 1) {
                newText = newText + secs + context.getString(R.string.sec_plural);
            } else if (secs == 1) {
                newText = newText + secs + context.getString(R.string.sec_singular);
            }

            return newText;
        }

        /**
         * Expands placeholders in a fixed order. $time and $etime both become the current time,
         * $date the current date, and $ttime, $title, $telaps and $celaps the given strings, or
         * empty when those are null. The custom map is applied last.
         */
        public static String replacePlaceholders(Context context, String format, String titleText, String noteFormat,
                                                 String ttimeString, String telapsString, String celapString,
                                                 HashMap<String, String> replacements, boolean ignoreNote) {
            String newText = format;

            if (format.contains("$time")) {
                newText = format.replace("$time", DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            }

            if (newText.contains("$etime")) {
                newText = newText.replace("$etime", DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            }

            if (newText.contains("$ttime")) {
                if (ttimeString == null) {
                    ttimeString = "";
                }

                newText = newText.replace("$ttime", ttimeString);
            }

            if (newText.contains("$date")) {
                newText = newText.replace("$date", DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE));
            }

            if (newText.contains("$title")) {
                if (titleText == null) {
                    titleText = "";
                }

                newText = newText.replace("$title", titleText);
            }

            if (newText.contains("$telaps")) {
                if (telapsString == null) {
                    telapsString = "";
                }

                newText = newText.replace("$telaps", telapsString);
            }

            if (newText.contains("$celaps")) {
                if (celapString == null) {
                    celapString = "";
                }

                newText = newText.replace("$celaps", celapString);
            }

            // The note is expanded by a recursive call with ignoreNote set, so a $note inside the
            // note is left as text and can't recurse further.
            if (!ignoreNote && newText.contains("$note")) {
                String noteText;

                if (noteFormat != null) {
                    noteText = replacePlaceholders(context, noteFormat, titleText, null,
                            ttimeString, telapsString, celapString, replacements, true);
                } else {
                    noteText = noteFormat;
                }

                newText = newText.replace("$note", noteText != null ? noteText : "");
            }

            // Map keys are replaced in HashMap order, which has no fixed sequence; the keys used
            // here ($rep, $crep, $ecount, $group) don't contain one another.
            if (replacements != null) {
                for (String key : replacements.keySet()) {
                    newText = newText.replace(key, replacements.get(key));
                }
            }

            return newText;
        }

        /**
         * Returns the text unchanged when it is empty or there is no widget. Otherwise it builds
         * the timer-length, total-elapsed and last-repeat-elapsed strings only for placeholders
         * present in the widget's speech text, and adds the repeat and group values to the map.
         */
        public final String getReadOutText(TimerWidget widget) {
            if (text == null || text.length() == 0 || widget == null) {
                return text;
            }

            SpeechParams speech = widget.params.speech;
            String telap = null;
            String ttime;
            String celap;
            String speechText;

            // The widget's own speech text decides which duration strings are built. Without it,
            // all three stay null and their placeholders become empty.
            if (speech != null && (speechText = speech.text) != null) {
                if (speechText.contains("$ttime")) {
                    TimerParams timerParams = widget.params;

                    if (timerParams.dayMode) {
                        if (timerParams.day > 1) {
                            ttime = String.valueOf(widget.params.day)
                                    + widget.getContext().getString(R.string.day_plural) + " ";
                        } else if (timerParams.day == 1) {
                            ttime = String.valueOf(widget.params.day)
                                    + widget.getContext().getString(R.string.day_singular) + " ";
                        } else {
                            ttime = "";
                        }
                    } else {
                        ttime = "";
                    }

                    int hours = widget.params.hour;

                    if (hours > 1) {
                        ttime = androidx.recyclerview.widget.EnumHelpers.builder(ttime).append(String.valueOf(widget.params.hour))
                                .append(widget.getContext().getString(R.string.hour_plural)).append(" ").toString();
                    } else if (hours == 1) {
                        ttime = androidx.recyclerview.widget.EnumHelpers.builder(ttime).append(String.valueOf(widget.params.hour))
                                .append(widget.getContext().getString(R.string.hour_singular)).append(" ").toString();
                    }

                    int minutes = widget.params.minute;

                    if (minutes > 1) {
                        ttime = androidx.recyclerview.widget.EnumHelpers.builder(ttime).append(String.valueOf(widget.params.minute))
                                .append(widget.getContext().getString(R.string.min_plural)).append(" ").toString();
                    } else if (minutes == 1) {
                        ttime = androidx.recyclerview.widget.EnumHelpers.builder(ttime).append(String.valueOf(widget.params.minute))
                                .append(widget.getContext().getString(R.string.min_singular)).append(" ").toString();
                    }

                    int seconds = widget.params.second;

                    if (seconds > 1) {
                        ttime = androidx.recyclerview.widget.EnumHelpers.builder(ttime).append(String.valueOf(widget.params.second))
                                .append(widget.getContext().getString(R.string.sec_plural)).toString();
                    } else if (seconds == 1) {
                        ttime = androidx.recyclerview.widget.EnumHelpers.builder(ttime).append(String.valueOf(widget.params.second))
                                .append(widget.getContext().getString(R.string.sec_singular)).toString();
                    }
                } else {
                    ttime = null;
                }

                // $celaps reports the last finished repeat, saved by setState when the run ended,
                // because the current repeat's time is reset on the next start.
                if (widget.params.speech.text.contains("$celaps")) {
                    Context context = widget.getContext();
                    celap = formatDuration(widget.lastRepeatElapsedTime, context, widget.params.dayMode);
                } else {
                    celap = null;
                }

                if (widget.params.speech.text.contains("$telaps")) {
                    Context context = widget.getContext();
                    telap = formatDuration(widget.elapsedTime, context, widget.params.dayMode);
                }
            } else {
                ttime = null;
                telap = null;
                celap = null;
            }

            // 0 repeats means endless, spoken with the localized infinite string.
            int repeatCount = widget.params.repeatCount;
            HashMap<String, String> map = replacements;

            if (repeatCount == 0) {
                map.put("$rep", widget.getContext().getString(R.string.infinite_string));
            } else {
                map.put("$rep", String.valueOf(repeatCount));
            }

            map.put("$crep", String.valueOf(widget.currentCount));
            map.put("$ecount", String.valueOf(widget.endCount));
            map.put("$group", widget.application.resolveGroupName(String.valueOf(widget.getGroup())));

            String retval = replacePlaceholders(widget.getContext(), text, widget.getTimerTitle(), widget.params.note,
                    ttime, telap, celap, map, false);

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "SpeechParam.getReadOutText() - " + retval);
            }

            return retval;
        }

        @Override
        public final Object clone() {
            return new SpeechParams(this);
        }
    }

    /**
     * Parsed form of a timer title. The constructor finds which placeholders the raw title uses,
     * and resolvePlaceholders rebuilds displayTitle from rawTitle with current widget values. A
     * title with none of them is shown as is.
     */
    public final class TimerTitle {
        public boolean hasTimerTime;
        public boolean hasStartTime1;
        public boolean hasStartTime2;
        public boolean hasEndTime1;
        public boolean hasEndTime2;
        public boolean hasEstTime1;
        public boolean hasEstTime2;
        public boolean hasNote;
        public boolean hasGroup;
        public boolean hasCnote1;
        public boolean hasCnote2;
        public boolean hasEcount;
        public boolean hasPlaceholders;
        public boolean resolved;
        public Pattern cnotePattern1;
        public Pattern cnotePattern2;
        public String rawTitle;
        public String displayTitle;

        /**
         * Each flag is set by a plain substring check on the raw title. The two $cnote forms also
         * compile a pattern that captures the text in parentheses after the tag.
         */
        public TimerTitle(String title) {
            boolean found = false;

            hasTimerTime = false;
            hasStartTime1 = false;
            hasStartTime2 = false;
            hasEndTime1 = false;
            hasEndTime2 = false;
            hasEstTime1 = false;
            hasEstTime2 = false;
            hasNote = false;
            hasGroup = false;
            hasCnote1 = false;
            hasCnote2 = false;
            hasEcount = false;
            hasPlaceholders = false;
            resolved = false;
            cnotePattern1 = null;
            cnotePattern2 = null;

            rawTitle = title;
            displayTitle = title;

            if (title != null && title.length() != 0) {
                hasTimerTime = false;
                hasStartTime1 = false;
                hasStartTime2 = false;
                hasEndTime1 = false;
                hasEndTime2 = false;
                hasEstTime1 = false;
                hasEstTime2 = false;
                hasNote = false;
                hasGroup = false;
                hasCnote1 = false;
                hasCnote2 = false;

                if (rawTitle.contains("$ttime")) {
                    hasTimerTime = true;
                    found = true;
                }

                if (rawTitle.contains("$stime1")) {
                    hasStartTime1 = true;
                    found = true;
                }

                if (rawTitle.contains("$stime2")) {
                    hasStartTime2 = true;
                    found = true;
                }

                if (rawTitle.contains("$etime1")) {
                    hasEndTime1 = true;
                    found = true;
                }

                if (rawTitle.contains("$etime2")) {
                    hasEndTime2 = true;
                    found = true;
                }

                if (rawTitle.contains("$estime1")) {
                    hasEstTime1 = true;
                    found = true;
                }

                if (rawTitle.contains("$estime2")) {
                    hasEstTime2 = true;
                    found = true;
                }

                if (rawTitle.contains("$note")) {
                    hasNote = true;
                    found = true;
                }

                if (rawTitle.contains("$group")) {
                    hasGroup = true;
                    found = true;
                }

                if (rawTitle.contains("$ecount")) {
                    hasEcount = true;
                    found = true;
                }

                if (rawTitle.contains("$cnote1")) {
                    cnotePattern1 = Pattern.compile("\\$cnote1\\s*\\(([^\\)]*)\\)");
                    hasCnote1 = true;
                    found = true;
                }

                if (rawTitle.contains("$cnote2")) {
                    cnotePattern2 = Pattern.compile("\\$cnote2\\s*\\(([^\\)]*)\\)");
                    hasCnote2 = true;
                    found = true;
                }

                System.currentTimeMillis();
            }

            // hasPlaceholders is true only when at least one tag was found; a null or empty title
            // leaves it false.
            hasPlaceholders = found;
        }

        /**
         * Resolving is optional so callers can reuse the last resolved text. With HTML conversion
         * on, the markup is dropped to plain text through Html.fromHtml(...).toString().
         */
        public final String getDisplayTitle(boolean resolve) {
            MultiTimerApplication app = TimerWidget.this.application;

            if (app.convertTimeEnabled && (hasPlaceholders || app.convertHtml)) {
                if (resolve) {
                    resolvePlaceholders();
                }

                if (TimerWidget.this.application.convertHtml) {
                    return Html.fromHtml(displayTitle).toString();
                }

                return displayTitle;
            }

            return rawTitle;
        }

        /**
         * Always starts again from rawTitle, so values from earlier calls never pile up. Each
         * flagged tag is replaced with the widget's current value, and unset times become empty
         * strings.
         */
        public final synchronized void resolvePlaceholders() {
            TimerWidget widget = TimerWidget.this;

            resolved = true;
            displayTitle = rawTitle;

            if (hasTimerTime) {
                displayTitle = displayTitle.replace("$ttime", widget.getTimerTimeString());
            }

            if (hasStartTime1) {
                displayTitle = displayTitle.replace("$stime1", widget.formatTime(widget.lastStartTime, widget.getContext(), false));
            }

            if (hasStartTime2) {
                displayTitle = displayTitle.replace("$stime2", widget.formatTime(widget.lastStartTime, widget.getContext(), true));
            }

            if (hasEndTime1) {
                displayTitle = displayTitle.replace("$etime1", widget.formatTime(widget.lastEndTime, widget.getContext(), false));
            }

            if (hasEndTime2) {
                displayTitle = displayTitle.replace("$etime2", widget.formatTime(widget.lastEndTime, widget.getContext(), true));
            }

            if (hasEstTime1) {
                displayTitle = displayTitle.replace("$estime1", widget.formatTime(widget.targetTime, widget.getContext(), false));
            }

            if (hasEstTime2) {
                displayTitle = displayTitle.replace("$estime2", widget.formatTime(widget.targetTime, widget.getContext(), true));
            }

            if (hasNote) {
                String note = widget.params.note;

                if (note != null) {
                    displayTitle = displayTitle.replace("$note", note);
                } else {
                    displayTitle = displayTitle.replace("$note", "");
                }
            }

            if (hasGroup) {
                displayTitle = displayTitle.replace("$group", widget.application.resolveGroupName(widget.group));
            }

            if (hasEcount) {
                displayTitle = displayTitle.replace("$ecount", String.valueOf(widget.endCount));
            }

            // "$cnote1(text)" becomes the note when one is set, else the text in the parentheses.
            // quoteReplacement keeps $ and backslash in that text literal.
            if (hasCnote1) {
                Matcher m = cnotePattern1.matcher(displayTitle);
                StringBuffer sb = new StringBuffer();

                while (m.find()) {
                    if (m.groupCount() > 0) {
                        String note = widget.params.note;

                        if (note != null) {
                            m.appendReplacement(sb, Matcher.quoteReplacement(note));
                            continue;
                        }

                        m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)));
                    }
                }

                m.appendTail(sb);
                displayTitle = sb.toString();
            }

            // "$cnote2(prefix)" becomes prefix, " / " and the note, or just the prefix without a
            // note. "prefix,sep" picks the separator: "$cnote2(Tea, - )" with note "green" gives
            // "Tea - green".
            if (hasCnote2) {
                Matcher m = cnotePattern2.matcher(displayTitle);
                StringBuffer sb = new StringBuffer();

                while (m.find()) {
                    String separator = " / ";

                    if (m.groupCount() > 0) {
                        String prefix = m.group(1);

                        // "prefix,separator" lets the title choose the separator before the note.
                        if (prefix.contains(",")) {
                            String[] tokens = prefix.split(",");
                            prefix = tokens[0];

                            if (tokens.length >= 2) {
                                separator = tokens[1];
                            }
                        }

                        if (widget.params.note != null) {
                            m.appendReplacement(sb, Matcher.quoteReplacement(prefix + separator + widget.params.note));
                            continue;
                        }

                        m.appendReplacement(sb, Matcher.quoteReplacement(prefix));
                    }
                }

                m.appendTail(sb);
                displayTitle = sb.toString();
            }
        }
    }

    /**
     * Builds the per-timer key from a prefix and the timer id through StringHelpers.concat. Every
     * read, write and removal of timer data goes through this method.
     */
    public static final class PrefKeys {
        public static String buildKey(String prefix, String id) {
            return android.support.v4.media.StringHelpers.concat(prefix, id);
        }
    }

    /**
     * INITIAL is ordinal 0, the value recoverData gets when no state was stored.
     */
    public enum TimerState {
        INITIAL,
        STARTED,
        STOPPED,
        FINISHED
    }
}
