/*
 * Keeps a notification listing the running timers up to date. onStartCommand enters the foreground
 * with an empty placeholder and reads the display settings from config preferences. When timers
 * exist and the mode is not 4, it sets updating and schedules updateRunnable on handler. Each run
 * sorts the application's timers by remaining time and builds a notification with the next timer
 * as text and up to eight lines. It reposts that notification as the foreground one on Android 8
 * and later, or through NotificationManager before that, then reschedules itself. The runnable and
 * onDestroy hold the updateRunnable monitor while they touch updating and refreshRequested, and
 * the loop ends once updating is false.
 */
package org.mivinia.multitimer;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.app.NotificationCompat;
import app.debug.ErrorLog;
import app.debug.TimerLog;
import app.ui.NotificationIconProvider;

public class NotificationUpdateService extends Service {
    /**
     * new Handler() binds to the looper of the thread that constructs the service, which for
     * Android services is the main thread, so updateRunnable runs there.
     */
    public final Handler handler = new Handler();
    /**
     * True while the update loop is scheduled. It keeps onStartCommand from posting a second loop,
     * and it is cleared by onDestroy or by an empty timer list.
     */
    public boolean updating = false;
    /**
     * Set by a start command that goes on to read the settings, so the next run gives its
     * notification a ticker; every run clears it.
     */
    public boolean refreshRequested = false;
    /**
     * Read when a start begins the loop. With seconds shown the loop runs every 1000 ms instead of
     * 3000 ms.
     */
    public boolean showSeconds = false;
    public boolean showGroupNames = false;
    public boolean showRemainingCount = false;
    /**
     * The entry of EnumHelpers.values(4) chosen by app_notif: 4 keeps the loop from starting, and
     * 2 makes the notification silent.
     */
    public int notifMode;
    /**
     * Set in onCreate only under a MultiTimerApplication; otherwise onStartCommand stops the
     * service before reading it.
     */
    public SharedPreferences prefs = null;
    /**
     * Notifications are built only while this reports the device as interactive.
     */
    public PowerManager powerManager = null;
    /**
     * Set before startForeground runs, so it is also true after a failed call;
     * stopPlaceholderForeground checks it and resets it.
     */
    public boolean foregroundStarted = false;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        if(TimerLog.isEnabled())
            TimerLog.log("service", "NotifUpdateService:onCreate()");
        Application app = getApplication();
        if(!(app instanceof MultiTimerApplication))
        {
            return;
        }
        prefs =  getApplicationContext().getSharedPreferences("multitimer_config_data_001", MODE_PRIVATE);
        getApplicationContext().getSharedPreferences("multitimer_pref_001", Context.MODE_PRIVATE);
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        ((MultiTimerApplication)getApplicationContext()).recoverRunningTimers(this, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(TimerLog.isEnabled())
            TimerLog.log("service", "NotifUpdateService:onDestroy()");
        // Taking the runnable's monitor keeps the flags from being cleared in the middle of a run.
        // A callback still pending afterwards takes the branch that cancels the notification and
        // does not reschedule.
        synchronized (updateRunnable) {
            updating = false;
            refreshRequested = false;
        }
    }

    /**
     * The intent is not read, so a recreation after START_STICKY with a null intent follows the
     * same path as an explicit start.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(TimerLog.isEnabled())
            TimerLog.log("service", "NotifUpdateService:onStartCommand()");
        Application app = getApplication();
        if(!(app instanceof MultiTimerApplication)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        foregroundStarted = false;
        // An empty placeholder takes the foreground with id 1 at once on Android 8 and later. Each
        // return path below that does not begin the loop removes it again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "running_timer_channel");
            builder.setContentTitle("");
            builder.setContentText("");
            try {
                foregroundStarted = true;
                Notification notification = builder.build();
                startForeground(1, notification);
            } catch(Exception e) {
                ErrorLog.writeLine(Log.getStackTraceString(e));
            }
        }

        // A start while the loop already runs changes nothing else: the settings read at the first
        // start stay in effect, and no ticker is requested.
        if(updating) {
            stopPlaceholderForeground();
            return START_STICKY;
        }

        refreshRequested = true;
        // Example: "1" selects the second entry. "x" fails to parse, and an index past the end
        // fails the range check; both of these select the first entry.
        String noti = prefs.getString("app_notif", "0");
        boolean modeSet = true;
        int index = 0;
        try {
            index = Integer.parseInt(noti);
        } catch(Exception e) {
            modeSet = false;
        }
        try {
            // Out-of-range values fall back to the first option.
            if(modeSet && index > androidx.recyclerview.widget.EnumHelpers.values(4).length - 1) {
                modeSet = false;
            }
        } catch(Exception e) {
            // keep the parsed value
        }
        if(modeSet)
            notifMode = androidx.recyclerview.widget.EnumHelpers.values(4)[index];
        else
            notifMode = androidx.recyclerview.widget.EnumHelpers.values(4)[0];
        // Mode 4 leaves the service running without updates and asks the system to restart it if
        // it is killed.
        if(notifMode == 4) {
            stopPlaceholderForeground();
            return START_STICKY;
        }

        showSeconds = prefs.getBoolean("show_s_in_nr", false);
        showGroupNames = prefs.getBoolean("s_g_in_nt", false);
        showRemainingCount = prefs.getBoolean("n_t_rc_i_a", false);
        // The first run comes after 1000 ms; later runs follow the period chosen at the end of the
        // runnable.
        int timerCount = ((MultiTimerApplication)getApplicationContext()).getTimerCount();
        if(timerCount > 0) {
            updating = true;
            handler.postDelayed(updateRunnable, 1000);
            return START_STICKY;
        }
        // With no timers the placeholder is removed and the service stops.
        stopPlaceholderForeground();
        stopSelf();
        return START_NOT_STICKY;
    }

    /** The placeholder foreground of onStartCommand goes, if it was started. */
    private void stopPlaceholderForeground() {
        if(foregroundStarted) {
            try {
                stopForeground(true);
            } catch(Exception e) {
                // ignored
            }
            foregroundStarted = false;
        }
    }

    /**
     * One update pass under its own monitor. It removes the notification and stops when no timers
     * remain. Otherwise it builds and reposts the notification while the screen is on, then
     * reschedules for as long as updating holds.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (NotificationUpdateService.this.updateRunnable) {
                if (updating) {
                    final MultiTimerApplication application = (MultiTimerApplication) getApplicationContext();
                    List<TimerWidget> alarmTimers = application.timers;
                    // With an empty list the notification is removed and the loop ends without
                    // rescheduling; the service stops itself.
                    if (alarmTimers.size() == 0) {
                        // a foreground service's notice goes with its foreground, not by cancel
                        stopForeground(true);
                        SystemEventHandler.cancelNotification(getApplicationContext(), SystemEventHandler.notificationId_timerRunning);
                        updating = false;
                        stopSelf();
                        return;
                    }
                    // Sorts the application's own list in place, so other readers of
                    // application.timers see this order too.
                    Collections.sort(alarmTimers, new SystemEventHandler.RemainingTimeComparator());

                    // Mode 2 builds the notification silently; every other mode asks for sound.
                    boolean playsound = true;
                    if (notifMode == 2)
                        playsound = false;
                    // With the screen off no notification is built, but the loop keeps its
                    // schedule and refreshRequested is still cleared, so a ticker requested
                    // meanwhile is not shown later.
                    if (powerManager.isInteractive()) {
                        Context context = getApplicationContext();
                        int runningCount = alarmTimers.size();
                        MultiTimerApplication app = (MultiTimerApplication) context.getApplicationContext();
                        // The count in the title covers every timer, including those whose
                        // remaining time is not positive.
                        String title = String.format(context.getString(R.string.running_timer_str), runningCount);
                        String tickerText;
                        Bundle extras;
                        String contentText;
                        if (alarmTimers.size() > 0) {
                            // The timer that stops next is shown as the content text.
                            TimerWidget nextTimer = null;
                            // Only timers with positive remaining time qualify, and a tie keeps
                            // the earlier one. For example, remaining times of 5000, 0 and 12000
                            // ms pick the 5000 ms timer; if none is positive, the content text is
                            // null.
                            for (TimerWidget timer : alarmTimers) {
                                long remainingTime = timer.getRemainingTime();
                                if (remainingTime > 0L && (nextTimer == null || nextTimer.getRemainingTime() > remainingTime)) {
                                    nextTimer = timer;
                                }
                            }
                            if (nextTimer != null) {
                                String timerTitle = nextTimer.getTimerTitle();
                                String shownTitle = showGroupNames ? timerTitle + " [" + app.resolveGroupName(nextTimer.group) + "]" : timerTitle;
                                contentText = String.format(context.getString(R.string.timer_stop_time_str), shownTitle,
                                        nextTimer.formatRemainingTime(context, showSeconds, showRemainingCount));
                            } else {
                                contentText = null;
                            }
                            // Only the first run after a start command gives the notification a
                            // ticker.
                            tickerText = refreshRequested ? contentText : null;
                            extras = new Bundle();
                            ArrayList<TimerWidget> sortedTimers = new ArrayList<>(alarmTimers);
                            Collections.sort(sortedTimers, new SystemEventHandler.RemainingTimeComparator());
                            // The expanded lines hold at most eight timers in sorted order,
                            // including ones already at zero. For example, 11 timers give 8 lines
                            // and 3 timers give 3.
                            int lineCount = 8;
                            if (sortedTimers.size() <= 8) {
                                lineCount = sortedTimers.size();
                            }
                            String[] textLines = new String[lineCount];
                            for (int line = 0; line < lineCount; line++) {
                                TimerWidget timer = sortedTimers.get(line);
                                String timerTitle = timer.getTimerTitle();
                                if (showGroupNames) {
                                    timerTitle = timerTitle + " [" + app.resolveGroupName(timer.group) + "]";
                                }
                                textLines[line] = String.format(context.getString(R.string.timer_stop_time_str),
                                        timerTitle, timer.formatRemainingTime(context, showSeconds, showRemainingCount));
                            }
                            // The expanded content reaches buildNotification through these bundle
                            // keys.
                            extras.putStringArray("textLines", textLines);
                            extras.putString("bigTitle", title);
                            extras.putString("summaryText", context.getString(R.string.remaining_time_explain_str));
                        } else {
                            contentText = null;
                            tickerText = null;
                            extras = null;
                        }
                        Bitmap largeIcon = ((MultiTimerApplication) context.getApplicationContext()).getIconProvider().getNormalIcon();
                        NotificationIconProvider iconProvider = ((MultiTimerApplication) context.getApplicationContext()).getIconProvider();
                        int iconRes;
                        // Legacy notification mode uses the launcher icon as the small icon;
                        // otherwise the dedicated notification icon is used.
                        if (iconProvider.isLegacyNotificationMode()) {
                            iconRes = R.drawable.ic_launcher_paid;
                        } else {
                            iconRes = R.drawable.notif_normal;
                        }
                        Notification notification = SystemEventHandler.buildNotification(context, "running_timer_channel",
                                title, contentText, tickerText, iconRes, largeIcon, true, playsound, true, extras);
                        // On Android 8 and later each pass reposts the notification as the
                        // foreground one under notificationId_timerRunning; older versions post it
                        // through NotificationManager.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                startForeground(SystemEventHandler.notificationId_timerRunning, notification);
                            } catch (Exception e) {
                                // A failure is logged. On Android 12 and later the
                                // battery-optimization state is logged too, and the
                                // FOREGROUND_NOT_ALLOWED_EXCEPTION flag is committed to this
                                // service's prefs. stopSelf then leads to onDestroy, which clears
                                // updating and so ends the loop.
                                ErrorLog.writeLine("NotificationUpdateService:notifyRemainingTime() startForeground failed. Stopping the service. - "
                                        + Log.getStackTraceString(e));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    ErrorLog.writeLine("Battery Optimization is "
                                            + (((MultiTimerApplication) context.getApplicationContext()).isBatteryOptimizationIgnored() ? "Disabled" : "Enabled"));
                                    if (e instanceof ForegroundServiceStartNotAllowedException) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("FOREGROUND_NOT_ALLOWED_EXCEPTION", true);
                                        editor.commit();
                                    }
                                }
                                stopSelf();
                            }
                        } else {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                                    .notify(SystemEventHandler.notificationId_timerRunning, notification);
                        }
                    }
                    refreshRequested = false;
                    // The period is 1000 ms with seconds shown and 3000 ms otherwise.
                    long dur = 3000;
                    if (showSeconds)
                        dur = 1000;
                    if (updating)
                        handler.postDelayed(NotificationUpdateService.this.updateRunnable, dur);
                } else {
                    // Reached by a callback still pending after onDestroy cleared updating: the
                    // notification is cancelled and nothing is rescheduled.
                    SystemEventHandler.cancelNotification(getApplicationContext(), SystemEventHandler.notificationId_timerRunning);
                }
            }
        }
    };
}
