/*
 * Runs the app's settings screen. It inflates R.xml.pref into the multitimer_config_data_001
 * preference file, then looks up each preference by key to set its summary and enabled state and
 * attach a listener. Those listeners keep summaries, dependent options, the alarm stream and its
 * volume, and the app's timer base in step as the user edits. The activity itself guards
 * mediaPlayer: volume changes, closing the alarm settings dialog and onStop call notifyAll on it,
 * which ends a short sound preview that a background thread is waiting out. Nested screens named
 * by the OPEN_PREFERENCE or FOCUS_PREFERENCE extras are found with findScreenForKey and
 * indexOfKey, then opened or scrolled to.
 */
package org.mivinia.multitimer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.mivinia.util.ImageListPreference;
import org.mivinia.util.NumberPickerPlusMsgPreference;
import org.mivinia.util.SeekBarPreference;

import app.debug.ActionDialogBase;
import app.debug.DoNotAskDialogBuilder;
import app.debug.FileUtils;
import app.debug.TimerList;
import app.debug.TimerLog;
import app.ui.DeleteBackupClickListener;
import app.ui.DismissClickListener;

/**
 * onSharedPreferenceChanged is the method this listener interface adds. It only gets changes
 * between onResume and onPause, because sharedPrefs registers and unregisters this activity there.
 */
public class MultiTimerPreference extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int ROOT_INDEX = 0;
    /**
     * Its checked state decides whether incCompTimePreference and incPauseTimePreference can be
     * used. onCreate assigns it before the first call to updateDependentPrefs.
     */
    public CheckBoxPreference activeFirstPreference;
    public CheckBoxPreference incCompTimePreference;
    public CheckBoxPreference incPauseTimePreference;
    /**
     * If either this checkbox or lastAlarmedTopPreference is checked, updateDependentPrefs
     * disables autoSortPreference.
     */
    public CheckBoxPreference lastStartedTopPreference;
    public CheckBoxPreference lastAlarmedTopPreference;
    public ListPreference autoSortPreference;
    /**
     * Holds the player of the latest volume preview. Each slider change puts a new player here. A
     * preview thread compares its own player with this field to see whether a newer preview has
     * started.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Its audioStreamType is kept equal to alarmStreamType, both when it is set up and when
     * play_as_media changes. onActivityResult writes the picked sound's title into its summary.
     */
    public RingtonePreference2 ringtonePreference;
    /**
     * onCreate assigns it just before the first updateExtTimeSummary call. After that the summary
     * is rebuilt whenever def_ext_time changes while the activity is resumed.
     */
    public ExtensionTimePreference extTimePreference;
    /**
     * This is the file chosen by name in onCreate, taken after inflation so it is the same store
     * the preferences write to.
     */
    public SharedPreferences sharedPrefs;
    public AudioManager audioManager;
    public SeekBarPreference alarmVolumePreference = (SeekBarPreference) findPreference("alarm_volume");
    /**
     * The stream that the volume slider sets and that previews play on. It is STREAM_MUSIC when
     * play_as_media is checked and STREAM_ALARM otherwise. onCreate reads it first, and the
     * play_as_media listener updates it.
     */
    public int alarmStreamType = AudioManager.STREAM_ALARM;
    /**
     * True while the alarm settings screen is open. Its click listener sets it, and its dialog's
     * dismiss listener and onDestroy clear it. While it is true, onStart tells the timer base
     * again that settings are shown.
     */
    public boolean alarmSettingsOpen = false;
    /**
     * When true, a denied permission result skips the dialog that points to the app info page.
     */
    public boolean permissionRationaleShown = false;
    /**
     * Gets the outcome of a permission request: false when the first result is a denial, true when
     * it is a grant.
     */
    public MultiTimerBase.ResultCallback permissionCallback = null;

    /**
     * Scans the screen's root adapter from the top and returns the adapter position of the first
     * entry whose key equals key. Returns -1 if nothing matches, including a null key, since
     * equals(null) is always false. Entries without a key are skipped. The result is meant to be
     * passed to ListView.setSelection or PreferenceScreen.onItemClick, which both take adapter
     * positions.
     */
    public static int indexOfKey(final PreferenceScreen pScreen, final String key) {
        Adapter adapter = pScreen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String foundKey = ((Preference) adapter.getItem(i)).getKey();
            if (null != foundKey && foundKey.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a home screen shortcut that launches MultiTimer with the OLD_ICON extra set to true.
     * From API 26 it asks ShortcutManager to pin a shortcut, and the system lets the user confirm.
     * Below API 26 it broadcasts the legacy launcher install intent, with the name, icon and
     * target intent carried as extras.
     */
    public final void createShortcut() {
        final MultiTimerApplication app = (MultiTimerApplication) getApplicationContext();

        Intent shortcutIntent = new Intent(Objects.requireNonNull(app), MultiTimer.class);
        // Every launch through this shortcut carries OLD_ICON as true in its intent.
        shortcutIntent.putExtra("OLD_ICON", true);

        // ACTION_MAIN makes the shortcut start MultiTimer the way a launcher entry does.
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        String shortCutString = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);

            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(app.getApplicationContext(), "shortcut-id")
                    .setShortLabel(shortCutString)
                    .setLongLabel(shortCutString)
                    .setIcon(Icon.createWithResource(app, R.drawable.ic_launcher_paid))
                    .setIntent(shortcutIntent)
                    .build();

            // The null IntentSender means no callback intent is sent back once the pin is
            // accepted.
            shortcutManager.requestPinShortcut(shortcutInfo, null);

        } else {
            // The legacy launcher reads the target intent, the label and the icon resource from
            // the extras of this broadcast.
            Intent installIntent = new Intent();
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            // application name
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutString);

            // icon
            Intent.ShortcutIconResource iconResource =
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher_paid);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // action to proceed
            installIntent.putExtra("duplicate", false);
            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            // The broadcast is sent from the application context, so it does not depend on this
            // activity staying alive.
            getApplicationContext().sendBroadcast(installIntent);
        }
    }

    /**
     * Depth-first search for the screen that directly lists an item whose key equals key. The
     * search starts at base_pScreen, or at the activity's root screen when base_pScreen is null.
     * Entries are checked in adapter order, and a nested screen is searched as soon as it is met,
     * so the first match in that order wins. Returns null when no screen holds the key, which is
     * always the case for a null key. onCreate uses it to find parents: the screen holding a
     * screen's own key is that screen's parent.
     */
    public final PreferenceScreen findScreenForKey(final PreferenceScreen base_pScreen, final String key) {
        PreferenceScreen pScreen;
        if (null == base_pScreen) {
            pScreen = getPreferenceScreen();
        } else {
            pScreen = base_pScreen;
        }

        Adapter adapter = pScreen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String foundKey = ((Preference) adapter.getItem(i)).getKey();
            if (null != foundKey && foundKey.equals(key)) {
                return pScreen;
            } else {
                // getClass().equals, not instanceof, so only items of exactly class
                // PreferenceScreen are descended into.
                if (adapter.getItem(i).getClass().equals(PreferenceScreen.class)) {
                    PreferenceScreen rScreen = findScreenForKey((PreferenceScreen) adapter.getItem(i), key);
                    if (null != rScreen) {
                        return rScreen;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recomputes two enabled states from the current checkbox values. Auto sort is usable only
     * when neither "last started on top" nor "last alarmed on top" is checked. The two
     * include-time options are usable only when active-first is checked. onCreate calls it once
     * all four checkboxes and the auto sort list are assigned, and onSharedPreferenceChanged calls
     * it again after any of the three controlling keys changes.
     */
    public final void updateDependentPrefs() {
        if (lastStartedTopPreference.isChecked() || lastAlarmedTopPreference.isChecked()) {
            autoSortPreference.setEnabled(false);
        } else {
            autoSortPreference.setEnabled(true);
        }

        if (activeFirstPreference.isChecked()) {
            incCompTimePreference.setEnabled(true);
            incPauseTimePreference.setEnabled(true);
        } else {
            incCompTimePreference.setEnabled(false);
            incPauseTimePreference.setEnabled(false);
        }
    }

    /**
     * Asks any app that handles ACTION_PICK on external audio to return a sound. The result
     * arrives in onActivityResult with request code 1, the only code handled there. If no app can
     * take the intent, an explanatory dialog is shown instead of failing.
     */
    public final void openRingtonePicker() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.failed_to_find_sound_picker_activity)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.show();
            ((TextView) (dialog.findViewById(android.R.id.message))).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Builds a summary such as "<current value> <single tap> - 5<unit>, <double tap> - 10<unit>".
     * The double tap part appears only when the second value is above 0. Formatting errors are
     * printed and do not stop the summary from being set.
     */
    public final void updateExtTimeSummary() {
        Preference summaryTarget = extTimePreference;
        StringBuilder summary = new StringBuilder().append(getString(R.string.current_value)).append(" ");
        ExtensionTimePreference pref = extTimePreference;
        String valueText = null;
        try {
            valueText = getString(R.string.single_tap) + " - "
                    + String.format("%d%s", Integer.valueOf(pref.extensionTime.firstValue), pref.extensionView.getUnitName(pref.extensionTime.firstUnit));
            // A second value of 0 or less means no double-tap extension, so only the single-tap
            // text is used.
            if (pref.extensionTime.secondValue > 0) {
                valueText = valueText + ", " + getString(R.string.double_tap) + " - "
                        + String.format("%d%s", Integer.valueOf(pref.extensionTime.secondValue), pref.extensionView.getUnitName(pref.extensionTime.secondUnit));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        summaryTarget.setSummary(summary.append(valueText).toString());
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request code 1 belongs to the picker from openRingtonePicker. Other codes, cancelled
        // results and results without a URI change nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // If RingtoneManager cannot build a Ringtone from the URI, the URI is not
                    // stored and the previous sound stays selected.
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    if (ringtone != null) {
                        ringtonePreference.setSummary(ringtone.getTitle(this));
                        Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        // Written under default_alarm_sound, the key the ringtone preference and
                        // the volume preview both read, so the new sound is used by the next
                        // preview.
                        editor.putString("default_alarm_sound", uri.toString());
                        MultiTimerBase.commitEditor(editor);

                        final MultiTimerApplication app = (MultiTimerApplication) getApplicationContext();
                        // The picked URI is also handed to the application object.
                        app.addUri(uri);
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name must be set before addPreferencesFromResource. Then every inflated
        // preference reads its stored value from, and writes changes to, this file rather than the
        // default preference file.
        getPreferenceManager().setSharedPreferencesName("multitimer_config_data_001");

        addPreferencesFromResource(R.xml.pref);
        sharedPrefs = getPreferenceManager().getSharedPreferences();

        // Fills CustomAlarmLengthDialog.keys and values from the stored data. The alarm length
        // list below copies both right after, so this call must come first.
        CustomAlarmLengthDialog.load(this, sharedPrefs);

        // set up alarm length list
        ListPreference lAlarmedLengthPreference = (ListPreference) findPreference("alarm_length");
        lAlarmedLengthPreference.setEntries(CustomAlarmLengthDialog.keys.toArray(new CharSequence[]{}));
        lAlarmedLengthPreference.setEntryValues(CustomAlarmLengthDialog.values.toArray(new CharSequence[]{}));
        // getEntry returns null when the stored value matches none of the loaded values. The list
        // then falls back to "10" and reads the entry again, so the summary shows a title when
        // "10" is one of the values.
        CharSequence title = lAlarmedLengthPreference.getEntry();
        if (null == title) {
            lAlarmedLengthPreference.setValue("10");
            title = lAlarmedLengthPreference.getEntry();
        }
        lAlarmedLengthPreference.setSummary(title);
        lAlarmedLengthPreference.setOnPreferenceChangeListener(new AlarmLengthChangeListener(this, lAlarmedLengthPreference));

        // set up vibration mode list
        ListPreference lVModePreference = (ListPreference) findPreference("vibration_mode");
        // Each list from here on starts with its current entry text as the summary. The listener
        // class attached to it handles the summary after later changes.
        lVModePreference.setSummary(lVModePreference.getEntry());
        lVModePreference.setOnPreferenceChangeListener(new ListVibrationSummaryUpdater());

        // set up color label mode list
        ListPreference lColorLabelModePreference = (ListPreference) findPreference("timer_colorlabel_mode");
        lColorLabelModePreference.setSummary(lColorLabelModePreference.getEntry());
        lColorLabelModePreference.setOnPreferenceChangeListener(new ListUnitSummaryListener());

        // set up alarming first checkbox
        CheckBoxPreference alarmingFirstPreference = (CheckBoxPreference) findPreference("alarming_first");

        // set up active first checkbox
        activeFirstPreference = (CheckBoxPreference) findPreference("active_first");

        // set up active timers preferences
        incCompTimePreference = (CheckBoxPreference) findPreference("inc_comp_t");
        incPauseTimePreference = (CheckBoxPreference) findPreference("inc_pause_t");

        // set up last started on top checkbox
        lastStartedTopPreference = (CheckBoxPreference) findPreference("last_started_timer_top");

        // set up last alarmed on top checkbox
        lastAlarmedTopPreference = (CheckBoxPreference) findPreference("last_alarmed_timer_top");

        // set up auto sort list
        autoSortPreference = (ListPreference) findPreference("auto_sort");
        autoSortPreference.setSummary(autoSortPreference.getEntry());
        autoSortPreference.setOnPreferenceChangeListener(new ListChoiceSummaryUpdater2());


        // Must come after all four checkboxes and autoSortPreference are assigned, because it
        // reads three of them and enables or disables the rest.
        updateDependentPrefs();

        // turn screen on checkbox
        CheckBoxPreference turnScreenOnPreference = (CheckBoxPreference) findPreference("turn_screen_on");

        // set up ended notice list
        ListPreference lEndedNotifPreference = (ListPreference) findPreference("a_notif");
        lEndedNotifPreference.setSummary(lEndedNotifPreference.getEntry());
        lEndedNotifPreference.setOnPreferenceChangeListener(new ListDisplaySummaryUpdater());

        ListPreference lOverlayPreference = (ListPreference) findPreference("show_o_l_m");
        CheckBoxPreference batteryAlignFlagPreference = (CheckBoxPreference) findPreference("b_a_t_f");
        // The battery align checkbox decides which list can be used. When checked, only the
        // overlay list is enabled. When unchecked, only the ended notice list is.
        // MutualExclusionListener gets both lists so it can flip them when the box changes.
        if (batteryAlignFlagPreference.isChecked()) {
            lEndedNotifPreference.setEnabled(false);
            lOverlayPreference.setEnabled(true);
        } else {
            lEndedNotifPreference.setEnabled(true);
            lOverlayPreference.setEnabled(false);
        }
        batteryAlignFlagPreference.setOnPreferenceChangeListener(new MutualExclusionListener(lEndedNotifPreference, lOverlayPreference));

        // set up overlay mode
        lOverlayPreference.setSummary(lOverlayPreference.getEntry());
        lOverlayPreference.setOnPreferenceChangeListener(new ListRepeatSummaryUpdater2());

        // set up timer layout list
        ListPreference lTimerLayoutPreference = (ListPreference) findPreference("t_pos");
        lTimerLayoutPreference.setSummary(lTimerLayoutPreference.getEntry());
        lTimerLayoutPreference.setOnPreferenceChangeListener(new ListRepeatSummaryUpdater());

        // set up text size list
        ListPreference lTextSizePreference = (ListPreference) findPreference("text_size");
        lTextSizePreference.setSummary(lTextSizePreference.getEntry());
        lTextSizePreference.setOnPreferenceChangeListener(new ListEntrySummaryUpdater2());

        // set up event text size list
        ListPreference lETextSizePreference = (ListPreference) findPreference("e_text_size");
        lETextSizePreference.setSummary(lETextSizePreference.getEntry());
        lETextSizePreference.setOnPreferenceChangeListener(new ListPreferenceSummaryListener());

        // set up event text size fine tune picker
        NumberPickerPlusMsgPreference lEtsFineTunePreference = (NumberPickerPlusMsgPreference) findPreference("ets_tweak");
        // The summary is the displayed text at the index of the stored value. It relies on
        // indexOfValue finding currentValue among the picker's values. The timer size picker below
        // is set up the same way.
        lEtsFineTunePreference.setSummary(lEtsFineTunePreference.displayedValues[lEtsFineTunePreference.indexOfValue(lEtsFineTunePreference.currentValue)]);
        lEtsFineTunePreference.setOnPreferenceChangeListener(new NumberPickerSummaryListener());

        // set up timer text size tweak picker
        NumberPickerPlusMsgPreference lTsFineTunePreference = (NumberPickerPlusMsgPreference) findPreference("ts_tweak");
        lTsFineTunePreference.setSummary(lTsFineTunePreference.displayedValues[lTsFineTunePreference.indexOfValue(lTsFineTunePreference.currentValue)]);
        lTsFineTunePreference.setOnPreferenceChangeListener(new NumberPickerSummaryUpdater());

        // set up screen brightness list
        ListPreference lScreenBrightnessPreference = (ListPreference) findPreference("sw_b_s");
        lScreenBrightnessPreference.setSummary(lScreenBrightnessPreference.getEntry());
        lScreenBrightnessPreference.setOnPreferenceChangeListener(new ListEntrySummaryListener());

        // set up alarm background animation list
        ListPreference lAnimationPreference = (ListPreference) findPreference("default_alarm_anim");
        {
            final String currentValue = lAnimationPreference.getValue();
            // A stored "4" is written back as "0" before the entry is read, so both the summary
            // and the stored value show "0"'s entry.
            if (null != currentValue && currentValue.equals("4")) { // check old values
                lAnimationPreference.setValue("0");
            }
        }
        lAnimationPreference.setSummary(lAnimationPreference.getEntry());
        lAnimationPreference.setOnPreferenceChangeListener(new ListFormatSummaryListener());

        // Read before the ringtone preference and the volume slider are set up, since both use
        // this stream.
        alarmStreamType = getPreferenceManager().getSharedPreferences().getBoolean("play_as_media", false)? AudioManager.STREAM_MUSIC:AudioManager.STREAM_ALARM;

        // create ringtone manager for later use
        final String defaultAlarmUriString = getPreferenceManager().getSharedPreferences().getString("default_alarm_sound", null);
        ringtonePreference = (RingtonePreference2) findPreference("default_alarm_sound");
        ringtonePreference.audioStreamType = alarmStreamType;
        ringtonePreference.host = new RingtoneSelectionListener(this);

        // With no stored value, the summary from the XML stays. An empty string means silent. Any
        // other value shows the title of the ringtone it resolves to. A value that resolves to no
        // ringtone is removed from the file, and the summary is left as it was.
        if (null != defaultAlarmUriString) {
            if (0 == defaultAlarmUriString.length()) {
                ringtonePreference.setSummary(getResources().getString(R.string.silent));
            } else {
                final Uri defaultAlarmUri = Uri.parse(defaultAlarmUriString);
                Ringtone ringtone = null;
                if (null != defaultAlarmUri) {
                    ringtone = RingtoneManager.getRingtone(MultiTimerPreference.this, defaultAlarmUri);
                }
                if (null != ringtone) {
                    ringtonePreference.setSummary(ringtone.getTitle(this));
                } else {
                    Editor editor = getPreferenceManager().getSharedPreferences().edit();
                    editor.remove("default_alarm_sound");
                    // commit writes at once, so the removal is done before any listener reads
                    // default_alarm_sound again.
                    editor.commit();
                }
            }
        }
        // An empty string shows the silent label. Any other value is shown by its ringtone title,
        // or keeps the old summary when it resolves to no ringtone. Every change is accepted.
        ringtonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                RingtonePreference2 ringtonePreference = (RingtonePreference2) preference;

                if (null != newValue) {
                    if (((String) newValue).length() == 0) {
                        ringtonePreference.setSummary(getResources().getString(R.string.silent));
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(MultiTimerPreference.this, Uri.parse((String) newValue));
                        if (null != ringtone) {
                            ringtonePreference.setSummary(ringtone.getTitle(MultiTimerPreference.this));
                        }
                    }

                }
                return true;
            }
        });

        // The slider's range comes from the maximum volume of the stream chosen above. Example: a
        // stream whose maximum is 7 gives a slider from 0 to 7.
        alarmVolumePreference = (SeekBarPreference) findPreference("alarm_volume");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxAlarmVol = audioManager.getStreamMaxVolume(alarmStreamType);
        alarmVolumePreference.maxValue = maxAlarmVol;
        // The seek bar view exists only once the preference has been displayed. Here its maximum
        // is set only if the view is already there, and the maxValue field covers the case where
        // it is not.
        if (null != alarmVolumePreference.seekBar) {
            alarmVolumePreference.seekBar.setMax(maxAlarmVol);
        }

        // With the override off, the slider shows the stream's current system volume instead of
        // the stored alarm_volume.
        if (!getPreferenceManager().getSharedPreferences().getBoolean("override_system_volume", true)) {
            int currSystemVol = audioManager.getStreamVolume(alarmStreamType);
            alarmVolumePreference.setCurrentValue(currSystemVol);
        }

        // Each slider change applies the new level to the stream and then plays up to two seconds
        // of the stored alarm sound at that level. Any earlier preview thread is woken first, so
        // overlapping previews do not pile up.
        alarmVolumePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // notifyAll wakes a preview thread that is still in its timed wait, and that
                // thread then stops and releases its own player. It needs the activity's monitor,
                // hence the synchronized block.
                synchronized (MultiTimerPreference.this) {
                    if (null != mediaPlayer) {
                        MultiTimerPreference.this.notifyAll();
                    }
                }

                try {
                    // With no sound manager, the level goes straight to AudioManager with no
                    // flags, so no system volume panel appears. Otherwise the sound manager sets
                    // it, again with its last argument false.
                    AlarmSoundManager sm = ((MultiTimerApplication) getApplication()).getSoundManager();
                    if (null == sm) {
                        audioManager.setStreamVolume(alarmStreamType, (Integer) newValue, 0);
                    } else {
                        sm.setVolume(alarmStreamType, (Integer) newValue, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If setting the volume fails, the new slider value is still accepted, but no
                    // preview is played.
                    return true;
                }

                final String existingUriString = getPreferenceManager().getSharedPreferences().getString("default_alarm_sound", null);
                // A null stored sound means there is nothing to preview. An empty string is still
                // passed to the player, and the failure is caught below.
                if (null == existingUriString) {
                    return true;
                } else {
                    long delay = 0;

                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(MultiTimerPreference.this, Uri.parse(existingUriString));
                        mediaPlayer.setAudioStreamType(alarmStreamType);
                        mediaPlayer.prepare();
                        // getDuration is in milliseconds, and the preview wait is capped at 2000.
                        // Example: a 5000 ms sound is cut off after 2000 ms, while an 800 ms sound
                        // plays its full 800.
                        delay = mediaPlayer.getDuration();
                        if (delay > 2000) {
                            delay = 2000;
                        }

                        // A zero duration releases the player and returns before start, so nothing
                        // plays and no stop thread is started.
                        if (0 == delay) {
                            mediaPlayer.release();
                            return true;
                        } else {
                            mediaPlayer.setLooping(false);
                            mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        // Any failure while loading or starting the player releases it and still
                        // accepts the slider value.
                        Log.e("TimerWidget", Log.getStackTraceString(e));
                        mediaPlayer.release();
                        return true;
                    }

                    final long stopDelay = delay;
                    // The field is read once, before the thread starts, so stop, reset and release
                    // all act on this change's player even if a later volume change assigns a new
                    // one to mediaPlayer. A thread that finds a newer player there stops its own
                    // at once.
                    final MediaPlayer player = mediaPlayer;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // wait releases the monitor while sleeping. That lets the volume
                                // listener, the dialog dismiss listener and onStop take the
                                // monitor and call notifyAll, ending the wait before stopDelay
                                // runs out.
                                synchronized (MultiTimerPreference.this) {
                                    if (player == mediaPlayer) {
                                        MultiTimerPreference.this.wait(stopDelay);
                                    }
                                    if (null != player) {
                                        try {
                                            // stop throws IllegalStateException when the player's
                                            // state does not allow stopping. The exception is
                                            // swallowed, so reset and release still run.
                                            player.stop();
                                        } catch (IllegalStateException e) {
                                            // not playing any more
                                        }

                                        player.reset();
                                        player.release();
                                    }
                                }
                            } catch (InterruptedException aE) {
                                // ignore
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })).start();

                    return true;
                }
            }

        });

        // alarm settings open
        PreferenceScreen alarmSettingsPreference = (PreferenceScreen) findPreference("alarm_setting_prefscreen");
        // Opening the alarm settings screen marks it open, tells the timer base settings are
        // shown, and reloads the slider. It also hooks the screen's dialog so that closing it
        // reverses these steps.
        alarmSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                alarmSettingsOpen = true;
                final MultiTimerApplication app = (MultiTimerApplication) getApplicationContext();
                MultiTimerBase tb = app.timerBase;
                if (null != tb) {
                    // true is passed when the screen opens. onStart passes the same value when the
                    // activity comes back while the screen is still open.
                    tb.onSettingsShown(true);
                }

                // With the override on, the slider is reset to the stored alarm_volume every time
                // the screen opens, so it shows the app's level rather than the system's.
                if (getPreferenceManager().getSharedPreferences().getBoolean("override_system_volume", true)) {
                    int alarmVolume = getPreferenceManager().getSharedPreferences().getInt("alarm_volume", 0);
                    alarmVolumePreference.setCurrentValue(alarmVolume);
                }

                // Only a dialog that already exists when this click arrives gets the dismiss
                // listener below.
                Dialog dlg = alarmSettingsPreference.getDialog();
                if (null != dlg) {
                    // Closing the alarm settings dialog clears the open flag and wakes a waiting
                    // preview thread, so the sound does not outlive the screen. It then tells the
                    // timer base that settings are hidden, passing false. The screen's own
                    // dismiss handling, which this listener replaces, is passed the dismissal.
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alarmSettingsPreference.onDismiss(dialog);
                            alarmSettingsOpen = false;
                            synchronized (MultiTimerPreference.this) {
                                if (null != mediaPlayer) {
                                    MultiTimerPreference.this.notifyAll();
                                }
                            }

                            MultiTimerBase tb = ((MultiTimerApplication) getApplicationContext()).timerBase;
                            if (tb != null) {
                                tb.onSettingsHidden(false);
                            }
                        }
                    });
                }

                // Returning false lets the screen carry on with its own click handling, which is
                // what opens it.
                return false;
            }
        });

        // play alarm sound on the media stream
        CheckBoxPreference usePlayerTypePreference = (CheckBoxPreference) findPreference("play_as_media");
        // Switching play_as_media moves the alarm to the other stream. When overriding system
        // volume, it keeps the slider at the same fraction of the new maximum, then writes the
        // resulting level to that stream.
        usePlayerTypePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean useMedia = (boolean) newValue;
                int oldStreamType = alarmStreamType;
                if (useMedia) {
                    alarmStreamType = AudioManager.STREAM_MUSIC;
                } else {
                    alarmStreamType = AudioManager.STREAM_ALARM;
                }

                // If the stream did not change, no volume is recomputed or written. Only the
                // ringtone stream is updated below.
                if (oldStreamType != alarmStreamType) {
                    int oldMaxVolume = audioManager.getStreamMaxVolume(oldStreamType);
                    int newMaxVolume = audioManager.getStreamMaxVolume(alarmStreamType);

                    // adjust new stream volume
                    int newStreamVolume = 0;
                    // With the override off, the slider shows the new stream's current system
                    // volume, and that same level is written back to the stream.
                    if (!getPreferenceManager().getSharedPreferences().getBoolean("override_system_volume", true)) {
                        newStreamVolume = audioManager.getStreamVolume(alarmStreamType);
                        alarmVolumePreference.setCurrentValue(newStreamVolume);
                    } else {
                        // Equal maximum volumes leave the slider where it is.
                        if (oldMaxVolume == newMaxVolume) {
                            // do nothing
                        } else {
                            // reset new stream max volume and set new volume value to keep ratio
                            int alarmVolume = getPreferenceManager().getSharedPreferences().getInt("alarm_volume", 0);
                            alarmVolumePreference.maxValue = newMaxVolume;
                            if (null != alarmVolumePreference.seekBar) {
                                alarmVolumePreference.seekBar.setMax(newMaxVolume);
                            }
                            // Rescales the stored volume to the new range, rounding to nearest.
                            // Example: stored 5 with an old maximum of 7 and a new maximum of 15
                            // gives 5*15/7 = 10.71, plus 0.5 is 11.21, which the cast makes 11.
                            newStreamVolume = (int) ((float) alarmVolume * newMaxVolume / oldMaxVolume + 0.5);
                            alarmVolumePreference.setCurrentValue(newStreamVolume);
                        }
                    }

                    // The new level goes through the sound manager when there is one, and
                    // otherwise straight to AudioManager, the same way the slider listener does
                    // it.
                    try {
                        AlarmSoundManager sm = ((MultiTimerApplication) getApplication()).getSoundManager();
                        if (null == sm) {
                            audioManager.setStreamVolume(alarmStreamType, newStreamVolume, 0);
                        } else {
                            sm.setVolume(alarmStreamType, newStreamVolume, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }

                }

                // After this, sounds previewed from the ringtone preference play on the new
                // stream.
                if (null != ringtonePreference) {
                    ringtonePreference.audioStreamType = alarmStreamType;
                }

                return true;
            }
        });


        // set up ending timer mode list
        ListPreference lEndingTimerModePreference = (ListPreference) findPreference("end_time_mode");
        lEndingTimerModePreference.setSummary(lEndingTimerModePreference.getEntry());
        lEndingTimerModePreference.setOnPreferenceChangeListener(new ListOrderSummaryListener());

        // set up finished timer title list
        ListPreference lEndingTimerTitlePreference = (ListPreference) findPreference("e_n_t");
        lEndingTimerTitlePreference.setSummary(lEndingTimerTitlePreference.getEntry());
        lEndingTimerTitlePreference.setOnPreferenceChangeListener(new ListLayoutSummaryListener());

        ListPreference lSbceGapPreference = (ListPreference) findPreference("m_sb_ce_g");
        // The summary template takes the stored value as its argument. The listener below fills
        // the same template with the new value, so the summary always shows the value being saved.
        lSbceGapPreference.setSummary(getString(R.string.min_startbutton_clickevent_gap_summary, lSbceGapPreference.getValue()));
        lSbceGapPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lSbceGapPreference = (ListPreference) preference;
                lSbceGapPreference.setSummary(String.format(getString(R.string.min_startbutton_clickevent_gap_summary), (String) newValue));
                return true;
            }
        });

        // color picker


        ColorPickerPreference textColorPreference = (ColorPickerPreference) findPreference("text_color");
        ColorPickerPreference text2ColorPreference = (ColorPickerPreference) findPreference("text2_color");
        ColorPickerPreference runningTimeColorPreference = (ColorPickerPreference) findPreference("running_time_color");
        ColorPickerPreference nonRunningTimeColorPreference = (ColorPickerPreference) findPreference("non_running_time_color");
        ColorPickerPreference endedTimeColorPreference = (ColorPickerPreference) findPreference("ended_time_color");
        ColorPickerPreference actionBarBackgroundColorPreference = (ColorPickerPreference) findPreference("action_bar_background_color");
        ColorPickerPreference actionBarForegroundColorPreference = (ColorPickerPreference) findPreference("action_bar_foreground_color");
        ColorPickerPreference timerActionButtonColorPreference = (ColorPickerPreference) findPreference("timer_action_button_color");
        ColorPickerPreference timerTimeFrameColorPreference = (ColorPickerPreference) findPreference("timer_time_frame_color");
        ColorPickerPreference timerStartButtonColorPreference = (ColorPickerPreference) findPreference("timer_start_button_color");
        ColorPickerPreference timerPauseButtonColorPreference = (ColorPickerPreference) findPreference("timer_pause_button_color");
        ColorPickerPreference timerResumeButtonColorPreference = (ColorPickerPreference) findPreference("timer_resume_button_color");
        ColorPickerPreference timerResetButtonColorPreference = (ColorPickerPreference) findPreference("timer_reset_button_color");
        ColorPickerPreference backgroundColorPreference = (ColorPickerPreference) findPreference("background_color");

        // set up color theme change listener
        ImageListPreference colorThemePreference = (ImageListPreference) findPreference("color_theme");
        // Applies a colour theme to every colour preference. It finds the list item whose value
        // equals the chosen theme, uses that item's position to get a style from
        // R.array.color_theme_styles, and reads its colours through R.styleable.ColorTheme. A
        // null value changes nothing and is still accepted.
        colorThemePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                if (null == newValue) {
                    // do nothing
                } else {
                    // newValue is cast to int, so the theme list must report integer values. These
                    // are compared with each item's value field.
                    final int theme = (int) newValue;
                    ImageListPreference ilPref = (ImageListPreference) preference;
                    final Editor editor = sharedPrefs.edit();
                    final TypedArray typedArray = getResources().obtainTypedArray(R.array.color_theme_styles);
                    ArrayList items = ilPref.items;
                    int themeIndex = -1;
                    for (int i = 0; i < items.size(); i++) {
                        if (((ImageListPreference.ListItem) items.get(i)).value == theme) {
                            themeIndex = i;
                            break;
                        }
                    }
                    final int id = typedArray.getResourceId(themeIndex, -1);
                    typedArray.recycle();
                    // Positions in R.styleable.ColorTheme used below: 0 action bar background, 1 action bar
                    // foreground, 2 background, 3 ended time, 4 non-running time, 5 running time,
                    // 6 second text, 7 text, 8 action button, 9 time frame, 10 pause, 11 reset, 12
                    // resume, 13 start. Each falls back to its default colour resource when the
                    // style lacks it.
                    final TypedArray a = getApplicationContext().obtainStyledAttributes(id, R.styleable.ColorTheme);
                    final int backgroundColor = a.getColor(2, getResources().getColor(R.color.default_background_color));
                    backgroundColorPreference.setColor(backgroundColor);
                    final int textColor = a.getColor(7, getResources().getColor(R.color.default_text_color));
                    textColorPreference.setColor(textColor);
                    // The second text colour falls back to the theme's main text colour, not to a
                    // resource default, so a theme that sets only the text colour gives both texts
                    // the same colour.
                    text2ColorPreference.setColor(a.getColor(6, textColor));
                    runningTimeColorPreference.setColor(a.getColor(5, getResources().getColor(R.color.default_running_time_color)));
                    nonRunningTimeColorPreference.setColor(a.getColor(4, getResources().getColor(R.color.default_non_running_time_color)));
                    endedTimeColorPreference.setColor(a.getColor(3, getResources().getColor(R.color.default_ended_time_color)));
                    actionBarBackgroundColorPreference.setColor(a.getColor(0, getResources().getColor(R.color.default_action_bar_background_color)));
                    actionBarForegroundColorPreference.setColor(a.getColor(1, getResources().getColor(R.color.default_action_bar_foreground_color)));
                    timerActionButtonColorPreference.setColor(a.getColor(8, getResources().getColor(R.color.default_timer_action_button_color)));
                    timerTimeFrameColorPreference.setColor(a.getColor(9, getResources().getColor(R.color.default_timer_time_frame_color)));
                    timerStartButtonColorPreference.setColor(a.getColor(13, getResources().getColor(R.color.default_timer_start_button_color)));
                    timerPauseButtonColorPreference.setColor(a.getColor(10, getResources().getColor(R.color.default_timer_pause_button_color)));
                    timerResumeButtonColorPreference.setColor(a.getColor(12, getResources().getColor(R.color.default_timer_resume_button_color)));
                    timerResetButtonColorPreference.setColor(a.getColor(11, getResources().getColor(R.color.default_timer_reset_button_color)));
                    a.recycle();

                    editor.commit();

                }
                return true;
            }
        });

        // sleep control summary
        ListPreference sleepControlPreference = (ListPreference) findPreference("sleep_control");
        // Like the other lists here, the summary starts as the current entry and is then kept up
        // to date by its listener.
        sleepControlPreference.setSummary(sleepControlPreference.getEntry());
        sleepControlPreference.setOnPreferenceChangeListener(new ListSoundSummaryListener());

        // ended timer notification summary
        ListPreference endedNotificationPreference = (ListPreference) findPreference("ended_notif");
        endedNotificationPreference.setSummary(endedNotificationPreference.getEntry());
        endedNotificationPreference.setOnPreferenceChangeListener(new ListSummaryUpdater());

        // app notification mode
        ListPreference appNotificationModePreference = (ListPreference) findPreference("app_notif");
        appNotificationModePreference.setSummary(appNotificationModePreference.getEntry());
        appNotificationModePreference.setOnPreferenceChangeListener(new ListValueSummaryUpdater2());

        // max event logging list
        ListPreference maxEventLoggingPreference = (ListPreference) findPreference("max_event_logging");
        maxEventLoggingPreference.setSummary(maxEventLoggingPreference.getEntry());
        maxEventLoggingPreference.setOnPreferenceChangeListener(new ListSelectionSummaryUpdater());

        // start mode list
        ListPreference startModePreference = (ListPreference) findPreference("start_mode");
        startModePreference.setSummary(startModePreference.getEntry());
        startModePreference.setOnPreferenceChangeListener(new ListFormatSummaryUpdater2());

        // create button position
        ListPreference createButtonPositionPreference = (ListPreference) findPreference("create_button_position");
        createButtonPositionPreference.setSummary(createButtonPositionPreference.getEntry());
        createButtonPositionPreference.setOnPreferenceChangeListener(new ListLayoutSummaryUpdater2());

        // default timer mode list
        ListPreference defaultTimerModePreference = (ListPreference) findPreference("default_timer_mode");
        defaultTimerModePreference.setSummary(defaultTimerModePreference.getEntry());
        defaultTimerModePreference.setOnPreferenceChangeListener(new ListThemeSummaryUpdater());

        // default link timing list
        ListPreference defaultLinkTimingPreference = (ListPreference) findPreference("default_link_timing");
        defaultLinkTimingPreference.setSummary(defaultLinkTimingPreference.getEntry());
        defaultLinkTimingPreference.setOnPreferenceChangeListener(new ListStyleSummaryUpdater());

        // total elapsed time format
        ListPreference totalElapsedTimeFormatPreference = (ListPreference) findPreference("total_elapsed_format");
        totalElapsedTimeFormatPreference.setSummary(totalElapsedTimeFormatPreference.getEntry());
        totalElapsedTimeFormatPreference.setOnPreferenceChangeListener(new ListOrderSummaryUpdater2());

        // notice text format
        ListPreference endedTimerTextFormatPreference = (ListPreference) findPreference("notif_t_f");
        endedTimerTextFormatPreference.setSummary(endedTimerTextFormatPreference.getEntry());
        endedTimerTextFormatPreference.setOnPreferenceChangeListener(new ListFontSummaryUpdater());

        // app and stack title format
        ListPreference appAndStackTitlePreference = (ListPreference) findPreference("s_t_r_t");
        appAndStackTitlePreference.setSummary(appAndStackTitlePreference.getEntry());
        appAndStackTitlePreference.setOnPreferenceChangeListener(new ListEntrySummaryUpdater());

        // ringing timer text format
        ListPreference ringingTimerTextFormatPreference = (ListPreference) findPreference("t_r_t_f");
        ringingTimerTextFormatPreference.setSummary(ringingTimerTextFormatPreference.getEntry());
        ringingTimerTextFormatPreference.setOnPreferenceChangeListener(new ListSummaryRefresher());

        // blink running timer list
        ListPreference blinkRunningTimerPreference = (ListPreference) findPreference("timer_blink_running");
        blinkRunningTimerPreference.setSummary(blinkRunningTimerPreference.getEntry());
        blinkRunningTimerPreference.setOnPreferenceChangeListener(new ListDisplaySummaryListener());

        // blink paused timer list
        ListPreference blinkPausedTimerPreference = (ListPreference) findPreference("timer_blink_paused");
        blinkPausedTimerPreference.setSummary(blinkPausedTimerPreference.getEntry());
        blinkPausedTimerPreference.setOnPreferenceChangeListener(new ListChoiceSummaryListener());


        // force ring button
        CheckBoxPreference forceRingPreference = (CheckBoxPreference) findPreference("force_ring");
        forceRingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Only turning the option on shows the hint. Turning it off is accepted without a
                // message.
                boolean overlayReq = (boolean) newValue;
                if (overlayReq) {
                    synchronized (MultiTimerPreference.this) {
                        final MultiTimerApplication app = (MultiTimerApplication) getApplicationContext();
                        final MultiTimerBase tb = app.timerBase;

                        if (null != tb && null != tb.balloonTooltip) // error dialog or overlay of action selection is shown
                        {
                            try {
                                // The hint is anchored to the decor view of the dialog of the
                                // screen that lists force_ring. Any failure there, such as that
                                // screen having no dialog, skips the hint, and the change is still
                                // accepted.
                                PreferenceScreen pScreen = findScreenForKey(null, "force_ring");
                                if (null != pScreen) {
                                    tb.balloonTooltip.showInfo(pScreen.getDialog().getWindow().getDecorView(), R.string.force_ring_toast);
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        } else {
                            // Without a tooltip from the timer base, a long toast shows the same
                            // text.
                            Toast.makeText(preference.getContext(), R.string.force_ring_toast, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

        });


        CheckBoxPreference useAlarmClockPreference = (CheckBoxPreference) findPreference("use_alarm_clock");
        useAlarmClockPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                boolean overlayReq = (boolean) newValue;
                // Unchecking asks for confirmation, unless the user has turned off this question
                // under the no_use_alarm_clock key. Returning false keeps the box checked for now.
                // OK then calls setChecked(false), which stores the value without calling this
                // listener again.
                if (!overlayReq) {
                    DoNotAskDialogBuilder dialogBuilder = new DoNotAskDialogBuilder(MultiTimerPreference.this, sharedPrefs, "no_use_alarm_clock");

                    if (!dialogBuilder.isSuppressed()) {
                        dialogBuilder.messageView.setText(R.string.no_use_alarm_clock_confirm);
                        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        useAlarmClockPreference.setChecked(false);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        return false;
                    }
                }
                // Checking the box, or unchecking it when the question is turned off, is accepted
                // right away.
                return true;
            }

        });

        // show S in N
        CheckBoxPreference showSInNPreference = (CheckBoxPreference) findPreference("show_s_in_nr");

        CheckBoxPreference showRInNPreference = (CheckBoxPreference) findPreference("show_r_in_n");
        // Showing S can only be changed while showing R is checked. CheckBoxEnableListener keeps
        // the two in step after later changes.
        if (showRInNPreference.isChecked()) {
            showSInNPreference.setEnabled(true);
        } else {
            showSInNPreference.setEnabled(false);
        }
        showRInNPreference.setOnPreferenceChangeListener(new CheckBoxEnableListener(showSInNPreference));

        // create old icon shortcut
        Preference createOldIconShortCutPreference = findPreference("c_o_i_s");
        // From API 26 the shortcut option is disabled and gets no click listener. Below that, a
        // click asks for confirmation before createShortcut runs.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            createOldIconShortCutPreference.setEnabled(false);
        } else {
            createOldIconShortCutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(preference.getContext()).setMessage(getString(R.string.create_old_icon_shortcut_confirmation)).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    createShortcut();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                    return true;
                }
            });
        }


        Preference sendLogsPreference = findPreference("s_l");
        sendLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = preference.getContext();

                // From API 23 the battery optimisation state is written into the config file. From
                // API 31 the exact alarm and notification permission states are written too. That
                // way they travel in the copied preference file below.
                if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                    // record battery optimization and permission state in the settings
                    MultiTimerApplication app = (MultiTimerApplication) getApplication();
                    boolean isIgnoreWithBatteryOpt = app.isBatteryOptimizationIgnored();
                    Editor editor = sharedPrefs.edit();
                    editor.putBoolean("IGNORE_BATTERY_OPT", isIgnoreWithBatteryOpt);

                    if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        boolean isCanScheduleExactAlarmsGranted = am.canScheduleExactAlarms();
                        editor.putBoolean("CAN_SCHED_EXACT_ALARM", isCanScheduleExactAlarmsGranted);

                        boolean isNotificationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                        editor.putBoolean("NOTIFICATION_PERMISSION", isNotificationGranted);
                    }

                    // commit writes to disk at once, so the config file copied just below already
                    // holds these flags.
                    editor.commit();
                }

                final String mlogdir = MultiTimerBase.getLogDirPath(getApplicationContext());
                File dir = new File(mlogdir);
                // mkdir creates only the last level of the path. If a parent directory is missing,
                // the directory is not created and the copies below fail.
                if (!dir.exists()) dir.mkdir();

                try {
                    // Copies the three preference XML files from the app's shared_prefs directory,
                    // reached through the parent of the files directory, into the log directory.
                    // They are then sent with the logs.
                    FileUtils.copyFile(getFilesDir() + "/../shared_prefs/multitimer_config_data_001.xml", mlogdir + "/multitimer_config_data_001.xml");
                    FileUtils.copyFile(getFilesDir() + "/../shared_prefs/multitimer_pref_001.xml", mlogdir + "/multitimer_pref_001.xml");
                    FileUtils.copyFile(getFilesDir() + "/../shared_prefs/stopwatch_pref_001.xml", mlogdir + "/stopwatch_pref_001.xml");

                    Context appContext = getApplication();
                    PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(
                            appContext.getPackageName(), 0);
                    String s = "\nDevice :" + Build.DEVICE;
                    s += "\nModel  :" + Build.MODEL;
                    s += "\nOS Ver :" + android.os.Build.VERSION.RELEASE;
                    s += "\n\n";
                    // The subject is the app label, the version name and "log files". The body
                    // lists device, model and OS release. Any failure while copying or sending is
                    // printed, and the click still counts as handled.
                    FileUtils.emailLogs(context, getString(R.string.feedback_addr), getApplicationInfo().loadLabel(getPackageManager()).toString() + " " + pInfo.versionName + " log files", s, MultiTimerBase.getLogDirPath(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // delete logs button
        Preference deleteLogsPreference = findPreference("d_l");
        deleteLogsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Deletion happens only if the user confirms. ClearCacheClickListener handles the
                // OK press.
                new AlertDialog.Builder(preference.getContext()).setMessage(getString(R.string.delete_logs_confirmation)).setPositiveButton(android.R.string.ok,
                        new ClearCacheClickListener())
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });

        // clear error logs button
        Preference clearErrorLogsPreference = findPreference("c_e_l");
        clearErrorLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(preference.getContext()).setMessage(getString(R.string.clear_error_log_confirmation)).setPositiveButton(android.R.string.ok,
                        new ReloadServiceClickListener())
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });

        // clear notification settings data once
        Preference clearNotifSettingsDataPreference = findPreference("c_n_s_d_c");
        clearNotifSettingsDataPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click only stores true under its own key in the config file. Nothing else
                // happens here.
                sharedPrefs.edit().putBoolean("c_n_s_d_c", true).commit();
                return true;
            }
        });

        // display main log file
        Preference displayMainLogPreference = findPreference("v_m_l");
        displayMainLogPreference.setOnPreferenceClickListener(new MainInfoClickListener());

        // display service log file
        Preference displayMultiTimerServiceLogPreference = findPreference("v_tw_l");
        displayMultiTimerServiceLogPreference.setOnPreferenceClickListener(new ServiceInfoClickListener());

        // display error log file
        Preference displayMultiTimerErrorLogPreference = findPreference("v_e_l");
        displayMultiTimerErrorLogPreference.setOnPreferenceClickListener(new ShowTextFileDialogListener());

        // update on site display
        ListPreference updateOnSiteDisplayPreference = (ListPreference) findPreference("cd_b_b_od");
        CheckBoxPreference useOldSiteDispPreference = (CheckBoxPreference) findPreference("u_o_s_d");
        // Checking the old site display option disables the update list. The same rule is applied
        // to the state at startup just below, after the summary is set.
        useOldSiteDispPreference.setOnPreferenceChangeListener(new InvertedPreferenceEnabler(updateOnSiteDisplayPreference));
        updateOnSiteDisplayPreference.setSummary(updateOnSiteDisplayPreference.getEntry());
        updateOnSiteDisplayPreference.setOnPreferenceChangeListener(new ListModeSummaryUpdater());
        if (useOldSiteDispPreference.isChecked()) {
            updateOnSiteDisplayPreference.setEnabled(false);
        }

        // full screen display control
        ListPreference fullScreenDisplayControlPreference = (ListPreference) findPreference("t_f_f_s_d");
        fullScreenDisplayControlPreference.setSummary(fullScreenDisplayControlPreference.getEntry());
        fullScreenDisplayControlPreference.setOnPreferenceChangeListener(new ListUnitSummaryUpdater2());

        // timer font in full screen
        ListPreference timerFontInFullScreenPreference = (ListPreference) findPreference("t_f_i_f_p");
        timerFontInFullScreenPreference.setSummary(timerFontInFullScreenPreference.getEntry());
        timerFontInFullScreenPreference.setOnPreferenceChangeListener(new ListColorSummaryUpdater());

        // enable / disable save log file
        final CheckBoxPreference enableSaveLogFilePreference = (CheckBoxPreference) findPreference("e_l");
        // While saving log files is off, the buttons to delete logs and to view the main and
        // service logs are disabled. The listener below re-enables them and sets up the log
        // directory when logging is turned on, and closes the log files when it is turned off.
        if (!enableSaveLogFilePreference.isChecked()) {
            deleteLogsPreference.setEnabled(false);
            displayMainLogPreference.setEnabled(false);
            displayMultiTimerServiceLogPreference.setEnabled(false);
        }

        enableSaveLogFilePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,

                                              Object newValue) {
                boolean loggingOn = (Boolean) (newValue);
                if (loggingOn) {
                    deleteLogsPreference.setEnabled(true);
                    displayMainLogPreference.setEnabled(true);
                    displayMultiTimerServiceLogPreference.setEnabled(true);
                    MultiTimerApplication app = (MultiTimerApplication) getApplication();
                    app.initLogDirectory();
                } else {
                    deleteLogsPreference.setEnabled(false);
                    displayMainLogPreference.setEnabled(false);
                    displayMultiTimerServiceLogPreference.setEnabled(false);
                    MultiTimerApplication.closeLogFiles();
                }
                return true;
            }

        });

        // notification icon settings
        Preference notifIconColorPreference = findPreference("notif_icon_color_prefscreen");

        CheckBoxPreference useOldNotifIconPreference = (CheckBoxPreference) findPreference("u_o_n_i");
        // From API 24 the old icon option is forced off and disabled, so the icon colour screen is
        // enabled there. The toggle listener is attached only below API 24, where the box can
        // still change.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            useOldNotifIconPreference.setChecked(false);
            useOldNotifIconPreference.setEnabled(false);
        }
        if (useOldNotifIconPreference.isChecked()) {
            notifIconColorPreference.setEnabled(false);
        } else {
            notifIconColorPreference.setEnabled(true);
        }
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            useOldNotifIconPreference.setOnPreferenceChangeListener(new InvertedPreferenceToggle(notifIconColorPreference));
        }

        // volume up button action
        ListPreference volumeUpButtonActionPreference = (ListPreference) findPreference("vol_up_b_a");
        // Each button action list below follows the same pattern: the current entry becomes the
        // summary, and a listener class keeps it up to date.
        volumeUpButtonActionPreference.setSummary(volumeUpButtonActionPreference.getEntry());
        volumeUpButtonActionPreference.setOnPreferenceChangeListener(new ListAlignSummaryUpdater());

        // volume down button action
        ListPreference volumeDownButtonActionPreference = (ListPreference) findPreference("vol_down_b_a");
        volumeDownButtonActionPreference.setSummary(volumeDownButtonActionPreference.getEntry());
        volumeDownButtonActionPreference.setOnPreferenceChangeListener(new ListPrioritySummaryUpdater());

        // create button action
        ListPreference createButtonActionPreference = (ListPreference) findPreference("create_b_l_a");
        createButtonActionPreference.setSummary(createButtonActionPreference.getEntry());
        createButtonActionPreference.setOnPreferenceChangeListener(new ListIconSummaryUpdater());

        // menu button action
        ListPreference menuButtonActionPreference = (ListPreference) findPreference("menu_b_l_a");
        menuButtonActionPreference.setSummary(menuButtonActionPreference.getEntry());
        menuButtonActionPreference.setOnPreferenceChangeListener(new ListValueSummaryUpdater());

        // start button action
        ListPreference startButtonActionPreference = (ListPreference) findPreference("start_b_s_a");
        startButtonActionPreference.setSummary(startButtonActionPreference.getEntry());
        startButtonActionPreference.setOnPreferenceChangeListener(new ListSummaryChangeHandler());

        // start button long press action
        ListPreference startButtonLongPressActionPreference = (ListPreference) findPreference("start_b_l_a");
        startButtonLongPressActionPreference.setSummary(startButtonLongPressActionPreference.getEntry());
        startButtonLongPressActionPreference.setOnPreferenceChangeListener(new ListChoiceSummaryUpdater());

        // stop button action
        ListPreference stopButtonActionPreference = (ListPreference) findPreference("stop_b_s_a");
        stopButtonActionPreference.setSummary(stopButtonActionPreference.getEntry());
        stopButtonActionPreference.setOnPreferenceChangeListener(new ListEntryHintListener());

        // stop button long press action
        ListPreference stopButtonLongPressActionPreference = (ListPreference) findPreference("stop_b_l_a");
        stopButtonLongPressActionPreference.setSummary(stopButtonLongPressActionPreference.getEntry());
        stopButtonLongPressActionPreference.setOnPreferenceChangeListener(new ListFormatSummaryUpdater());

        // reset button action
        ListPreference resetButtonActionPreference = (ListPreference) findPreference("reset_b_s_a");
        resetButtonActionPreference.setSummary(resetButtonActionPreference.getEntry());
        resetButtonActionPreference.setOnPreferenceChangeListener(new ListUnitSummaryUpdater());

        // reset button long press action
        ListPreference resetButtonLongPressActionPreference = (ListPreference) findPreference("reset_b_l_a");
        resetButtonLongPressActionPreference.setSummary(resetButtonLongPressActionPreference.getEntry());
        resetButtonLongPressActionPreference.setOnPreferenceChangeListener(new ListDurationSummaryListener());

        // group start button action
        ListPreference groupStartButtonActionPreference = (ListPreference) findPreference("g_b_l_a");
        groupStartButtonActionPreference.setSummary(groupStartButtonActionPreference.getEntry());
        groupStartButtonActionPreference.setOnPreferenceChangeListener(new ListDurationSummaryUpdater());

        // stopwatch start button action
        ListPreference stopwatchStartButtonActionPreference = (ListPreference) findPreference("s_b_l_a");
        stopwatchStartButtonActionPreference.setSummary(stopwatchStartButtonActionPreference.getEntry());
        stopwatchStartButtonActionPreference.setOnPreferenceChangeListener(new ListRepeatSummaryListener());

        // sound menu button action
        ListPreference soundButtonActionPreference = (ListPreference) findPreference("soundm_b_l_a");
        soundButtonActionPreference.setSummary(soundButtonActionPreference.getEntry());
        soundButtonActionPreference.setOnPreferenceChangeListener(new ListCacheSummaryListener());

        // action info tap option
        ListPreference actionInfoTapActionPreference = (ListPreference) findPreference("ginfo_tap_a");
        actionInfoTapActionPreference.setSummary(actionInfoTapActionPreference.getEntry());
        actionInfoTapActionPreference.setOnPreferenceChangeListener(new ListOrderSummaryUpdater());

        // action info long tap option
        ListPreference actionInfoLongTapActionPreference = (ListPreference) findPreference("ginfo_ltap_a");
        actionInfoLongTapActionPreference.setSummary(actionInfoLongTapActionPreference.getEntry());
        actionInfoLongTapActionPreference.setOnPreferenceChangeListener(new ListLayoutSummaryUpdater());

        // action time ahead
        ListPreference timeAheadOfAlarmPreference = (ListPreference) findPreference("t_a_o_a");
        // Same pattern as the click gap list: the template gets the stored value now and the new
        // value on each change.
        timeAheadOfAlarmPreference.setSummary(getString(R.string.time_ahead_of_alarm_summary, timeAheadOfAlarmPreference.getValue()));
        timeAheadOfAlarmPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference preference_listing = (ListPreference) preference;
                preference_listing.setSummary(String.format(getString(R.string.time_ahead_of_alarm_summary), (String) newValue));
                return true;
            }
        });

        // action delay after pause media
        ListPreference delayAfterMediaPausePreference = (ListPreference) findPreference("delay_after_media_pause");
        delayAfterMediaPausePreference.setSummary(getString(R.string.delay_after_media_pause_summary, delayAfterMediaPausePreference.getValue()));
        delayAfterMediaPausePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference preference_listing = (ListPreference) preference;
                preference_listing.setSummary(String.format(getString(R.string.delay_after_media_pause_summary), (String) newValue));
                return true;
            }
        });

        CheckBoxPreference actionPauseMediaPreference = (CheckBoxPreference) findPreference("pause_media");
        {
            // The delay after pausing media only applies while pausing media is on.
            // PreferenceEnabler keeps it that way when the box changes.
            if (actionPauseMediaPreference.isChecked()) {
                delayAfterMediaPausePreference.setEnabled(true);
            } else {
                delayAfterMediaPausePreference.setEnabled(false);
            }
        }
        actionPauseMediaPreference.setOnPreferenceChangeListener(new PreferenceEnabler(delayAfterMediaPausePreference));

        // ring time in background service
        ListPreference ringTimeInBackgroundServicePreference = (ListPreference) findPreference("t_b_re_m");
        ringTimeInBackgroundServicePreference.setSummary(ringTimeInBackgroundServicePreference.getEntry());
        ringTimeInBackgroundServicePreference.setOnPreferenceChangeListener(new ListOptionSummaryUpdater());

        // alarm type
        ListPreference alarmTypePreference = (ListPreference) findPreference("alarm_type");
        alarmTypePreference.setSummary(alarmTypePreference.getEntry());
        alarmTypePreference.setOnPreferenceChangeListener(new ListDurationSummaryUpdater2());

        // tts input
        EditTextPreference ttxInputPreference = (EditTextPreference) findPreference("tts_t");
        CharSequence ttsString = ttxInputPreference.getText();
        // A null text shows as an empty summary instead of clearing it.
        ttxInputPreference.setSummary(null == ttsString ? "" : ttsString);
        ttxInputPreference.setOnPreferenceChangeListener(new TextPreferenceSummaryUpdater());

        // history export encoding list
        ListPreference historyExportEncodingPreference = (ListPreference) findPreference("hist_exp_enc");
        historyExportEncodingPreference.setSummary(historyExportEncodingPreference.getEntry());
        historyExportEncodingPreference.setOnPreferenceChangeListener(new ListSoundSummaryUpdater());

        // check popup window feature
        Preference modalOverlayPreference = (CheckBoxPreference) findPreference("m_qw");
        int popupMode = ActionDialogBase.popupMode;
        boolean isPopupWindowFeatAvailable = false;
        // Reflection checks whether PopupWindow declares setTouchModal. If it does not, the lookup
        // throws, and the modal overlay option stays disabled.
        try {
            PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
            isPopupWindowFeatAvailable = true;
        } catch (Exception e) {
            // method not available
        }
        if (!isPopupWindowFeatAvailable) {
            modalOverlayPreference.setEnabled(false);
        }

        // default timer title
        DefaultTimerTitlePreference defaultTimerTitlePreference = (DefaultTimerTitlePreference) findPreference("def_t_t");
        // Two spaces separate the label from the title. The listener below builds the same text
        // from the new value.
        defaultTimerTitlePreference.setSummary(getString(R.string.default_timer_title_summary) + "  " + defaultTimerTitlePreference.currentTitle);
        defaultTimerTitlePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(getString(R.string.default_timer_title_summary) + "  " + newValue);
                return true;
            }
        });

        // timer title text size
        TextSizePreference titleTextSizePreference = (TextSizePreference) findPreference("title_t_s");
        {
            // displayedValues is indexed from the minimum value. Example: with minValue 8 and
            // currentValue 12, the summary is displayedValues[4].
            final int displayIndex = titleTextSizePreference.currentValue - titleTextSizePreference.minValue;
            final String sizeText = titleTextSizePreference.displayedValues[displayIndex];
            titleTextSizePreference.setSummary(sizeText);
        }
        titleTextSizePreference.setOnPreferenceChangeListener(new TextSizeSummaryUpdater());

        // event history text size
        EventHistoryTextSizePreference eventHistoryTextSizePreference = (EventHistoryTextSizePreference) findPreference("hist_t_s");
        {
            // Uses the same offset from minValue as the title text size above. The group info size
            // below does too.
            final int displayIndex = eventHistoryTextSizePreference.currentValue - eventHistoryTextSizePreference.minValue;
            final String sizeText = eventHistoryTextSizePreference.displayedValues[displayIndex];
            eventHistoryTextSizePreference.setSummary(sizeText);
        }
        eventHistoryTextSizePreference.setOnPreferenceChangeListener(new EventHistoryTextSizeSummaryUpdater());

        // eventT HTML change text to hyperlink
        CheckBoxPreference wrapUrlWithHyperlinkPreference = (CheckBoxPreference) findPreference("e_t_conv");
        CheckBoxPreference wrapUrlWithHyperlinkNoPreviewPreference = (CheckBoxPreference) findPreference("e_t_html_c");
        // The no-preview hyperlink option can only be used while converting URLs to hyperlinks is
        // on. CheckBoxPreferenceEnabler keeps it in step.
        if (wrapUrlWithHyperlinkPreference.isChecked()) {
            wrapUrlWithHyperlinkNoPreviewPreference.setEnabled(true);
        } else {
            wrapUrlWithHyperlinkNoPreviewPreference.setEnabled(false);
        }
        wrapUrlWithHyperlinkPreference.setOnPreferenceChangeListener(new CheckBoxPreferenceEnabler(wrapUrlWithHyperlinkNoPreviewPreference));

        // group info bar location of text
        ListPreference groupInfoTextLocationPreference = (ListPreference) findPreference("group_info_bar_loc");
        groupInfoTextLocationPreference.setSummary(groupInfoTextLocationPreference.getEntry());
        groupInfoTextLocationPreference.setOnPreferenceChangeListener(new ListSummaryOnChange());

        // group info bar text align
        ListPreference groupInfoTextAlignPreference = (ListPreference) findPreference("group_info_bar_text_align");
        groupInfoTextAlignPreference.setSummary(groupInfoTextAlignPreference.getEntry());
        groupInfoTextAlignPreference.setOnPreferenceChangeListener(new ListSummaryBinder());

        // group info text size
        TextSizePreference groupInfoTextSizePreference = (TextSizePreference) findPreference("group_info_bar_text_size");
        {
            final int displayIndex = groupInfoTextSizePreference.currentValue - groupInfoTextSizePreference.minValue;
            final String sizeText = groupInfoTextSizePreference.displayedValues[displayIndex];
            groupInfoTextSizePreference.setSummary(sizeText);
        }
        groupInfoTextSizePreference.setOnPreferenceChangeListener(new TextSizeSummaryListener());

        // delete all timer and group
        Preference deleteAllTimerAndGroupPreference = findPreference("d_a_tg");
        deleteAllTimerAndGroupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(preference.getContext()).setMessage(getString(R.string.delete_all_timers_groups_confirmation))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Editor editor = sharedPrefs.edit();
                                        // Confirming only writes true under d_a_tg in the config
                                        // file. commit writes it at once.
                                        editor.putBoolean("d_a_tg", true);
                                        editor.commit();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });

        // clear ended timer notification history
        Preference clearEndedTimerHistoryPreference = findPreference("clear_ended_notif_history");
        clearEndedTimerHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
                public boolean onPreferenceClick(Preference preference) {
                final MultiTimerPreference ca = MultiTimerPreference.this;
                final MultiTimerBase tb = ((MultiTimerApplication) ca.getApplicationContext()).timerBase;
                // With no timer base, the click does nothing and no confirmation appears.
                if (null == tb) {
                    return true;
                }

                new AlertDialog.Builder(preference.getContext()).setMessage(ca.getString(R.string.clear_ended_timer_notif_history_confirmation))
                        .setPositiveButton(android.R.string.ok,
                                new ResetTimersClickListener(tb))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });

        // dismiss all ended timer notifications
        Preference dismissAllNotificationPreference = findPreference("dismiss_all_end_notif");
        dismissAllNotificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
                public boolean onPreferenceClick(Preference preference) {
                final Context c = getApplicationContext();
                // Uses the application context, so the call does not keep this activity alive.
                SystemEventHandler.cancelAllNotifications(c);

                return true;
            }
        });

        // controlling the timer with the ending notif.
        ListPreference controllingWithNotifPreference = (ListPreference) findPreference("endnotif_dismiss_setting");
        controllingWithNotifPreference.setSummary(controllingWithNotifPreference.getEntry());
        controllingWithNotifPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value must be one of the list's entry values for findIndexOfValue to
                // give a valid summary index. The value, parsed as an integer, also indexes the
                // array from EnumHelpers.values(3). When that element is 0x01, the explanation message is
                // shown.
                ListPreference p = (ListPreference) preference;
                p.setSummary(p.getEntries()[p.findIndexOfValue((String) newValue)]);
                synchronized (MultiTimerPreference.this) {
                    if (null != newValue) {
                        int enabled_index = Integer.valueOf((String) newValue);
                        int enabled = androidx.recyclerview.widget.EnumHelpers.values(3)[enabled_index];

                        if (enabled == 0x01) {
                            final MultiTimerApplication app = (MultiTimerApplication) getApplicationContext();
                            final MultiTimerBase tb = app.timerBase;

                            if (null != tb && null != tb.balloonTooltip) // error dialog or overlay of action selection is shown
                            {
                                try {
                                    PreferenceScreen pScreen = findScreenForKey(null, "endnotif_dismiss_setting");
                                    if (null != pScreen) {
                                        tb.balloonTooltip.showInfo(pScreen.getDialog().getWindow().getDecorView(), R.string.exp_for_dismiss_end_notif_by_click);
                                    }
                                } catch (Exception e) {
                                    // do nothing
                                }
                            } else {
                                Toast.makeText(preference.getContext(), R.string.exp_for_dismiss_end_notif_by_click, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
        });

        // other notification settings
        Preference otherNotifSettingsPreference = findPreference("other_notif_settings");
        // From API 26 the option opens the system notification settings page for this package.
        // Below that it is disabled.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            otherNotifSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                    return true;
                }
            });
        } else {
            otherNotifSettingsPreference.setEnabled(false);
        }

        // timer title help
        Preference timerTitleHelpPreference = findPreference("t_t_h");
        timerTitleHelpPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final MultiTimerPreference ca = MultiTimerPreference.this;
                MultiTimerBase tb = ((MultiTimerApplication) ca.getApplicationContext()).timerBase;
                if (null != tb) {
                    // The help page name is added to the help URL from the application. Nothing is
                    // shown when there is no timer base.
                    tb.createHtmlDialog(ca, MultiTimerApplication.getHelpUrl(ca) + "help_timer_title.html", ca.getString(R.string.timer_title_help_title), false, false).show();
                }
                return true;
            }
        });

        // timer group help
        Preference timerGroupHelpPreference = findPreference("t_g_h");
        timerGroupHelpPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final MultiTimerPreference ca = MultiTimerPreference.this;
                MultiTimerBase tb = ((MultiTimerApplication) ca.getApplicationContext()).timerBase;
                if (null != tb) {
                    tb.createHtmlDialog(ca, MultiTimerApplication.getHelpUrl(ca) + "help_timer_group.html", ca.getString(R.string.timer_group_help_title), false, false).show();
                }
                return true;
            }
        });


        // show ended timer list backup
        Preference showEndedTimerLogBackupPref = findPreference("s_o_e_l_b");
        try {
            // Enabled only when the backup file exists in the app's files directory. Any error
            // while checking leaves it disabled.
            if (getFileStreamPath(MultiTimerBase.ENDED_LOG_BACKUP).exists()) {
                showEndedTimerLogBackupPref.setEnabled(true);
            } else {
                showEndedTimerLogBackupPref.setEnabled(false);
            }
        } catch (Exception e) {
            showEndedTimerLogBackupPref.setEnabled(false);
        }

        showEndedTimerLogBackupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final MultiTimerPreference ca = MultiTimerPreference.this;

                MultiTimerBase tb = ((MultiTimerApplication) ca.getApplicationContext()).timerBase;
                if (null != tb) {
                    File backupLog = tb.context.getFileStreamPath(MultiTimerBase.ENDED_LOG_BACKUP);
                    if (backupLog.exists()) {
                        // Loads the backup file into a TimerFileStore that uses the timer base's
                        // entry format and maximum event log entries.
                        MultiTimerBase.TimerFileStore timerListLog = tb.new TimerFileStore(MultiTimerBase.ENDED_LOG_BACKUP, tb.entryFormat, tb.app.maxEventLogEntries);
                        timerListLog.load();

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ca).setTitle(tb.getString(R.string.ended_timer_log));

                        TimerList timerList = timerListLog.timerList;
                        // A list view is built only when the loaded list has none, and its adapter
                        // is the list's own adapter.
                        if (null == timerList.listView) {
                            timerList.listView = new ListView(timerList.context);
                            timerList.listView.setAdapter(timerList.adapter);
                            timerList.listView.setFastScrollEnabled(true);
                        }
                        dialogBuilder.setView(timerList.listView).setNeutralButton(R.string.delete_ended_timer_log_backup, new DeleteBackupClickListener(ca, backupLog))
                                .setPositiveButton(android.R.string.ok, new DismissClickListener())
                                .show();

                    }
                }
                return true;
            }
        });

        // use old end log
        final CheckBoxPreference useOldEndedLogPref = (CheckBoxPreference) findPreference("u_o_e_l");
        useOldEndedLogPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean use = (Boolean) newValue;
                // The change is stored at once, and the dialog only confirms it. OK keeps the new
                // value. Cancel restores the old one with setChecked, which does not call this
                // listener again. Back and outside taps cannot close the dialog.
                if (!use) {
                    new AlertDialog.Builder(preference.getContext()).setMessage(getString(R.string.switch_from_old_end_log_confirm))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    useOldEndedLogPref.setChecked(true);
                                }
                            })
                            .setCancelable(false).show();
                } else {
                    new AlertDialog.Builder(preference.getContext()).setMessage(getString(R.string.switch_to_old_end_log_confirm))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    useOldEndedLogPref.setChecked(false);
                                }
                            })
                            .setCancelable(false).show();
                }
                return true;
            }
        });

        // settings for battery optimization
        Preference batteryOptimizationSettingsPref = findPreference("s_b_o_s");
        // From API 23 the option opens the system page for battery optimisation exceptions. Below
        // that it is disabled.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            batteryOptimizationSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                    return true;
                }
            });
        } else {
            batteryOptimizationSettingsPref.setEnabled(false);
        }

        // default extension time
        extTimePreference = (ExtensionTimePreference) findPreference("def_ext_time");
        // Sets the first summary now that extTimePreference is assigned. Later changes arrive
        // through onSharedPreferenceChanged.
        updateExtTimeSummary();

        // open or focus the sub preference screen requested by the starting intent;
        // failures while opening are ignored
        Intent startActivityIntent = getIntent();
        if (null != startActivityIntent) {
            Bundle startArgs = startActivityIntent.getExtras();
            if (null != startArgs) {
                // When both extras are present, only OPEN_PREFERENCE is used.
                String openSubPref = startArgs.getString("OPEN_PREFERENCE");
                String focusSubPref = startArgs.getString("FOCUS_PREFERENCE");
                try {
                    if (null != openSubPref) {
                        // pScreen is the screen that lists the requested key, and pSubScreen is
                        // the screen that lists pScreen itself. Clicking pScreen's entry in
                        // pSubScreen opens pScreen as a dialog. Then the requested item is clicked
                        // inside that dialog, which opens it too when it is a screen.
                        PreferenceScreen pScreen = findScreenForKey(null, openSubPref);
                        if (null != pScreen) {
                            PreferenceScreen pSubScreen = findScreenForKey(null, pScreen.getKey());
                            if (null != pSubScreen) {
                                Preference pSubPref = findPreference(pScreen.getKey());
                                // The entry's order value is passed as the row position to click.
                                pSubScreen.onItemClick(null, null, pSubPref.getOrder(), 0);

                                Dialog dialog = pScreen.getDialog();
                                if (null != dialog) {
                                    ListView lView = (ListView) dialog.findViewById(android.R.id.list);
                                    if (null != lView) {
                                        int index = indexOfKey(pScreen, openSubPref);
                                        if (0 <= index) {
                                            pScreen.onItemClick(null, null, index, 0);
                                        }
                                    }
                                }
                            } else {
                                // When no screen lists pScreen, pScreen is the root, and the
                                // requested item is clicked there using its order as the row.
                                Preference pSubPref = findPreference(openSubPref);
                                pScreen.onItemClick(null, null, pSubPref.getOrder(), 0);
                            }
                        }
                    } else if (null != focusSubPref) {
                        // Focus opens the screen holding the key the same way, but only scrolls to
                        // the item without clicking it.
                        PreferenceScreen pScreen = findScreenForKey(null, focusSubPref);
                        if (null != pScreen) {
                            PreferenceScreen pSubScreen = findScreenForKey(null, pScreen.getKey());
                            if (null != pSubScreen) {
                                Preference pSubPref = findPreference(pScreen.getKey());
                                pSubScreen.onItemClick(null, null, pSubPref.getOrder(), 0);
                            } else {
                                // No parent holds pScreen, so the item is in the activity's own
                                // list, which is scrolled once the screen is bound to it.
                                final int index = indexOfKey(pScreen, focusSubPref);
                                // The selection is posted so it runs after the list has taken its
                                // current layout.
                                getListView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getListView().setSelection(index);
                                    }
                                });
                            }
                            Dialog dialog = pScreen.getDialog();
                            if (null != dialog) {
                                ListView lView = (ListView) dialog.findViewById(android.R.id.list);
                                if (null != lView) {
                                    int index = indexOfKey(pScreen, focusSubPref);
                                    if (0 <= index) {
                                        lView.setSelection(index);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Clears the flag so nothing treats the alarm settings screen as still open after the
        // activity is gone.
        alarmSettingsOpen = false;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Matches the registration in onResume, so preference changes are seen only while the
        // activity is in the foreground.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted or cancelled request delivers no results and changes nothing.
        if (0 == grantResults.length) {
            return;
        }
        // Only the first result is read, so each request is expected to ask for one permission.
        if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
            // The app info dialog appears only when no rationale was shown and the system would
            // not show one either. After a denial, that means the app can no longer ask in place.
            if (!permissionRationaleShown && !ActivityCompat.shouldShowRequestPermissionRationale(this, MultiTimerApplication.READ_AUDIO_PERMISSION)) {
                new AlertDialog.Builder(this).setMessage(R.string.permission_req_exp_pat1_2).setNegativeButton(android.R.string.cancel, new NoOpDialogClickListener()).setPositiveButton(R.string.app_info, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).show();
            }
            if (null != permissionCallback) {
                permissionCallback.onResult(false);
            }
        } else {
            final MultiTimerApplication app = (MultiTimerApplication) getApplication();
            if (null != app.uriValidity) {
                // On a grant, the application's uriValidity collection is cleared before the
                // callback reports success.
                app.uriValidity.clear();
            }
            permissionCallback.onResult(true);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {

        // A null key arrives when the whole file is cleared, on platforms that report clearing.
        // Nothing is refreshed then.
        if (null == key) {
            return;
        }

        // Only these keys drive derived UI here. Any other key changes nothing.
        if (key.equals("active_first") ||
                key.equals("last_started_timer_top") ||
                key.equals("last_alarmed_timer_top")) {
            updateDependentPrefs();
        } else if (key.equals("def_ext_time")) {
            updateExtTimeSummary();
        }
    }

    @Override
    public final void onStart() {
        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "MultiTimerPreference:onStart()");
        }
        final MultiTimerApplication app = (MultiTimerApplication) getApplication();
        // If the activity comes back while the alarm settings screen is still open, the timer base
        // is told again that settings are shown, before super.onStart.
        if (alarmSettingsOpen) {
            MultiTimerBase tb = ((MultiTimerApplication) getApplicationContext()).timerBase;
            if (null != tb) {
                tb.onSettingsShown(true);
            }
        }
        super.onStart();
    }

    @Override
    public final void onStop() {
        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "MultiTimerPreference:onStop()");
        }
        // Wakes any waiting preview thread, so the sound stops when the activity leaves the
        // foreground.
        synchronized (MultiTimerPreference.this) {
            if (null != mediaPlayer) {
                notifyAll();
            }
        }

        final MultiTimerApplication app = (MultiTimerApplication) getApplication();
        if (null != app) {
            MultiTimerBase tb = app.timerBase;
            if (null != tb) {
                // The timer base is told settings are hidden, with true, only while the service is
                // not bound.
                if (!app.isServiceBound) {
                    tb.onSettingsHidden(true);
                }
            }
        }
        super.onStop();
    }

}
