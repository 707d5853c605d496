/*
 * Wakes the device when its broadcast arrives and brings the timer app up. onReceive reads display
 * settings from shared preferences, moving a legacy setting to its current key along the way, and
 * then acquires a wake lock. It hands off to a worker thread that calls startMultiTimer and keeps
 * the lock for ten more seconds before releasing it. startMultiTimer either opens the MultiTimer
 * activity or starts MultiTimerService in the background, and only the activity path receives the
 * target timer id carried by the broadcast.
 */
package org.mivinia.multitimer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.debug.ErrorLog;
import app.debug.TimerLog;

public class TimerWaker extends BroadcastReceiver {
    public TimerWaker() {

    }

    /**
     * Synchronized on the class, so concurrent wakes launch one after another. Opens the
     * MultiTimer activity when the service is bound or bringToFront is set; otherwise starts
     * MultiTimerService with action START_BACKGROUND_MAIN. Failures are logged and never rethrown.
     */
    public static synchronized void startMultiTimer(final Context context, final String timerId, boolean bringToFront, boolean allowZeroTime) {
        // From Android Q on, bringToFront alone never selects the activity path; only a bound
        // service does.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) bringToFront = false;
        // Without the app's own Application class there is no isServiceBound flag to check, so the
        // call returns and does nothing.
        if(! (context.getApplicationContext() instanceof MultiTimerApplication)) return;
        if(((MultiTimerApplication) context.getApplicationContext()).isServiceBound || bringToFront) {
            try {
                Intent activityIntent = new Intent(context, MultiTimer.class);
                // The context here need not be an Activity (for example, the receiver's context),
                // and Android will not start an activity from such a context without a new task.
                activityIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
                activityIntent.putExtra("START_BY_WAKER", true);
                if(timerId != null) activityIntent.putExtra("TARGET_TIMER_ID", timerId);
                // allowZeroTime picks a PendingIntent send instead of a direct startActivity; both
                // carry the same extras.
                if(allowZeroTime) {
                    if(TimerLog.isEnabled()) TimerLog.logLine("service", "Starting activity with new method", true);
                    // UPDATE_CURRENT puts this wake's timer id into a PendingIntent that still exists.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // From Android S a PendingIntent must declare its mutability; immutable is
                    // enough because nothing fills in the intent at send time.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
                    // Request code 0 with the same target means every wake reuses one
                    // PendingIntent slot, and UPDATE_CURRENT refreshes its extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, flags);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                        ErrorLog.writeLine("TimerWaker:startMultiTimerIntent()" + Log.getStackTraceString(e));
                    }
                }else{
                    context.startActivity(activityIntent);
                }
                if(TimerLog.isEnabled()) TimerLog.logLine("service", "activity started", true);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.writeLine("TimerWaker:startMultiTimerIntent() - failed to start Foreground Activity" + Log.getStackTraceString(e));
            }
        }else {
            // The background path passes no timer id, only the START_BACKGROUND_MAIN action.
            Intent serviceIntent = new Intent(context, org.mivinia.multitimer.MultiTimerService.class);
            serviceIntent.setAction("START_BACKGROUND_MAIN");
            try {
                // Android O and later restrict starting plain services from the background, so
                // startForegroundService is used there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.writeLine("TimerWaker:startMultiTimerIntent() - failed to start Foreground Activity" + Log.getStackTraceString(e));
            }
            if (TimerLog.isEnabled()) TimerLog.logLine("service", "MultiTimerService started", true);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Settings come from the app's private preferences file, and the defaults below apply when
        // a key was never written.
        SharedPreferences appData = context.getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE);
        if(TimerLog.isEnabled()) TimerLog.log("service", "TimerWaker:onReceive start");

        boolean turnScreenOn = appData.getBoolean("turn_screen_on", true);

        String screenOffBehavior = appData.getString("screen_off_behavior", null);
        if(screenOffBehavior != null){
            // Migrate the legacy screen-off setting to "turn_screen_on"
            int index = 0;
            try {
                index = Integer.parseInt(screenOffBehavior);
                if(index > androidx.recyclerview.widget.EnumHelpers.values(3).length - 1) index = 0;
            }catch (Exception e) {
                e.printStackTrace();
                android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TimerWaker:onReceive()"));
            }
            turnScreenOn = androidx.recyclerview.widget.EnumHelpers.values(3)[index] == 1;
            // The old key is removed in the same commit that writes the new one, so this migration
            // runs at most once.
            SharedPreferences.Editor editor = appData.edit();
            editor.remove("screen_off_behavior");
            editor.putBoolean("turn_screen_on", turnScreenOn);
            MultiTimerBase.commitEditor(editor);
        }

        // This is always false on Android Q and later, whatever the stored value, which matches
        // the same override inside startMultiTimer.
        final boolean bringToFront = appData.getBoolean("b_a_t_f", true)
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q;

        final boolean allowZeroTime = appData.getBoolean("allow_zero_time", false);

        if(TimerLog.isEnabled()) TimerLog.log("service", "TurnScreenON=" + turnScreenOn + ", BringToFront=" + bringToFront);

        PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock;
        // With the screen-on setting, a bright screen lock turns the display on; otherwise only
        // the CPU is kept awake. ON_AFTER_RELEASE keeps the screen from going dark the moment the
        // lock is released.
        if(turnScreenOn){
            wakeLock = pMgr.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "MULTITIMER:WAKELOCK"
            );
        }else{
            wakeLock = pMgr.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "MULTITIMER:WAKELOCK"
            );
        }

        wakeLock.acquire();
        if(TimerLog.isEnabled()) TimerLog.log("service", "wakelock acquired");
        // onReceive returns right after starting this thread, so it is the wake lock, not the
        // receiver, that keeps the device awake while the work continues.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String targetTimerId = null;
                if (intent != null) {
                    targetTimerId = intent.getStringExtra("TARGET_TIMER_ID");
                }
                startMultiTimer(context, targetTimerId, bringToFront, allowZeroTime);

                try {
                    // The lock is held ten seconds after the start request so the activity or
                    // service can come up before the device may sleep again. An interrupt only
                    // cuts the wait short, and the release still follows.
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }

                wakeLock.release();
                if (TimerLog.isEnabled()) {
                    TimerLog.log("service", "wakelock released");
                    TimerLog.syncLog("service");
                }
            }
        }).start();

        // Logged as soon as the worker thread is started, without waiting for it to finish.
        if(TimerLog.isEnabled()){
            TimerLog.log("service", "onReceive end");
            TimerLog.syncLog("service");
        }
    }
}
