/*
 * Robolectric tests for the app's background paths: alarm scheduling by CustomAlarmService, the
 * TimerWaker receiver, MultiTimerService running timers with no activity, the running and ended
 * notices, boot and shutdown broadcasts, the backup agent and text-to-speech. Robolectric records
 * service starts but does not run them. So most tests launch the main screen and start timers with
 * started(). They then take the intents the app sent, through lastStarted() or wakerIntent(), and
 * pass them by hand to a service built with Robolectric.buildService. The tests share the
 * Robolectric application and its preference files, and the checks read those files directly.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import app.debug.SpeechAnnouncer;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The background jobs as Android runs them: services, receivers, alarms and notifications. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * JUnit makes a new instance for each test, so these handles are looked up again for every
     * test's fresh Robolectric application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    final NotificationManager notices = app.getSystemService(NotificationManager.class);

    /** A timer of the given seconds on the main screen, started as its start button does. */
    static TimerWidget started(MultiTimerBase base, String title, int seconds) {
        // The widget gets a fresh id from the screen, so tests can later find it again by id with
        // findTimer or in saved state.
        TimerWidget w = new AlarmTimerWidget(base, base.newTimerId(), title);
        base.addTimer(w, false);
        // The length in seconds is split into minutes and seconds: 2400 gives 40 min 0 s, and 1
        // gives 0 min 1 s.
        w.params.minute = seconds / 60;
        w.params.second = seconds % 60;
        // Reset runs after the params are written and before the start, so the run uses the length
        // set just above.
        w.resetTimer();
        w.startTimer(false);
        // Runs the work the start posted to the main looper, such as the service start requests
        // and saves, before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return w;
    }

    /** The service intent the app sent last with this action (older ones are dropped). */
    Intent lastStarted(String action) {
        // Drains the whole recorded queue, matching or not, so a later call only sees intents sent
        // after this one; null is returned when nothing matches.
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // A null action matches only intents with no action, which is how the running-notice
            // service is started.
            if (action == null ? i.getAction() == null : action.equals(i.getAction())) found = i;
        }
        return found;
    }

    Intent wakerIntent() {
        // Only the earliest scheduled alarm is read; its PendingIntent's saved intent is the
        // broadcast meant for TimerWaker, and null means nothing is armed.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void startedTimerArmsTheWakeUpAndStoppingCancelsIt() throws Exception {
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) main.get();
        TimerWidget tea = started(base, "Tea", 2400);
        // The service is created by hand and fed the SET_CUSTOM_ALARM intent the start sent,
        // because Robolectric only records that start.
        CustomAlarmService service = Robolectric.buildService(CustomAlarmService.class).create().get();
        service.onStartCommand(lastStarted("SET_CUSTOM_ALARM"), 0, 1);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is an alarm-clock alarm whose trigger is exactly the timer's end time, e.g.
        // start plus 2400 s.
        assertEquals(tea.getEndTime(), alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(TimerWaker.class.getName(), wakerIntent().getComponent().getClassName());
        assertEquals(tea.getTimerId(), wakerIntent().getStringExtra("TARGET_TIMER_ID"));
        // the in-process countdown of short waits has its receiver
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(app.getPackageName() + ".CUSTOM_ALARM_FIRED")).isEmpty());

        // the alarm fires while another group is shown: the waker brings the activity up on that timer
        base.addTimerGroup("Work");
        // Index 1 is the "Work" group just added, so the shown group is no longer the tea's group
        // when the wake-up arrives.
        base.switchGroup(1);
        // The receiver is called directly with the alarm's saved intent, just as the alarm would
        // deliver it.
        new TimerWaker().onReceive(app, wakerIntent());
        final Intent[] opened = new Intent[1];
        // The one-slot array lets the polling lambda hand back the activity intent it took from
        // the queue.
        assertTrue(MainScreenTimersTest.waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertTrue(opened[0].getBooleanExtra("START_BY_WAKER", false));
        // The waker's intent reaches the running activity as a new intent, which must switch the
        // shown group to the tea's group.
        main.newIntent(opened[0]);
        assertEquals(tea.group, ((MultiTimerApplication) app).getCurrentGroupName());
        // Looked up again by id, so the check holds even if the group switch gave the timer a new
        // widget object.
        tea = base.findTimer(tea.getTimerId());
        assertTrue(base.timers.contains(tea));

        tea.stopTimer();
        // Idling lets the stop send its CANCEL_CUSTOM_ALARM request, which is then passed to the
        // service by hand.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(lastStarted("CANCEL_CUSTOM_ALARM"), 0, 2);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void aLongerSetCancelsTheShortCountdown() throws Exception {
        CustomAlarmService service = Robolectric.buildService(CustomAlarmService.class).create().get();
        // Both targets come from one clock reading: the first is 200 ms ahead and the second one
        // hour ahead.
        long now = System.currentTimeMillis();
        service.onStartCommand(new Intent("SET_CUSTOM_ALARM").putExtra("TARGET_TIME", now + 200), 0, 1);
        service.onStartCommand(new Intent("SET_CUSTOM_ALARM").putExtra("TARGET_TIME", now + 3600000), 0, 2);
        // 600 ms is three times the short wait, so a short countdown still armed after the longer
        // set would have fired by now.
        Thread.sleep(600);
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            assertFalse(String.valueOf(i.getAction()).endsWith(".CUSTOM_ALARM_FIRED"));
        }
    }

    @Test
    public void aSecondBackgroundStartKeepsTheRunningInstance() throws Exception {
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        started((MultiTimerBase) main.get(), "Tea", 2400);
        // With the activity destroyed, the service has to host the running tea timer itself.
        main.pause().stop().destroy();
        Intent start = new Intent(app, MultiTimerService.class).setAction("START_BACKGROUND_MAIN");
        MultiTimerService service = Robolectric.buildService(MultiTimerService.class, start).create().startCommand(0, 1).get();
        MultiTimerBase running = service.backgroundActivity;
        // The same start intent again, with start id 2: the service keeps running and keeps the
        // same headless instance instead of making a second one.
        service.onStartCommand(start, 0, 2);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(running != null && running == service.backgroundActivity);
    }

    @Test
    public void timerEndingWithTheAppGoneRingsInTheBackgroundService() throws Exception {
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        // A 1-second timer, so it ends almost at once after the activity is gone.
        String id = started((MultiTimerBase) main.get(), "Tea", 1).getTimerId();
        main.pause().stop().destroy();

        // the wake-up finds no activity: the waker starts the service, which runs the timers headless
        new TimerWaker().onReceive(app, wakerIntent());
        final Intent[] start = new Intent[1];
        // Each poll drains the service queue, so the matching intent is kept in the array as soon
        // as it shows up.
        assertTrue(MainScreenTimersTest.waitFor(() -> (start[0] = lastStarted("START_BACKGROUND_MAIN")) != null));
        final MultiTimerService service = Robolectric.buildService(MultiTimerService.class, start[0])
                .create().startCommand(0, 1).get();
        final TimerWidget tea = service.backgroundActivity.findTimer(id);
        assertTrue(MainScreenTimersTest.waitFor(() -> tea.state == TimerWidget.TimerState.FINISHED));
        // While ringing, the service runs in the foreground under notice id 997.
        assertEquals(997, shadowOf(service).getLastForegroundNotificationId());
        // its "stop alarm" button
        Notification ringing = shadowOf(service).getLastForegroundNotification();
        // The first action of the ringing notice is its stop button; its saved intent goes
        // straight to the service.
        service.onStartCommand(shadowOf(ringing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(MainScreenTimersTest.waitFor(() -> ((MultiTimerApplication) app).getSoundManager().activeSoundCount() == 0));

        // the activity comes back and takes over
        MainScreenStartTest.launch();
        // The relaunched activity asks the service to stop; after that request the service drops
        // its headless instance and its foreground state.
        service.onStartCommand(lastStarted("STOP_BACKGROUND_MAIN"), 0, 3);
        assertNull(service.backgroundActivity);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shutdownSavesWhatTheBackgroundServiceRuns() throws Exception {
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        String id = started((MultiTimerBase) main.get(), "Tea", 2400).getTimerId();
        main.pause().stop().destroy();
        MultiTimerService service = Robolectric.buildService(MultiTimerService.class,
                new Intent(app, MultiTimerService.class).setAction("START_BACKGROUND_MAIN")).create().startCommand(0, 1).get();
        // The saved list is removed first, so the check below can only pass if the shutdown path
        // writes it again.
        SharedPreferences state = app.getSharedPreferences("multitimer_pref_001", 0);
        state.edit().remove("RUNNING_TIMERS").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Idling delivers the broadcast to the app's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.backgroundActivity);
        // With one running timer, the stored list is just that timer's id.
        assertEquals(id, state.getString("RUNNING_TIMERS", null));
    }

    @Test
    public void noticesShowTheRunningAndTheEndedTimers() throws Exception {
        // The option is written before launch, so the main screen reads it at start.
        app.getSharedPreferences("multitimer_config_data_001", 0).edit().putBoolean("show_r_in_n", true).commit();
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) main.get();
        started(base, "Tea", 2400);
        started(base, "Eggs", 1);
        // Notice 998 is the ended-timers notice; the 1-second eggs timer has to end before its
        // title shows in it.
        assertTrue(MainScreenTimersTest.waitFor(() -> shadowOf(notices).getNotification(998) != null
                && text(shadowOf(notices).getNotification(998)).contains("Eggs")));
        assertEquals(app.getString(R.string.expired_timer_notif_channel_desc),
                notices.getNotificationChannel("expired_timer_channel").getDescription());

        // the activity goes to the background: the update service keeps the running timers' notice
        main.pause();
        // The pause started the update service with an intent that has no action, so it is picked
        // with a null action.
        NotificationUpdateService update = Robolectric.buildService(NotificationUpdateService.class,
                lastStarted(null)).create().startCommand(0, 1).get();
        // One second of looper time lets the service's update loop post its first running notice.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(999, shadowOf(update).getLastForegroundNotificationId());
        assertTrue(text(shadowOf(update).getLastForegroundNotification()).contains("Tea"));

        // settings, "clear ended timer notice history": the ended notice goes
        MultiTimerPreference settings = Robolectric.buildActivity(MultiTimerPreference.class).setup().get();
        // The preference's click listener opens a confirm dialog; its positive button does the
        // clearing.
        android.preference.Preference clear = settings.findPreference("clear_ended_notif_history");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notices).getNotification(998));
    }

    @Test
    public void runningNoticeFollowsTheRunningTimers() throws Exception {
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) main.get();
        started(base, "Tea", 2400);
        TimerWidget pasta = started(base, "Pasta", 600);
        main.pause();
        // Pausing the main screen posts running notice 999, whose title counts the running timers.
        assertEquals("2 timers running", shadowOf(notices).getNotification(999).extras.getString(Notification.EXTRA_TITLE));
        main.resume();
        pasta.stopTimer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 timers running", shadowOf(notices).getNotification(999).extras.getString(Notification.EXTRA_TITLE));
        base.stopAllTimers();
        // With no timer running, leaving the screen removes the running notice instead of posting
        // one.
        main.pause(); // Home
        assertNull(shadowOf(notices).getNotification(999));
    }

    @Test
    public void updateServiceStopsWhenNoTimerRuns() throws Exception {
        // started while nothing runs: the placeholder goes and the service stops
        NotificationUpdateService idle = Robolectric.buildService(NotificationUpdateService.class).create().startCommand(0, 1).get();
        // Started while nothing runs, the service both leaves the foreground and stops itself
        // within its first start command.
        assertTrue(shadowOf(idle).isForegroundStopped());
        assertTrue(shadowOf(idle).isStoppedBySelf());

        // the last running timer stops while the loop runs
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        TimerWidget tea = started((MultiTimerBase) main.get(), "Tea", 2400);
        NotificationUpdateService update = Robolectric.buildService(NotificationUpdateService.class).create().startCommand(0, 2).get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(999, shadowOf(update).getLastForegroundNotificationId());
        tea.stopTimer();
        // Three seconds of looper time give the update loop enough passes to see that no timer
        // runs any more.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(shadowOf(update).isForegroundStopped());
        assertTrue(shadowOf(update).isStoppedBySelf());
    }

    /**
     * Covers notices with a single text and notices with separate lines; String.valueOf and
     * Arrays.toString turn a missing part into "null" instead of throwing.
     */
    static String text(Notification n) {
        return String.valueOf(n.extras.get(Notification.EXTRA_TEXT)) + " "
                + Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void bootRearmsTheWakeUpAndAdvancesAnExpiredRepeatingTimer() throws Exception {
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) main.get();
        started(base, "Tea", 2400);
        TimerWidget eggs = started(base, "Eggs", 1800);
        // repeatCount is set after the start; the checks below show the eggs timer being carried
        // into a new 30-minute run after boot.
        eggs.params.repeatCount = 0;
        main.pause().stop().destroy();
        // Saves that the stop and destroy queued run now, so the preferences hold both timers
        // before they are edited.
        shadowOf(Looper.getMainLooper()).idle(); // the saves still queued
        // the device is off for a minute: nothing in memory, no alarm, no notice; the eggs' run ended
        SharedPreferences state = app.getSharedPreferences("multitimer_pref_001", 0);
        // The eggs timer's saved end is moved 1 s into the past, as if it ended while the device
        // was off.
        state.edit().putLong("TARGET_TIME-" + eggs.getTimerId(), System.currentTimeMillis() - 1000).commit();
        ((MultiTimerApplication) app).timers.clear();
        // Clearing the memory, the alarm and the notices leaves only the preferences, as after a
        // real reboot.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        notices.cancelAll();

        app.getSharedPreferences("multitimer_config_data_001", 0).edit().putString("notif_t_f", "0").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        long eggsEnd = state.getLong("TARGET_TIME-" + eggs.getTimerId(), 0);
        // 1790000 ms is the 1800 s run less 10 s of slack, so the new end is about 30 minutes from
        // now rather than in the past.
        assertTrue(eggsEnd > System.currentTimeMillis() + 1790000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The eggs timer, about 30 minutes out, ends before the tea timer, about 40 minutes out;
        // its alarm is armed 1000 ms before its end.
        assertEquals(eggsEnd - 1000, alarm.getAlarmClockInfo().getTriggerTime());
        Notification running = shadowOf(notices).getNotification(999);
        assertNotNull(running);
        assertEquals("2 timers running", running.extras.getString(Notification.EXTRA_TITLE));
        // The regex expects the tea line to show its end time in 12-hour form, e.g. "Tea: 3:45
        // PM".
        assertTrue(text(running), text(running).matches(".*Tea: [0-9:]+ [AP]M.*")); // notif_t_f "0": 12-hour end times
    }

    @Test
    public void expiredRepeatingTimerOnScreenCountsItsRunOnceInTheTotal() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerWidget eggs = started(base, "Eggs", 1800);
        eggs.params.repeatCount = 0;
        // The run is made to look finished 1 s ago, with 60 s last shown on its display.
        eggs.targetTime = System.currentTimeMillis() - 1000;
        eggs.lastDisplaySeconds = 60;
        MultiTimerApplication application = (MultiTimerApplication) app;
        long total = application.totalElapsedTime;

        SystemEventHandler.rescheduleTimers(app);
        // The total grows by exactly 60 s × 1000 = 60000 ms, the run's shown seconds, added once.
        assertEquals(total + 60000, application.totalElapsedTime);
    }

    @Test
    public void stateFromBefore410IsMigratedOnceAndTheVersionStored() throws Exception {
        SharedPreferences config = app.getSharedPreferences("multitimer_config_data_001", 0);
        SharedPreferences state = app.getSharedPreferences("multitimer_pref_001", 0);
        // 4.0.9 is stored as the last version, so the next start takes the pre-4.1.0 path with the
        // single group name under CUR_GNAME.
        config.edit().putString("CURRENT_VERSION", "4.0.9").commit();
        state.edit().putString("CUR_GNAME", "Kitchen").commit();
        // Calling onCreate again stands for the first start after the update, which runs the
        // migration.
        app.onCreate(); // the first start after the update

        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        // The old group name is kept as a second group after the default one.
        assertEquals(Arrays.asList(MultiTimerBase.DEFAULT_GROUP, "Kitchen"), base.groupNames);
        // compareTo compares the strings character by character; that orders these equal-length
        // versions correctly.
        assertTrue(config.getString("CURRENT_VERSION", "").compareTo("4.1.0") >= 0);
    }

    @Test
    public void systemFindsTheBackupAgentAndRunsABackupPass() throws Exception {
        android.content.pm.ApplicationInfo info = app.getApplicationInfo();
        assertEquals(MultiTimerBackupAgent.class.getName(), info.backupAgentName);
        // The manifest both names the agent and allows backup, which the system needs to find it.
        assertTrue((info.flags & android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);

        // Robolectric's file backup helpers are native no-ops: the pass is run, its content not read
        MultiTimerBackupAgent agent = Robolectric.setupBackupAgent(MultiTimerBackupAgent.class);
        java.io.File stateFile = new java.io.File(app.getCacheDir(), "backup-state");
        // No old state is passed, as on a first backup pass; the new state goes to a file created
        // in the cache dir.
        agent.onBackup(null, org.robolectric.shadows.BackupDataOutputFactory.newInstance(), android.os.ParcelFileDescriptor
                .open(stateFile, android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_READ_WRITE));
    }

    @Test
    public void speechTimerSpeaksItsTextAtItsAlarm() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerWidget eggs = new AlarmTimerWidget(base, base.newTimerId(), "Eggs");
        base.addTimer(eggs, false);
        // Speech replaces the sound, so the alarm should speak the text below.
        eggs.params.alarmType = MultiTimerBase.AlertType.TTS;
        eggs.params.speech = new TimerWidget.SpeechParams("The eggs are done");
        eggs.params.second = 1;
        eggs.resetTimer();
        eggs.startTimer(false);
        assertTrue(MainScreenTimersTest.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports ready by itself, so a successful init is sent by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(MainScreenTimersTest.waitFor(() -> "The eggs are done".equals(shadowOf(tts).getLastSpokenText())));
        ((MultiTimerApplication) app).getSoundManager().stopAllAlarmSounds(false);
    }

    @Test
    public void speechDialogSpeaksAndReportsAnUnsupportedLanguage() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TtsDialog dialog = new TtsDialog(base, "Eggs");
        dialog.show();
        // The dialog's engine has to report ready before its test button can speak.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        dialog.textInput.setText("Boiled");
        dialog.findViewById(R.id.tts_test_button).performClick();
        assertTrue(MainScreenTimersTest.waitFor(() -> "Boiled".equals(shadowOf(dialog.speechManager.tts).getLastSpokenText())));

        // back from the speech settings the engine starts again; its language is not installed
        dialog.findViewById(R.id.tts_setting_button).performClick();
        // Regaining focus stands for the return from the system speech settings, where the dialog
        // makes a new engine.
        dialog.onWindowFocusChanged(true);
        // The engine made on return is a new instance; its init is sent by hand as well.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        final String unsupported = base.getString(R.string.tts_locale_not_supported);
        assertTrue(MainScreenTimersTest.waitFor(() -> unsupported.equals(String.valueOf(shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    @Test
    public void askingTheReadySpeechEngineAnswersBusyToTheCaller() throws Exception {
        MultiTimerApplication application = (MultiTimerApplication) app;
        // The call with no callback makes the app's announcer; its engine is then made ready.
        shadowOf(application.getSpeechAnnouncer(null).tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        final int[] answer = {0};
        // A second request to the ready engine reports through the callback, and the one-slot
        // array carries its answer out of the lambda.
        application.getSpeechAnnouncer(result -> answer[0] = result);
        assertTrue(MainScreenTimersTest.waitFor(() -> answer[0] == SpeechAnnouncer.BUSY));
    }
}
