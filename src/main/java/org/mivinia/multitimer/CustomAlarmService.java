/*
 * Handles SET_CUSTOM_ALARM and CANCEL_CUSTOM_ALARM intents. A set registers a system alarm that
 * broadcasts to TimerWaker and, when the target is at most ten minutes ahead, also starts an
 * AlarmFireTask thread that sends an in-app broadcast at the target time. pendingAlarm holds the
 * one live countdown; every read or replacement of it, and each task's waiting and cancelling,
 * happens under the service's monitor.
 */
package org.mivinia.multitimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import app.debug.AlarmScheduler;
import app.debug.TimerLog;

public class CustomAlarmService extends Service {

    public String alarmAction = null;
    public AlarmManager alarmManager = null;
    public AlarmFireTask pendingAlarm = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        synchronized (this) {
            getSharedPreferences("multitimer_config_data_001", MODE_PRIVATE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action ends the call without doing anything; every path returns
        // START_NOT_STICKY.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (TimerLog.isEnabled()) {
            TimerLog.logLine("service", "CustomAlarmService:onStartCommand() action=" + action, true);
        }

        if (action.equals("SET_CUSTOM_ALARM")) {
            long alarmTime = intent.getLongExtra("TARGET_TIME", -1);
            // A missing TARGET_TIME reads as -1, so it is rejected along with zero and negative
            // times.
            if (alarmTime <= 0) {
                return START_NOT_STICKY;
            }
            boolean useAlarmClock = intent.getBooleanExtra("USE_ALARM_CLOCK", true);
            Intent receiverIntent = new Intent(this, TimerWaker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String timerId = intent.getStringExtra("TARGET_TIMER_ID");
            if (timerId != null) {
                receiverIntent.putExtra("TARGET_TIMER_ID", timerId);
            }

            long currentTime = System.currentTimeMillis();
            long timeToWaitMs = alarmTime - currentTime;
            // A target already past is clamped to fire now: a target 3000 ms ago gives a wait of 0
            // and an alarmTime equal to currentTime.
            if (timeToWaitMs < 0) {
                timeToWaitMs = 0;
                alarmTime = currentTime;
            }

            // The same id goes into the in-app broadcast and the TimerWaker intent, so both
            // deliveries of one set carry a matching MTIMER_ALARM_ID.
            String id = String.valueOf(currentTime);

            // 浅い時間にalarmがセットされたときは別スレッドで時間計測する
            if (timeToWaitMs <= 600000L) {
                // Reached for waits up to 600000 ms, ten minutes: a target 300000 ms away gets a
                // countdown thread, while one 900000 ms away goes to the else branch.
                if (alarmAction == null) {
                    alarmAction = getPackageName() + ".CUSTOM_ALARM_FIRED";
                }

                final Intent firedIntent = new Intent(alarmAction);
                firedIntent.setPackage(getPackageName());
                firedIntent.putExtra("MTIMER_ALARM_ID", id);
                firedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                synchronized (this) {
                    // Cancelling and replacing under the monitor means an earlier countdown cannot
                    // fire once a new set has arrived.
                    if (pendingAlarm != null) {
                        pendingAlarm.cancel();
                    }
                    pendingAlarm = new AlarmFireTask(alarmTime, firedIntent);
                    new Thread(pendingAlarm).start();
                }
                TimerLog.formatTime(alarmTime);
                if (TimerLog.isEnabled()) {
                    TimerLog.log("service", "Custom AlarmClock is set at " + TimerLog.formatTime(alarmTime));
                }
            } else {
                // A longer wait has no countdown, so the one of an earlier SET is cancelled.
                synchronized (this) {
                    if (pendingAlarm != null) {
                        pendingAlarm.cancel();
                        pendingAlarm = null;
                    }
                }
            }

            receiverIntent.putExtra("MTIMER_ALARM_ID", id);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for
            // TimerWaker, so an alarm scheduled with it no longer fires. Extras are not part of
            // PendingIntent matching, so the cancel branch finds this one without them.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            this, 0,
                            receiverIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                    );

            try {
                if (useAlarmClock) {
                    // AlarmClock用仕掛け
                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent);
                    // setAlarmClock takes the wall-clock alarmTime, with the same PendingIntent as
                    // both the info's show intent and the operation.
                    alarmManager.setAlarmClock(info, pendingIntent);
                } else {
                    // AlarmClockを使わないときの仕掛け
                    long trigger = SystemClock.elapsedRealtime() + timeToWaitMs;
                    // This path computes its trigger on the elapsedRealtime clock from the clamped
                    // wait instead of using the wall-clock target.
                    AlarmScheduler.setExactAlarm(alarmManager, trigger, pendingIntent);
                }
            } catch (Exception e) {
                // A scheduling failure is only logged; any countdown thread started above keeps
                // running.
                e.printStackTrace();
                if (TimerLog.isEnabled()) {
                    TimerLog.log("service", "CustomAlarmService - setting alarm failed - " + Log.getStackTraceString(e));
                }
            }

        } else if (action.equals("CANCEL_CUSTOM_ALARM")) {
            if (TimerLog.isEnabled()) {
                TimerLog.logLine("service", "CustomAlarmService:cancelAlarmClock()", true);
            }
            synchronized (this) {
                if (pendingAlarm != null) {
                    pendingAlarm.cancel();
                    pendingAlarm = null;
                }
            }
            // This intent matches the one used when setting by component and request code, which
            // is what AlarmManager.cancel compares.
            Intent intentToCancel = new Intent(this, TimerWaker.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentToCancel, PendingIntent.FLAG_MUTABLE);
            alarmManager.cancel(pendingIntent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Countdown run on its own thread; it sends alarmIntent once the wall-clock triggerTime is
     * reached, unless cancel ran first.
     */
    public final class AlarmFireTask implements Runnable {
        public long triggerTime = 0;
        public Intent alarmIntent = null;
        public boolean cancelled = false;

        public AlarmFireTask(long triggerTime, Intent alarmIntent) {
            this.triggerTime = triggerTime;
            this.alarmIntent = alarmIntent;
        }

        public void cancel() {
            synchronized (CustomAlarmService.this) {
                cancelled = true;
                CustomAlarmService.this.notifyAll();
            }
        }

        @Override
        public void run() {
            synchronized (CustomAlarmService.this) {
                long sleepMs = triggerTime - System.currentTimeMillis();
                while (sleepMs > 0 && !cancelled) {
                    try {
                        // wait releases the monitor while sleeping, so cancel and onStartCommand
                        // can take it. Because it can return early on a notify, an interrupt or
                        // spuriously, the remaining time is recomputed each pass.
                        CustomAlarmService.this.wait(sleepMs);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                    sleepMs = triggerTime - System.currentTimeMillis();
                }
                if (!cancelled) {
                    sendBroadcast(alarmIntent);
                    alarmIntent.getAction();
                    if (TimerLog.isEnabled()) {
                        TimerLog.log("service", "CustomAlarmService Broadcast Sent action=" + alarmIntent.getAction());
                    }
                }
                // Only clears the field if no newer task has replaced this one.
                if (pendingAlarm == this) {
                    pendingAlarm = null;
                }
            }
        }
    }
}
