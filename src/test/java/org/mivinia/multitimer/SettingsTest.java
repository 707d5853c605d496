/*
 * Drives the settings screen, MultiTimerPreference, the way a user does and checks the results in
 * the config preferences and on the main screen. openSettings() opens the screen from the main
 * screen's menu with the intent the menu sent. tap() and pick() press rows and list entries,
 * backToMain() returns a result and brings the main screen back, and addTimers() uses an earlier
 * launch to leave saved timers. Many settings only take effect after backToMain(), so the tests
 * check the main screen after that call.
 */
package org.mivinia.multitimer;

import static org.mivinia.multitimer.MainScreenStartTest.idle;
import static org.mivinia.multitimer.MainScreenStartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import app.debug.MenuListItemView;
import androidx.core.content.FileProvider;
import app.debug.TimerLog;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import net.margaritov.preference.colorpicker.ColorPickerDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.util.SeekBarPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, opened from the main screen's menu: one test a group of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings(): main and base are the main screen, settings is the open settings
     * screen, and config is the preference file both screens use.
     */
    ActivityController<? extends Activity> main;
    MultiTimerBase base;
    MultiTimerPreference settings;
    SharedPreferences config = RuntimeEnvironment.getApplication()
            .getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE);

    /** Launches the app and opens the settings from its menu; the main screen goes to the back. */
    void openSettings() throws Exception {
        main = MainScreenStartTest.launch();
        base = (MultiTimerBase) main.get();
        // The menu item starts the settings for a result; the recorded intent is taken from that
        // start and reused below.
        shadowOf(base).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(base).getNextStartedActivityForResult().intent;
        // The main screen is paused and stopped while the settings are on top, so backToMain() can
        // restart it.
        main.pause().stop();
        // Built with the menu's own intent, so the settings see what the main screen put into it.
        settings = Robolectric.buildActivity(MultiTimerPreference.class, intent).setup().get();
    }

    /** Leaves the settings: the main screen gets their result and comes back to the front. */
    void backToMain() {
        settings.finish();
        // A result from the settings is delivered to the main screen, which then reads the changed
        // settings.
        shadowOf(base).receiveResult(new Intent(base, MultiTimerPreference.class), Activity.RESULT_OK, null);
        // The restart and resume run the main screen's return path after the result.
        main.restart().resume();
    }

    /** An earlier run of the app adds timers of these titles to a group. */
    static void addTimers(String group, String... titles) throws Exception {
        ActivityController<? extends Activity> first = MainScreenStartTest.launch();
        MultiTimerBase before = (MultiTimerBase) first.get();
        // The group must exist before timers are put in it; the screen is destroyed afterwards, so
        // the next launch reads them back from storage.
        before.addTimerGroup(group);
        for (String title : titles) {
            TimerWidget w = new AlarmTimerWidget(before, before.newTimerId(), title);
            w.setGroup(group);
            before.addTimer(w, false);
        }
        first.pause().stop().destroy();
    }

    /** Taps the row of key in the screen that holds it (that screen must be open). */
    Preference tap(String key) {
        // Looks up the screen that holds the key from the root, so the nested screen that holds it
        // must already be open.
        PreferenceScreen screen = settings.findScreenForKey(null, key);
        // The row index comes from the key's position in that screen, so the tap reaches the same
        // click path as a real touch.
        screen.onItemClick(null, null, MultiTimerPreference.indexOfKey(screen, key), 0);
        // The returned preference is read after the idle, so it reflects what the click has done.
        idle();
        return settings.findPreference(key);
    }

    /** Picks the entry at index in the list dialog on top. */
    static void pick(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /** The media store's row (path, title) of a picked sound, whose file exists. */
    public static class AudioProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(projection);
            // Any projection other than the two-column one gets an empty cursor, so the ringtone
            // lookup finds nothing.
            if (projection.length != 2) {
                return row; // no system ringtones
            }
            File file = getContext().getFileStreamPath("bell.ogg");
            try {
                // The file is created, and left as it is if it already exists, so the returned
                // path points at a real file.
                file.createNewFile();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            row.addRow(new Object[] {file.getPath(), "Bell"});
            return row;
        }

        /**
         * Every call other than query is a fixed answer: the provider never inserts, deletes or
         * updates.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void alarmSettingsAreSavedAndUsedForNewAlarms() throws Exception {
        openSettings();
        // Tapping a nested screen opens it as its own dialog, which must be showing before its
        // rows are tapped.
        PreferenceScreen alarmScreen = (PreferenceScreen) tap("alarm_setting_prefscreen");
        assertTrue(alarmScreen.getDialog().isShowing());
        // "Custom…" opens the value/unit dialog; its OK adds the length to the list and chooses it
        tap("alarm_length");
        // Entry 6 is "Custom…", which opens the length dialog.
        pick(6);
        CustomAlarmLengthDialog custom = (CustomAlarmLengthDialog) ShadowDialog.getLatestDialog();
        custom.valuePicker.setValue(2);
        // A value of 2 with unit index 1 is saved as 120 seconds and shown as "2 min", so that
        // unit index means minutes.
        custom.unitPicker.setValue(1);
        press(custom, DialogInterface.BUTTON_POSITIVE);
        assertEquals("120", config.getString("alarm_length", null));
        assertEquals("2 min", settings.findPreference("alarm_length").getSummary().toString());
        // "Add sound" asks for the audio permission, then picks a sound
        tap("default_alarm_sound");
        // The neutral button is "Add sound", which first asks for the audio permission.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        // Drops the activity start that the permission request leaves, so the next start read is
        // the sound picker.
        shadowOf(settings).getNextStartedActivityForResult();
        // The grant comes back with request code 1, and the picker starts after it.
        settings.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pickIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        Robolectric.buildContentProvider(AudioProvider.class).create("media");
        Uri sound = Uri.parse("content://media/external/audio/media/7");
        // The player gets media data for this URI, 5000 ms long with no preparation delay, so the
        // preview can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(settings).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(sound));
        assertEquals(sound.toString(), config.getString("default_alarm_sound", null));
        // the slider sets the alarm stream's volume and previews the sound until the screen closes
        SeekBarPreference volume = (SeekBarPreference) settings.findPreference("alarm_volume");
        volume.seekBar.setProgress(3);
        // The value is saved only when the drag ends, and the alarm stream's volume is set to it.
        volume.onStopTrackingTouch(volume.seekBar);
        assertEquals(3, config.getInt("alarm_volume", 0));
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        MediaPlayer preview = settings.mediaPlayer;
        assertTrue(preview.isPlaying());
        // the added sound is listed with a menu whose "Delete" removes it; the choice falls back to silent
        tap("default_alarm_sound");
        AlertDialog sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is the added sound, right after the silent entry at row 0.
        MenuListItemView added = (MenuListItemView) sounds.getListView().getAdapter().getView(1, null, sounds.getListView());
        added.menuIcon.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's first item deletes the sound from the added list.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertFalse(base.app.addedUriList.contains(sound.toString()));
        // Deleting the chosen sound makes the saved choice an empty string, and the list checks
        // the silent entry.
        assertEquals("", config.getString("default_alarm_sound", null));
        assertEquals(0, sounds.getListView().getCheckedItemPosition());
        sounds.dismiss();
        // Turning on play-as-media makes the main screen use the music stream.
        tap("play_as_media");
        alarmScreen.getDialog().dismiss();
        idle();
        // Closing the nested screen clears its dialog, and the preview player is released after
        // that.
        assertNull(alarmScreen.getDialog());
        assertTrue(MainScreenTimersTest.waitFor(() -> shadowOf(preview).getState() == ShadowMediaPlayer.State.END));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        backToMain();
        // 120 s from the custom length is 120 × 1000 = 120000 ms on the main screen.
        assertEquals(120000, base.defaultAlarmLength);
        // The empty saved sound becomes a null URI on the main screen.
        assertNull(base.alarmSoundUri);
        assertEquals(AudioManager.STREAM_MUSIC, base.alarmStreamType);
    }

    @Test
    public void forceRingAndNoticeTapExplainThemselvesWithoutTheMainScreen() {
        // An empty intent opens the settings without the main screen, where these two options
        // explain themselves with a toast.
        settings = Robolectric.buildActivity(MultiTimerPreference.class, new Intent()).setup().get();
        tap("alarm_setting_prefscreen");
        tap("force_ring");
        assertEquals(settings.getString(R.string.force_ring_toast), ShadowToast.getTextOfLatestToast());
        tap("notif_prefscreen");
        tap("endnotif_dismiss_setting");
        // Entry 0 of the dismiss options shows the explanation toast.
        pick(0);
        assertEquals(settings.getString(R.string.exp_for_dismiss_end_notif_by_click), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultExtensionTimeIsSavedAndGivenToNewTimers() throws Exception {
        openSettings();
        tap("timer_prefscreen");
        ExtensionTimePreference ext = (ExtensionTimePreference) tap("def_ext_time");
        ext.extensionView.valuePicker1.setValue(30);
        ext.extensionView.valuePicker2.setValue(2);
        // The first unit picker keeps its default, which is saved as SECOND; unit index 1 on the
        // second picker is saved as MINUTE.
        ext.extensionView.unitPicker2.setValue(1);
        press((AlertDialog) ext.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Saved as unit and value pairs: single tap 30 seconds, then double tap 2 minutes.
        assertEquals("SECOND:30:MINUTE:2", config.getString("def_ext_time", null));
        assertEquals(settings.getString(R.string.current_value) + " " + settings.getString(R.string.single_tap)
                + " - 30Seconds, " + settings.getString(R.string.double_tap) + " - 2Minutes", ext.getSummary().toString());
        backToMain();
        // The add button opens the timer creator, whose params take the default extension time.
        base.addButton.performClick();
        TimerWidget.TimeSpan given = ((TimerCreatorDialog) ShadowDialog.getLatestDialog()).timerParams.extTime;
        assertEquals("SECOND:30:MINUTE:2", given.serialize());
    }

    @Test
    public void newTimerModeAndKeepingTheScreenOnFollowTheSettings() throws Exception {
        openSettings();
        tap("timer_prefscreen");
        tap("default_timer_mode");
        // Entry 1 of the default mode is the day mode, which the creator then checks.
        pick(1);
        tap("display_prefscreen");
        tap("sleep_control");
        // With entry 1 of the sleep option, the screen stays on only while a timer runs.
        pick(1);
        backToMain();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, base.getWindow().getAttributes().flags & keepOn);
        base.addButton.performClick();
        TimerCreatorDialog creator = (TimerCreatorDialog) ShadowDialog.getLatestDialog();
        assertTrue(creator.dayModeButton.isChecked());
        // Gives the new timer a non-zero length, so starting it makes a running timer.
        creator.timerPicker2.setValue1(1);
        creator.startButton.performClick();
        assertEquals(keepOn, base.getWindow().getAttributes().flags & keepOn);
        // The new timer's start button now stops it, so the keep-on flag is cleared again.
        MainScreenTimersTest.click(base.timers.get(0), R.id.start_button1);
        assertEquals(0, base.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void orderingAndDisplaySettingsChangeTheMainScreen() throws Exception {
        openSettings();
        tap("timer_prefscreen");
        tap("last_started_timer_top");
        assertTrue(config.getBoolean("last_started_timer_top", false));
        // With the last started timer kept on top, auto sort no longer applies and its row is
        // disabled.
        assertFalse(settings.findPreference("auto_sort").isEnabled());
        tap("display_prefscreen");
        TextSizePreference size = (TextSizePreference) tap("group_info_bar_text_size");
        size.picker.setValue(20);
        press((AlertDialog) size.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, config.getInt("group_info_bar_text_size", 0));
        // The summary is the shown label for 20, found by offsetting the value by the picker's
        // minimum.
        assertEquals(size.displayedValues[20 - size.minValue], size.getSummary().toString());
        tap("group_info_bar_text_align");
        // Entry 2 of the text align option sets the group bar's gravity to right.
        pick(2);
        tap("group_info_bar_loc");
        // Entry 1 of the location option hides the group bar.
        pick(1);
        backToMain();
        assertTrue(base.lastStartedTop);
        assertEquals(20f, base.groupBar.getTextSize(), 0.01f);
        assertEquals(View.GONE, base.groupBar.getVisibility());
        assertEquals(Gravity.RIGHT, base.groupBar.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void deletingAllTimersAndGroupsAndResettingNoticesActOnReturn() throws Exception {
        addTimers(MultiTimerBase.DEFAULT_GROUP, "Tea");
        addTimers("Work", "Report");
        openSettings();
        tap("timer_prefscreen");
        tap("d_a_tg");
        // Deleting all timers and groups needs a confirm; the actual deletion waits for the main
        // screen's return.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        tap("notif_prefscreen");
        tap("c_n_s_d_c");
        // Both requests are stored as flags for the main screen, which reads them on return and
        // then removes them.
        assertTrue(config.getBoolean("d_a_tg", false) && config.getBoolean("c_n_s_d_c", false));
        backToMain();
        assertEquals(Arrays.asList(MultiTimerBase.DEFAULT_GROUP), base.groupNames);
        assertEquals(0, base.timerContainer.getChildCount());
        // The default group stays with an empty id list, while the other group's list is gone.
        assertEquals("", base.timerPrefs.getString(MultiTimerBase.groupPrefKey(MultiTimerBase.DEFAULT_GROUP), null));
        assertNull(MultiTimerBase.getGroupTimerIds(base.timerPrefs, "Work"));
        assertFalse(config.contains("d_a_tg") || config.contains("c_n_s_d_c"));
        // Resetting the notice settings leaves the app's notice channels recreated, three of them.
        assertEquals(3, base.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }

    @Test
    public void sortTextSizeColorsAndStopwatchButtonShowOnReturn() throws Exception {
        addTimers(MultiTimerBase.DEFAULT_GROUP, "Tea", "Coffee");
        openSettings();
        TimerWidget tea = base.timers.get(0);
        // Sizes and color are read before the changes, so each later check compares against its
        // old value.
        int digits = tea.clock.digitTextSize;
        int button = base.stopWatch.startButton.getPaddingTop();
        int title = tea.titleView.getCurrentTextColor();
        tap("timer_prefscreen");
        tap("auto_sort");
        // Entry 2 of auto sort moves the first added timer, "Tea", to the second place.
        pick(2);
        tap("display_prefscreen");
        tap("text_size");
        pick(2);
        tap("sw_b_s");
        pick(1);
        tap("color_prefscreen");
        tap("color_theme");
        // A new color theme also changes the text color, which the check below compares with the
        // title's old color.
        pick(1);
        backToMain();
        assertEquals(1, base.timerContainer.indexOfChild(tea));
        assertTrue(tea.clock.digitTextSize > digits);
        assertTrue(base.stopWatch.startButton.getPaddingTop() > button);
        assertTrue(title != config.getInt("text_color", title));
        assertEquals(config.getInt("text_color", 0), tea.titleView.getCurrentTextColor());
    }

    @Test
    public void colorThemeAndSingleColorsAreSavedAndShown() throws Exception {
        openSettings();
        tap("color_prefscreen");
        tap("color_theme");
        pick(1);
        assertEquals(1, config.getInt("color_theme", 0));
        // Picking a theme writes its background and button colors to the config at once.
        assertEquals(0xFFF5F5F5, config.getInt("background_color", 0));
        assertEquals(0xFF2E7D32, config.getInt("timer_start_button_color", 0));
        tap("text_color");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.colorView.setColor(0xFF123456);
        // The picker's OK saves the color it shows.
        picker.okButton.performClick();
        assertEquals(0xFF123456, config.getInt("text_color", 0));
        backToMain();
        assertEquals(0xFFF5F5F5, ((ColorDrawable) base.contentLayout.getBackground()).getColor());
        assertEquals(0xFF123456, base.groupBar.getCurrentTextColor());
    }

    @Test
    public void timerDefaultsButtonsAndNotificationSettingsAreSaved() throws Exception {
        openSettings();
        tap("timer_prefscreen");
        DefaultTimerTitlePreference title = (DefaultTimerTitlePreference) tap("def_t_t");
        // The template is saved exactly as typed, including "%ind".
        title.titleEditText.setText("Tea %ind");
        press((AlertDialog) title.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tea %ind", config.getString("def_t_t", null));
        tap("button_prefscreen");
        tap("vol_up_b_a");
        // Entry 1 of the volume-up action is saved as "1" and shown as "No action".
        pick(1);
        assertEquals("1", config.getString("vol_up_b_a", null));
        assertEquals("No action", settings.findPreference("vol_up_b_a").getSummary().toString());
        tap("notif_prefscreen");
        // The option to show seconds depends on showing running timers, so it is enabled only
        // after that one is turned on.
        assertFalse(settings.findPreference("show_s_in_nr").isEnabled());
        tap("show_r_in_n");
        assertTrue(settings.findPreference("show_s_in_nr").isEnabled());
        tap("other_notif_settings");
        // The system's notice settings for this app are opened, with the package passed as an
        // extra.
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(settings.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap("notif_icon_color_prefscreen");
        tap("alarm_notif_color");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.colorView.setColor(0xFF00FF00);
        picker.okButton.performClick();
        assertEquals(0xFF00FF00, config.getInt("alarm_notif_color", 0));
        backToMain();
        assertEquals("Tea %ind", base.defaultTitleTemplate);
        // An alarm icon is requested before the color is read.
        base.app.getIconProvider().getAlarmIcon();
        assertEquals(0xFF00FF00, base.app.getIconProvider().alarmColor);
    }

    @Test
    public void historySettingsAndTheBackupViewer() throws Exception {
        // An empty backup log file exists, so the backup viewer has a file to open and delete.
        new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("event.log.back")).close();
        openSettings();
        tap("history_prefscreen");
        tap("e_t_conv");
        // The conversion option is on until tapped, and its HTML option depends on it.
        assertFalse(config.getBoolean("e_t_conv", true));
        assertFalse(settings.findPreference("e_t_html_c").isEnabled());
        EventHistoryTextSizePreference size = (EventHistoryTextSizePreference) tap("hist_t_s");
        size.textSizePicker.setValue(20);
        press((AlertDialog) size.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, config.getInt("hist_t_s", 0));
        tap("s_o_e_l_b");
        AlertDialog viewer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.ended_timer_log), shadowOf(viewer).getTitle().toString());
        // The viewer's neutral button deletes the backup log file.
        press(viewer, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(settings.getFileStreamPath("event.log.back").exists());
        backToMain();
        assertEquals(20, base.historyTextSize);
    }

    @Test
    public void diagnosticLogsCanBeEnabledViewedSentAndDeleted() throws Exception {
        // FileProvider keeps its roots in a static cache, which here still holds an earlier test's data directory
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        openSettings();
        tap("other_prefscreen");
        // The log actions stay disabled until logging is turned on.
        assertFalse(settings.findPreference("d_l").isEnabled());
        tap("e_l");
        assertTrue(config.getBoolean("e_l", false));
        assertTrue(settings.findPreference("v_m_l").isEnabled());
        // Logging is on, so this entry creates the log that the viewer and the sender use.
        TimerLog.log("main", "started");
        assertTrue(TimerLog.hasLog("main"));
        tap("v_m_l");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap("s_l");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The logs are zipped into the cache's tmp folder and shared through the app's
        // FileProvider under this URI.
        assertEquals("content://org.mivinia.multitimer.fileprovider/tmp/MultiTimerLogs.zip", zip.toString());
        assertTrue(new File(settings.getCacheDir(), "tmp/MultiTimerLogs.zip").length() > 0);
        tap("d_l");
        // Deleting needs a confirm, after which no log is left.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(TimerLog.hasLog("main"));
    }

    @Test
    public void shortcutBatterySettingsAndHelpPages() throws Exception {
        openSettings();
        tap("other_prefscreen");
        tap("s_b_o_s");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // from O the shortcut option is off; below O it asks the launcher for a shortcut
        assertFalse(settings.findPreference("c_o_i_s").isEnabled());
        settings.finish();
        // SDK 25 is below O, so the rebuilt screen enables the shortcut option; the finally block
        // puts the level back for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            settings = Robolectric.buildActivity(MultiTimerPreference.class, new Intent()).setup().get();
            tap("other_prefscreen");
            tap("c_o_i_s");
            press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The first broadcast the app sent is the launcher's shortcut request, which wraps an
        // intent to open MultiTimer with OLD_ICON set.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MultiTimer.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("OLD_ICON", false));
        // a help page, and a help link that opens the settings at the key it names
        tap("timer_prefscreen");
        tap("t_t_h");
        FullScreenWebDialog help = (FullScreenWebDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().endsWith("help_timer_title.html"));
        // A FOCUS_PREFERENCE link makes the main screen start the settings with this key; they
        // open on the nested screen that holds it.
        help.webView.getWebViewClient().shouldOverrideUrlLoading(help.webView, "x:FOCUS_PREFERENCE:alarm_length");
        Intent focus = shadowOf(base).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(MultiTimerPreference.class, focus).setup().get();
        assertTrue(((PreferenceScreen) settings.findPreference("alarm_setting_prefscreen")).getDialog().isShowing());
        // An OPEN_PREFERENCE link goes further and opens that preference's own dialog.
        help.webView.getWebViewClient().shouldOverrideUrlLoading(help.webView, "x:OPEN_PREFERENCE:default_alarm_sound");
        Intent open = shadowOf(base).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(MultiTimerPreference.class, open).setup().get();
        assertTrue(((RingtonePreference2) settings.findPreference("default_alarm_sound")).getDialog().isShowing());
    }
}
