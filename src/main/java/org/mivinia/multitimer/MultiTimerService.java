/*
 * Runs the app's timer logic in the background while no UI is bound, and shows the alarm and
 * pre-alarm notifications. onStartCommand handles three actions. START_BACKGROUND_MAIN puts the
 * service in the foreground with a placeholder, may post the pre-alarm notice, and creates a
 * MultiTimer instance started with the application. STOP_BACKGROUND_MAIN tears that instance down
 * through stopBackgroundActivity, and START_ALL_ALARM stops alarm sounds. The fields
 * backgroundActivity and notificationText are only changed while the service instance's monitor is
 * held, which is shared by the synchronized methods and the start path, so these changes happen
 * one caller at a time.
 */
package org.mivinia.multitimer;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.debug.ErrorLog;
import app.debug.TimerLog;

public class MultiTimerService extends Service {
    /**
     * Set in onCreate when the application is a MultiTimerApplication, otherwise filled in by
     * onStartCommand; onDestroy skips all of its cleanup while this is still null.
     */
    public MultiTimerApplication application = null;
    /**
     * The MultiTimer instance that drives the timers while the service runs in the background.
     * Null means none runs, which lets START_BACKGROUND_MAIN create one and makes
     * stopBackgroundActivity do nothing.
     */
    public MultiTimerBase backgroundActivity = null;
    /**
     * Last alarm notification text. It is kept across calls so a notifyAlarms call without a
     * timer can reuse it, and it is cleared when the background instance stops.
     */
    public String notificationText = null;
    /**
     * Config preferences read by isAlarmNotifEnabled. They are filled in lazily by onStartCommand
     * before that method is called, so this stays null until a start command with an action
     * arrives.
     */
    public SharedPreferences prefs = null;
    /**
     * Marks that the placeholder foreground was attempted. It is set before startForeground runs,
     * so it is also true when that call threw, which is why the later stopForeground sits in a
     * try.
     */
    public boolean foregroundStarted = false;

    /**
     * Reports whether the alarm-notification setting selects any entry other than the one equal to
     * 3. The stored string a_notif is parsed as an index into EnumHelpers.values(3), and a
     * non-numeric value logs the error and keeps index 0. For example "1" picks the second entry,
     * and the result is false only when that entry equals 3. prefs must already be set.
     */
    public final boolean isAlarmNotifEnabled() {
        String noti = prefs.getString("a_notif", "0");
        boolean result = false;
        int index = 0;
        try {
            index = Integer.parseInt(noti);
            // Out-of-range values fall back to the first option.
            if(index > androidx.recyclerview.widget.EnumHelpers.values(3).length - 1) {
                index = 0;
            }
        } catch(Exception e) {
            Log.e("MultiTimerService", "Failed to get ALARM_NOTIFICATION: ", e);
        }
        if(androidx.recyclerview.widget.EnumHelpers.values(3)[index] != 3)
        {
            result = true;
        }
        return result;
    }

    /**
     * Replaces the pre-alarm notice (id 996) with the alarm notification (id 997) covering all
     * alarming timers. Returns early when none is alarming. Synchronized with notifyPreAlarm and
     * stopBackgroundActivity so their foreground changes do not interleave.
     */
    public final synchronized void notifyAlarms(TimerWidget timer, boolean useVibrator, boolean showGroupName, boolean showFullScreenAlarm) {
        if (TimerLog.isEnabled())
            TimerLog.logLine("service", "MultiTimerService:notifyAlarms()", true);
        // Removes the pre-alarm notice first, so that notice is gone even when the count below
        // turns out to be zero and no alarm notification follows.
        SystemEventHandler.cancelNotification(this, 996);
        // The number of active sounds serves as the number of alarming timers. A count of zero
        // ends the call after only the cancel above.
        final int alarmTimerCount = application.getSoundManager().activeSoundCount();
        if(alarmTimerCount == 0)
            return;
        // Tapping opens the package's launch activity, or MultiTimer when the package has none.
        // SINGLE_TOP reuses an activity already on top instead of stacking a new one.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if(launchIntent == null){
            ((MultiTimerApplication)getApplicationContext()).getClass();
            launchIntent = new Intent(MultiTimerService.this, MultiTimer.class);
        }
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later reject a PendingIntent that declares neither mutable nor immutable,
        // so the flag is set only there; older versions get 0.
        int pIntentFlags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pIntentFlags = PendingIntent.FLAG_MUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(MultiTimerService.this, 0, launchIntent, pIntentFlags);

        // The null channel is replaced by alarm_channel on Android 8 and later, where every
        // notification needs a channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (String) null);
        // With auto-cancel a tap removes the notification, and as not ongoing it can be swiped
        // away.
        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setCategory(Notification.CATEGORY_ALARM);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setLocalOnly(true);
        builder.setContentIntent(contentIntent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId("alarm_channel");
        }
        // The full-screen intent reuses the tap intent, so a full-screen alarm opens the same
        // activity.
        if(showFullScreenAlarm) {
            builder.setFullScreenIntent(contentIntent, true);
        }
        if(useVibrator) {
            builder.setPriority(Notification.PRIORITY_MAX);
            long[] pattern = {0L};
            builder.setVibrate(pattern);
        }
        // Example: three alarming timers format the plural string with 3, and one formats the
        // singular string with 1.
        builder.setContentTitle(alarmTimerCount > 1 ? String.format(getString(R.string.a_notif_msg_title_plural), alarmTimerCount)
                : String.format(getString(R.string.a_notif_msg_title_singular), alarmTimerCount));

        application.getIconProvider();
        builder.setSmallIcon(R.drawable.notif_alarm);
        // Without a timer the previous notification text is reused.
        if(timer != null) {
            // Example: a timer titled Tea whose group resolves to Kitchen, with showGroupName set,
            // yields "Tea [Kitchen]" inside the content string.
            String title = timer.getTimerTitle();
            if(showGroupName) {
                title += " ["+
                        application.resolveGroupName(timer.group) + "]";
            }
            notificationText = String.format(getString(R.string.a_notif_msg_content), title);
        }
        builder.setContentText(notificationText);
        builder.setTicker(notificationText);
        builder.setLargeIcon(application.getIconProvider().getAlarmIcon());
        // The stop button sends START_ALL_ALARM back to this service, where onStartCommand calls
        // stopAllAlarmSounds(true).
        Intent stopIntent = new Intent(MultiTimerService.this, MultiTimerService.class);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stopIntent.setAction("START_ALL_ALARM");
        // FLAG_CANCEL_CURRENT cancels an earlier stop PendingIntent with the same request code
        // before this one is made.
        PendingIntent stopActionIntent = PendingIntent.getService(MultiTimerService.this, 0, stopIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S?(PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_CANCEL_CURRENT):PendingIntent.FLAG_CANCEL_CURRENT);
        String stopText = getString(R.string.a_notif_stop_alarm_msg);
        builder.addAction(0, stopText, stopActionIntent);
        Notification notification = SystemEventHandler.shownAtOnce(this, builder.build());
        // While a client is bound, the notification is still built but no startForeground is made
        // here.
        if(!application.isServiceBound) {
            // A failure is logged. On Android 12 and later the battery-optimization state is
            // logged as well, and a ForegroundServiceStartNotAllowedException sets
            // FOREGROUND_NOT_ALLOWED_EXCEPTION in configPrefs, written with commit so it is stored
            // before the exception is rethrown.
            try {
                startForeground(997, notification);
            } catch (Exception e) {
                ErrorLog.writeLine("MultiTimerService:notifyAlarms() startForeground failed. - " + Log.getStackTraceString(e));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ErrorLog.writeLine("Battery Optimization is " + (application.isBatteryOptimizationIgnored() ? "Disabled" : "Enabled"));
                    if (e instanceof ForegroundServiceStartNotAllowedException) {
                        SharedPreferences.Editor editor = application.configPrefs.edit();
                        editor.putBoolean("FOREGROUND_NOT_ALLOWED_EXCEPTION", true);
                        editor.commit();
                    }
                }
                throw e;
            }
        }
    }

    /**
     * Posts the pre-alarm notice as foreground notification id 996, the id that notifyAlarms
     * cancels. It sets no category and no vibration, and handles startForeground failures like
     * notifyAlarms.
     */
    public final synchronized void notifyPreAlarm() {
        if(TimerLog.isEnabled())
            TimerLog.logLine("service", "MultiTimerService:notifyPreAlarm()", true);
        // Builds the same tap intent as notifyAlarms with the same request code 0, so both notices
        // open the app the same way.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if(launchIntent == null){
            ((MultiTimerApplication)getApplicationContext()).getClass();
            launchIntent = new Intent(MultiTimerService.this, MultiTimer.class);
        }
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pIntentFlags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pIntentFlags = PendingIntent.FLAG_MUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(MultiTimerService.this, 0, launchIntent, pIntentFlags);
        String prealarmMessage = getString(R.string.a_pre_notif_msg_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (String) null);
        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setLocalOnly(true);
        builder.setContentTitle(prealarmMessage);
        builder.setContentIntent(contentIntent);
        application.getIconProvider();
        builder.setSmallIcon(R.drawable.notif_alarm);
        builder.setLargeIcon(application.getIconProvider().getAlarmIcon());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId("alarm_channel");
        }
        Notification notification = SystemEventHandler.shownAtOnce(this, builder.build());
        if(!application.isServiceBound) {
            try {
                startForeground(996, notification);
            } catch (Exception e) {
                ErrorLog.writeLine("MultiTimerService:notifyPreAlarm() startForeground failed. - " + Log.getStackTraceString(e));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ErrorLog.writeLine("Battery Optimization is " + (application.isBatteryOptimizationIgnored() ? "Disabled" : "Enabled"));
                    if (e instanceof ForegroundServiceStartNotAllowedException) {
                        SharedPreferences.Editor editor = application.configPrefs.edit();
                        editor.putBoolean("FOREGROUND_NOT_ALLOWED_EXCEPTION", true);
                        editor.commit();
                    }
                }
                throw e;
            }
        }
    }


    /**
     * Stops the background MultiTimer instance, if any. It gives the instance its app when
     * missing, calls onPause when the instance has a context, and calls exactAlarms(true) when
     * reEvent is set and no client is bound. The reference, the foreground state and
     * notificationText are then cleared, so a later start creates a fresh instance and
     * notifyAlarms without a timer has no text to reuse. With no instance it does nothing.
     */
    public final synchronized void stopBackgroundActivity(boolean reEvent) {
        if(TimerLog.isEnabled())
            TimerLog.logLine("service", "MultiTimerService:stopBackgroundActivity()", true);
        if(backgroundActivity != null) {
            if(TimerLog.isEnabled())
                TimerLog.logLine("main", "MultiTimerBase:stopBackground() ", true);
            if(backgroundActivity.context != null) {
                // The instance's app may be null, so it is taken from the instance's context
                // before isServiceBound is read through it.
                if (backgroundActivity.app == null)
                    backgroundActivity.app = (MultiTimerApplication) backgroundActivity.context.getApplicationContext();
                backgroundActivity.onPause();
                if(!backgroundActivity.app.isServiceBound){
                    if (reEvent == true) {
                        backgroundActivity.exactAlarms(true);
                    }
                }
            }
            backgroundActivity = null;
            // Passing true also removes the notification shown with the foreground, such as the
            // alarm or pre-alarm notice.
            stopForeground(true);
            notificationText = null;
        }
    }

    /**
     * Binding is not offered: a null binder leaves start commands as the only way to drive the
     * service.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Application app = getApplication();
        // Under another Application type the field stays null, and onStartCommand then stops the
        // service before anything uses it.
        if(!(app instanceof MultiTimerApplication))
        {
            return;
        }
        application = (MultiTimerApplication)app;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(TimerLog.isEnabled())
            TimerLog.logLine("service", "MultiTimerService:onDestroy()", true);
        // Cleanup runs only when the application exists and no client is bound: the background
        // instance is stopped with re-event, then alarm sounds and all other sounds are stopped.
        if(application != null && !application.isServiceBound) {
            if (TimerLog.isEnabled())
                TimerLog.logLine("service", "MultiTimerService:onDestroy() - processing onDestroy", true);
            stopBackgroundActivity(true);
            application.getSoundManager().stopAllAlarmSounds(false);
            application.getSoundManager().stopAll();
        }
    }

    /**
     * A null intent, or one without an action, does nothing. START_NOT_STICKY keeps the system
     * from recreating the service with a null intent after killing it.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Application app = getApplication();
        if(!(app instanceof MultiTimerApplication))
        {
            stopSelf();
            return START_NOT_STICKY;
        }

        if(intent != null && intent.getAction() != null) {
            if(TimerLog.isEnabled())
                TimerLog.logLine("service", "MultiTimerService:onStartCommand() action=" + intent.getAction(), true);
            intent.getAction();
            if (application == null)
                application = (MultiTimerApplication) getApplication();
            // Registers this instance with the application before any action is handled.
            application.timerService = this;
            if(prefs == null)
                prefs = application.getConfigPrefs();
            if(intent.getAction().equals("START_BACKGROUND_MAIN")) {
                foregroundStarted = false;
                // On Android 8 and later an empty placeholder on running_timer_channel takes the
                // foreground at once with id 1, before the slower start below; a failure is only
                // logged.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "running_timer_channel");
                    builder.setContentTitle("");
                    builder.setContentText("");
                    try {
                        foregroundStarted = true;
                        Notification notification = builder.build();
                        startForeground(1, notification);
                    } catch (Exception e) {
                        ErrorLog.writeLine(Log.getStackTraceString(e));
                    }
                }
                boolean bgActivityStarted = false;
                // The bound check is repeated inside the monitor, so a client that binds in the
                // meantime keeps a background instance from being created.
                if(!application.isServiceBound) {
                    // The lock is the service instance, the same one notifyPreAlarm takes. Java
                    // monitors are reentrant, so the call below does not block.
                    synchronized (this) {
                        if (TimerLog.isEnabled())
                            TimerLog.logLine("service", "MultiTimerService:startBackgroundActivity()", true);
                        if (application.isServiceBound == false) {
                            application.isInitialized = true;
                            if (backgroundActivity == null) {
                                try {
                                    if (isAlarmNotifEnabled()) {
                                        notifyPreAlarm();
                                    }
                                    application.getClass();
                                    // Any failure here, including one from notifyPreAlarm, is
                                    // logged and leaves bgActivityStarted false.
                                    backgroundActivity = MultiTimer.class.newInstance();
                                    backgroundActivity.startBackground(application);
                                    bgActivityStarted = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorLog.writeLine("MultiTimerService:startBackgroundActivity() - " + Log.getStackTraceString(e));
                                }
                            } else {
                                // A second start keeps the instance that already runs.
                                bgActivityStarted = true;
                            }
                        }
                    }
                }
                // If no instance runs on Android 8 or later, the placeholder foreground is removed
                // and the service stops itself instead of lingering in the foreground.
                if(!bgActivityStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    if(TimerLog.isEnabled())
                        TimerLog.logLine("service", "MultiTimerService:onCreate() - background activity is not started. stopping myself", true);
                    if(foregroundStarted) {
                        try {
                            stopForeground(true);
                        } catch(Exception e) {
                            // ignored
                        }
                        foregroundStarted = false;
                    }
                    stopSelf();
                }
            }else if(intent.getAction().equals("STOP_BACKGROUND_MAIN")) {
                if (application.isServiceBound) {
                    stopBackgroundActivity(false);
                } else {
                    stopBackgroundActivity(true);
                }
            }else if(intent.getAction().equals("START_ALL_ALARM")) {
                application.getSoundManager().stopAllAlarmSounds(true);
            }
        }
        return START_NOT_STICKY;
    }
    /**
     * Removing the app's task stops the service; stopSelf leads to onDestroy, which runs the
     * unbound cleanup.
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        if(TimerLog.isEnabled())
            TimerLog.logLine("service", "MultiTimerService:onTaskRemoved()", true);
        stopSelf();
    }
}
