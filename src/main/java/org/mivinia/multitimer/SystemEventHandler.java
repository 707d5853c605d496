/*
 * Keeps timer alarms and the running-timers notice in step with saved timer state when the app is
 * updated, the device boots or it shuts down. On update or boot, rescheduleTimers reloads running
 * timers, restarts expired repeating ones, sets one system alarm for the earliest end, and then
 * starts the notice service or posts the notice according to the saved notice type.
 * showRunningTimerNotification turns a timer list into the notice's text lines and passes them
 * through showNotification to buildNotification, which sets the channel, the tap action and an
 * optional inbox style. The cancel, build and show methods share the static NotificationManager,
 * which each of them fills on first use.
 */
package org.mivinia.multitimer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ui.NotificationIconProvider;
import app.debug.AlarmScheduler;
import app.debug.ErrorLog;
import app.debug.TimerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SystemEventHandler extends BroadcastReceiver {

    private final static String TAG = "SystemEventHandler";

    /**
     * Shared by the static notice methods. It is filled lazily from whichever context first
     * reaches one of them and is never reset here.
     */
    public static NotificationManager mNotificationManager;

    public static void cancelAllNotifications(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancelAll();
    }

    /**
     * Removes only the notice posted under id. rescheduleTimers calls it with
     * notificationId_timerRunning to clear the running-timers notice.
     */
    public static void cancelNotification(Context context, int id) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(id);
    }

    /**
     * All builder calls are made before the final build call. Passing an inboxStyleOption switches to
     * the expanded style built from its "bigTitle", "summaryText" and "textLines" keys.
     */
    public static Notification buildNotification(Context context, String channelId, String shortTitle,
                          String longTitle, String tickerText, int iconId, Bitmap largeIconBitmap,
                          boolean isAlarm, boolean isForeground, boolean isMaxAlarm, Bundle inboxStyleOption) {
        PackageManager pm = context.getPackageManager();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The package's launcher intent is preferred; MultiTimer is opened directly only when the
        // package manager returns none.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent(context, MultiTimer.class);
        }
        // setFlags replaces any flags already on the launch intent, so tapping the notice reuses
        // an instance already at the top instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = 0;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there; older releases get no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            piFlags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, piFlags);
        // The builder starts with no channel. The channel is set only on Android 8 and up, where
        // channels exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);
        builder.setOnlyAlertOnce(false);
        builder.setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        builder.setOngoing(isForeground);
        builder.setContentTitle(shortTitle);
        builder.setContentText(longTitle);
        builder.setTicker(tickerText);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Auto-cancel only for alarms that are not shown in the foreground
        if (isAlarm && !isForeground) {
            builder.setAutoCancel(true);
        } else {
            builder.setAutoCancel(false);
        }
        // The timestamp is taken at build time, so each rebuild of the running notice shows a
        // fresh time.
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(iconId);
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }
        Notification notification = null;
        // Without an inboxStyleOption the plain builder result is returned. With one, missing keys
        // and null lines are skipped, so an empty Bundle gives an inbox style with no lines.
        if(inboxStyleOption != null) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String bigTitle = inboxStyleOption.getString("bigTitle");
            if (bigTitle != null) {
                inboxStyle.setBigContentTitle(bigTitle);
            }
            String summaryText = inboxStyleOption.getString("summaryText");
            if(summaryText != null) {
                inboxStyle.setSummaryText(summaryText);
            }
            String[] textLines = inboxStyleOption.getStringArray("textLines");
            if(textLines != null) {
                for (int i = 0; i < textLines.length; i++) {
                    String line = textLines[i];
                    if (line != null) {
                        inboxStyle.addLine(line);
                    }
                }
            }

            builder.setStyle(inboxStyle);

            // setStyle has bound the style to the builder, so building through the style returns
            // the builder's notification with the inbox layout.
            notification = inboxStyle.build();
        } else {
            notification = builder.build();
        }
        // Only a max alarm is rebuilt to show at once; showNotification always passes false here.
        if(isMaxAlarm) {
            notification = shownAtOnce(context, notification);
        }
        return notification;
    }

    /**
     * From Android 12 a foreground service's notice is shown at once rather than after a delay.
     * androidx.core 1.6.0 has no setter for this, so the notice is rebuilt through the framework.
     */
    public static Notification shownAtOnce(Context context, Notification notification) {
        // Below Android 12 the input notification is returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return notification;
        }
        // recoverBuilder copies the existing notification into a framework builder, so only the
        // foreground behaviour changes.
        return Notification.Builder.recoverBuilder(context, notification)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {
        // A null context makes this a no-op.
        if (context == null) {
            return;
        }
        if (TimerLog.isEnabled()) {
            TimerLog.log("service","SystemEventHandler:initNotificationChannels()");
        }

        CharSequence name;
        String description;
        ArrayList<NotificationChannel> channels = new ArrayList<>();

        name = context.getString(R.string.running_timer_notif_channel_name);
        description = context.getString(R.string.running_timer_notif_channel_desc);
        // Running and expired timers use low importance, so those notices post without sound or a
        // pop-up. Only the alarm channel is high.
        NotificationChannel runningChannel = new NotificationChannel(CHANNEL_RUNNING, name, NotificationManager.IMPORTANCE_LOW);
        runningChannel.setDescription(description);
        runningChannel.enableLights(false);
        channels.add(runningChannel);

        name = context.getString(R.string.expired_timer_notif_channel_name);
        description = context.getString(R.string.expired_timer_notif_channel_desc);
        NotificationChannel waitStartChannel = new NotificationChannel(CHANNEL_EXPIRED, name, NotificationManager.IMPORTANCE_LOW);
        waitStartChannel.setDescription(description);
        waitStartChannel.enableLights(false);
        channels.add(waitStartChannel);

        name = context.getString(R.string.alarm_notif_channel_name);
        description = context.getString(R.string.alarm_notif_channel_desc);
        NotificationChannel alarmChannel = new NotificationChannel(CHANNEL_ALARM, name, NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.setDescription(description);
        alarmChannel.enableLights(false);
        alarmChannel.enableVibration(true);
        // This pattern holds only a zero delay and no vibrate span. Together with the null sound
        // below, it gives a high-importance channel that pops up but stays quiet.
        alarmChannel.setVibrationPattern(new long[]{0});
        // Set silent
        alarmChannel.setSound(null, null);
        channels.add(alarmChannel);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // All three channels are created in one call. On later calls Android keeps any settings
        // the user has changed for channel IDs that already exist.
        notificationManager.createNotificationChannels(channels);
    }

    public static void showRunningTimerNotification(Context context, List<TimerWidget> timers,
                      boolean isAlarm, boolean isLegacy, boolean is24h, boolean showGname, boolean withRepeats) {
        // Nothing is posted for an empty list unless isAlarm is set; rescheduleTimers relies on
        // this to keep the notice up with zero timers.
        if (isAlarm || (timers.size() > 0)) {
            final String title = String.format(context.getString(R.string.running_timer_str), timers.size());
            String nextTitle = null;
            TimerWidget nextTimer = null;
            // The next timer is the one with the smallest positive remaining time. Ended timers,
            // with zero or less remaining, are skipped, and if none is left nextTitle stays null.
            for (TimerWidget timer : timers) {
                long remaining = timer.getRemainingTime();
                if (remaining > 0 && (nextTimer == null || nextTimer.getRemainingTime() > remaining)) {
                    nextTimer = timer;
                }
            }
            MultiTimerApplication app = (MultiTimerApplication) context.getApplicationContext();
            if (nextTimer != null) {
                String name = nextTimer.getTimerTitle();
                if (showGname) {
                    name = name + " [" + app.resolveGroupName(nextTimer.group) + "]";
                }
                // The headline end time uses computeEndTime with withRepeats, while each inbox
                // line below uses getEndTime.
                nextTitle = String.format(context.getString(R.string.next_timer_stop_time_str), name, MultiTimerBase.formatStopTime(nextTimer.computeEndTime(withRepeats), context, is24h));
            }
            String longTitle = null;
            // longTitle is filled only in legacy mode and is passed on as the ticker text.
            if(isLegacy) {
                longTitle = nextTitle;
            }

            Bundle option;
            option = new Bundle();
            // Sorting a copy leaves the caller's list order untouched.
            List<TimerWidget> runningTimers = new ArrayList<>(timers);
            try {
                // An IllegalArgumentException from the sort is only logged. The lines then follow
                // the copy's order as it stands.
                Collections.sort(runningTimers, new RemainingTimeComparator());
            } catch (IllegalArgumentException e) {
                Log.e("SystemEventHandler", Log.getStackTraceString(e));
            }
            // At most 8 lines in the expanded notification
            int count = 8;
            if (runningTimers.size() <= 8)
                count = runningTimers.size();
            // For example, 11 timers give 8 lines for the 8 soonest, 3 timers give 3 lines, and no
            // timers give an empty array.
            String[] msgArray = new String[count];
            for (int i = 0; i < msgArray.length; i++) {
                TimerWidget timer = runningTimers.get(i);
                String name = timer.getTimerTitle();
                if (showGname)
                    name = name + " [" + app.resolveGroupName(timer.group) + "]";
                msgArray[i] = String.format(context.getString(R.string.timer_stop_time_str), name, MultiTimerBase.formatStopTime(timer.getEndTime(), context, is24h));
            }
            option.putStringArray("textLines", msgArray);
            option.putString("bigTitle", title);
            option.putString("summaryText", context.getString(R.string.stop_time_explain_str));

            Bitmap bitmap = ((MultiTimerApplication) context.getApplicationContext()).getIconProvider().getNormalIcon();
            NotificationIconProvider iconProvider = ((MultiTimerApplication) context.getApplicationContext()).getIconProvider();
            int runningId;
            // The legacy notice mode uses the launcher icon as the small icon; otherwise the
            // dedicated notice icon is used.
            if (iconProvider.isLegacyNotificationMode()) {
                runningId = R.drawable.ic_launcher_paid;
            } else {
                runningId = R.drawable.notif_normal;
            }
            // Here the notice is always built with isAlarm true, and this method's isAlarm lands
            // in the isForeground slot. It therefore decides whether the notice is ongoing: an
            // ongoing one is not auto-cancelled, a non-ongoing one is. nextTitle becomes the
            // content text.
            showNotification(context, notificationId_timerRunning, CHANNEL_RUNNING, title, nextTitle, longTitle, runningId, bitmap, true, isAlarm, option);
        }
    }

    private final static String CHANNEL_RUNNING = "running_timer_channel";
    private final static String CHANNEL_EXPIRED = "expired_timer_channel";
    private final static String CHANNEL_ALARM = "alarm_channel";
    /**
     * One fixed ID, so each post replaces the previous running-timers notice and rescheduleTimers
     * can cancel it by the same ID.
     */
    public final static int notificationId_timerRunning = 999;

    /**
     * Orders timers by ascending remaining time, soonest first. A null on either side counts as
     * equal.
     */
    public static final class RemainingTimeComparator implements Comparator<TimerWidget> {
        @Override
        public final int compare(TimerWidget o1, TimerWidget o2) {
            if(o1 == null || o2 == null) {
                return 0;
            }
            if(o1.getRemainingTime() > o2.getRemainingTime())
                return 1;
            else if(o1.getRemainingTime() < o2.getRemainingTime())
                return -1;
            else
                return 0;
        }
    }

    public static void rescheduleTimers(Context context) {
        if (TimerLog.isEnabled()) {
            TimerLog.log("service","SystemEventHandler:rescheduleTimer");
        }

        // Two preference files are used: one for settings and one for per-timer state, into which
        // resumed timers are saved back.
        SharedPreferences configPrefs = context.getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE);
        SharedPreferences timerPrefs = context.getSharedPreferences("multitimer_pref_001", Context.MODE_PRIVATE);

        final String appNotifStr = configPrefs.getString("app_notif", "0");
        int appNotifNum = 0;
        try {
            appNotifNum = Integer.parseInt(appNotifStr);
            // An index past the end of the values array falls back to index 0, as does text that
            // is not a number.
            if (appNotifNum > (androidx.recyclerview.widget.EnumHelpers.values(4).length - 1)) {
                appNotifNum = 0;
            }
        } catch (Exception e) {
            appNotifNum = 0;
        }
        int notifyType = (androidx.recyclerview.widget.EnumHelpers.values(4)[appNotifNum]);
        final String timeFormat_flag = configPrefs.getString("notif_t_f", "1");
        // Only the exact value "0" gives 12-hour end times. A missing or any other value gives
        // 24-hour ones.
        boolean is24h = timeFormat_flag != null && timeFormat_flag.equals("0") ? false : true;
        final boolean isForegroundEnabled = configPrefs.getBoolean("show_r_in_n", false);
        boolean estimateWithRepeats = configPrefs.getBoolean("t_r_i_a", false);

        MultiTimerApplication app = (MultiTimerApplication) context.getApplicationContext();
        // Timer state is reloaded before the copy is taken, so the loop below sees what storage
        // holds.
        app.recoverRunningTimers(context, false);
        // The copy lets stale timers be dropped below without touching app.timers.
        ArrayList<TimerWidget> runningTimersCopy = new ArrayList<>(app.timers);
        if (TimerLog.isEnabled()) {
            TimerLog.log("service", "SystemEventHandler:rescheduleTimer " + runningTimersCopy.size() + " timers running.");
        }

        if(runningTimersCopy.size() > 0) {
            long nextTime = 0;
            TimerWidget nextWidget = null;
            long now = System.currentTimeMillis();
            Iterator<TimerWidget> itr = runningTimersCopy.iterator();
            while (itr.hasNext()) {
                TimerWidget timer = itr.next();
                long endTime = timer.getEndTime();
                // Only timers whose end has passed are examined here; the others go straight to
                // the candidate check.
                if (endTime < now) {
                    int repeatCount = timer.params.repeatCount;
                    // This branch takes timers with no repeats left: repeatCount 1 or less, or a
                    // count already reached, such as repeatCount 3 with currentCount 3. A
                    // repeatCount of 0 goes to the resume branch, as does repeatCount 3 with
                    // currentCount 1.
                    if (repeatCount != 0 && (repeatCount <= 1 || timer.currentCount >= repeatCount)) {
                        // Avoid to resume timers that has been stopped for a long time
                        if (now - endTime < 960000L) {
                            // A timer that ended less than 960000 ms (16 minutes) ago has its
                            // endTime moved to now, so it can win the candidate check and its
                            // alarm fires right away. Older ones leave the copy and so also drop
                            // out of the notice.
                            endTime = now;
                        } else {
                            itr.remove();
                        }
                    } else {
                        // Resume an expired repeating timer
                        synchronized (timer) {
                            // Under the timer's lock, the restart runs only if the timer is still
                            // started and its target has passed, so a timer that was restarted
                            // meanwhile is left alone.
                            if (timer.state == TimerWidget.TimerState.STARTED && System.currentTimeMillis() >= timer.targetTime) {
                                timer.getTitlePrefixForLogging();
                                if (TimerLog.isEnabled()) {
                                    TimerLog.log("main",
                                            "TimerWidget:resumeExpiredRepatTimer() - " + timer.getTitlePrefixForLogging());
                                }
                                int currentRepeatCount = timer.params.repeatCount;
                                // This is the same test as the outer branch, made again inside the
                                // lock: unlimited repeats (0) or repeats left.
                                if (currentRepeatCount == 0 || currentRepeatCount > 1 && timer.currentCount < currentRepeatCount) {
                                    long lastDuration = timer.lastDisplaySeconds;
                                    // The finished run's duration is credited to the timer, the
                                    // app total and its group in storage before the restart clears
                                    // it. A timer on screen credits the last two itself.
                                    if (lastDuration > 0) {
                                        timer.addElapsedTime(lastDuration);
                                        if (timer.multiTimer == null) {
                                            // The app total receives the duration times 1000,
                                            // while the timer and the group receive it unscaled.
                                            timer.application.addElapsedTime(lastDuration * 1000L);
                                            String group = timer.group;
                                            if (group != null) {
                                                MultiTimerApplication timerApp = timer.application;
                                                // The group total is loaded from storage, increased
                                                // and saved back, so it is not held in memory here.
                                                TimerGroup timerGroup = new TimerGroup(group, timerApp);
                                                timerGroup.loadTotalElapsed(timerApp.statePrefs);
                                                timerGroup.addElapsed(lastDuration);
                                                timerGroup.save(timer.application.statePrefs);
                                            }
                                        }
                                    }
                                    // suspendTimer stays true only across the finish, restart,
                                    // save and UI refresh.
                                    timer.suspendTimer = true;
                                    // FINISHED is set before repeatTimer restarts the timer. The
                                    // result is then saved to the timer preferences, and the
                                    // screen is refreshed if it is open.
                                    timer.setState(TimerWidget.TimerState.FINISHED, false);
                                    timer.repeatTimer();
                                    timer.saveDataToPrefs(timerPrefs, false, false);
                                    if (timer.application.timerBase != null) {
                                        timer.application.timerBase.updateTimers();
                                    }
                                    timer.suspendTimer = false;
                                }
                            }
                        }
                        // endTime is read again after the restart. If no restart happened it stays
                        // in the past, so the timer is not an alarm candidate but stays in the
                        // copy and still counts in the notice.
                        endTime = timer.getEndTime();
                        timer.getTitlePrefixForLogging();
                        if (TimerLog.isEnabled()) {
                            TimerLog.log("service",
                                    "SystemEventHandler:rescheduleTimer - " + timer.getTitlePrefixForLogging() +
                                            " has been expired. Resuming repeat.");
                        }
                    }
                }

                // The earliest end at or after now wins; nextTime 0 marks that nothing has been
                // picked yet.
                if (endTime >= now) {
                    if (nextTime == 0 || nextTime > endTime) {
                        nextTime = endTime;
                        nextWidget = timer;
                    }
                }
            }

            // Set alarm for next timer
            if (nextWidget != null) {
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, TimerWaker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_CANCEL_CURRENT makes each call replace the previous
                // pending broadcast, so only one wake-up to TimerWaker is pending at a time.
                int pFlags = PendingIntent.FLAG_CANCEL_CURRENT
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, pFlags);
                String offset_str = null;
                long offset = 1000L;
                try {
                    // t_a_o_a is read in seconds. The default "1" and any parse failure both give
                    // 1000 ms.
                    offset_str = configPrefs.getString("t_a_o_a", "1");
                    offset = Integer.parseInt(offset_str) * 1000;
                } catch (Exception e) {
                    offset = 1000L;
                }

                final boolean useAlarmClock = configPrefs.getBoolean("use_alarm_clock", true);

                // The alarm fires offset early, but never before now. Example: an end at now+30000
                // with an offset of 5000 gives now+25000, while an end at now+2000 gives now.
                if(offset > 0) {
                    nextTime -= offset;
                }
                if(nextTime < now) {
                    nextTime = now;
                }

                TimerLog.formatTime(nextTime);
                nextWidget.getTitlePrefixForLogging();
                nextWidget.getTimeInfoForLogging();
                if (TimerLog.isEnabled()) {
                    TimerLog.log("service", "SystemEventHandler:rescheduleTimer Setting AlarmClock at "
                            + TimerLog.formatTime(nextTime) + " for " + nextWidget.getTitlePrefixForLogging() + " "
                            + nextWidget.getTimeInfoForLogging());
                }

                try {
                    // setAlarmClock takes wall-clock time. The exact-alarm path needs elapsed
                    // realtime, so the wall-clock gap to nextTime is added to the current elapsed
                    // time. Example: elapsedRealtime 500000, now 1000000 and nextTime 1060000 give
                    // 560000.
                    if (useAlarmClock) {
                        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTime, pIntent), pIntent);
                    } else {
                        long elapsedRealTime = SystemClock.elapsedRealtime() - now + nextTime;
                        AlarmScheduler.setExactAlarm(manager, elapsedRealTime, pIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.support.v4.media.StringHelpers.logError(e,
                            new StringBuilder("SystemEventHandler:rescheduleTimer() setting alarm failed - "));
                }
            }
        }

        boolean showGroupNames = configPrefs.getBoolean("s_g_in_nt", false);
        // With the foreground option on, notice type 4 skips both the service start and the notice
        // here. The other types hand the notice to NotificationUpdateService while timers run.
        if (isForegroundEnabled) {
            if (notifyType != 4) {
                if (runningTimersCopy.size() > 0) {
                    try {
                        // From Android 8 the service must be started as a foreground service;
                        // older releases use a plain start.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(context, new Intent(context, NotificationUpdateService.class));
                        } else {
                            context.startService(new Intent(context, NotificationUpdateService.class));
                        }
                    } catch (Exception e) {
                        android.support.v4.media.StringHelpers.logError(e,
                                new StringBuilder("SystemEventHandlerrescheduleTimer() startForeground failed. "));
                        // On Android 12 and up, the battery-optimization state is written to the
                        // error log and a ForegroundServiceStartNotAllowedException is recorded in
                        // settings. commit writes it before the receiver returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            ErrorLog.writeLine("Battery Optimization is " + (app.isBatteryOptimizationIgnored() ? "Disabled" : "Enabled"));
                            if (e instanceof ForegroundServiceStartNotAllowedException) {
                                final SharedPreferences.Editor editor = configPrefs.edit();
                                editor.putBoolean("FOREGROUND_NOT_ALLOWED_EXCEPTION", true);
                                editor.commit();
                            }
                        }
                    }
                } else {
                    // With no timers, type 3 keeps an ongoing notice that shows a zero count.
                    if (notifyType == 3) {
                        showRunningTimerNotification(context, runningTimersCopy, true, false, is24h, showGroupNames, estimateWithRepeats);
                    }
                }
            }
        } else {
            // Without the foreground option, type 3 always posts an ongoing notice. Type 2 posts a
            // dismissible one and type 1 an ongoing one, both only while timers run. Other types
            // post nothing here.
            if (notifyType == 3) {
                showRunningTimerNotification(context, runningTimersCopy, true, false, is24h, showGroupNames, estimateWithRepeats);
            } else if (notifyType == 2) {
                if (runningTimersCopy.size() > 0) {
                    showRunningTimerNotification(context, runningTimersCopy, false, false, is24h, showGroupNames, estimateWithRepeats);
                }
            } else if (notifyType == 1) {
                if (runningTimersCopy.size() > 0) {
                    showRunningTimerNotification(context, runningTimersCopy, true, false, is24h, showGroupNames, estimateWithRepeats);
                }
            }
        }
        // Only type 3 shows the notice with no timer running; otherwise a notice left from
        // earlier goes.
        if (runningTimersCopy.size() == 0 && notifyType != 3) {
            cancelNotification(context, notificationId_timerRunning);
        }
    }

    public static void showNotification(Context context, int id, String channelId, String title, String text, String tickerText, int iconId, Bitmap largeIconBitmap, boolean isAlarm, boolean isForeground, Bundle inboxStyleOption) {
        PackageManager pm = context.getPackageManager();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The notice is posted under id, replacing any notice already there with that id.
        // isMaxAlarm is always false on this path.
        Notification notification = buildNotification(context, channelId, title, text, tickerText, iconId, largeIconBitmap, isAlarm, isForeground, false, inboxStyleOption);
        mNotificationManager.notify(id, notification);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other application class is ignored, because the branches below cast to
        // MultiTimerApplication.
        if(!(context.getApplicationContext() instanceof MultiTimerApplication)) {
            return;
        }
        String action = intent.getAction();
        SharedPreferences multiTimerPref = context.getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE);
        if(TimerLog.isEnabled()) {
            TimerLog.log("service", TAG + ":onReceive start Action=" + intent.getAction());
        }

        // After an app update or a reboot, the alarm and the notice are rebuilt from stored timer
        // state; the system keeps no alarms across a reboot.
        if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            if (TimerLog.isEnabled()) {
                TimerLog.log("service", "SystemEventHandler:onReceive ACTION_MY_PACKAGER_REPLACED");
            }
            rescheduleTimers(context);
        } else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (TimerLog.isEnabled()) {
                TimerLog.log("service", "SystemEventHandler:onReceive ACTION_BOOT_COMPLETED");
            }
            rescheduleTimers(context);
        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            if(TimerLog.isEnabled()) {
                TimerLog.log("service", "SystemEventHandler:onReceive ACTION_SHUTDOWN");
            }
            // On shutdown, the live service, if any, is asked to stop its background work; with no
            // service nothing is done.
            MultiTimerService service = ((MultiTimerApplication) context.getApplicationContext()).timerService;
            if(service != null) {
                service.stopBackgroundActivity(false);
            }
        }
        if(TimerLog.isEnabled()) {
            TimerLog.logLine("service", TAG + ":onReceive completed", true);
        }
    }
}
