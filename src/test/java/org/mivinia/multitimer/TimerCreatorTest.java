/*
 * Drives the timer creation dialog through the main screen under Robolectric, so every test starts
 * from a launched MultiTimerBase and reaches TimerCreatorDialog by clicking the add button or a
 * timer's popup menu. The static helpers openCreator, openFromMenu and key are shared entry points
 * that return or act on the dialog shown last. Each test sets fields of the dialog, confirms with
 * the create or start button, then checks the params of the TimerWidget that lands in base.timers.
 * SoundProvider stands in for the media store, so the sound test can pick, preview and delete a
 * real file path.
 */
package org.mivinia.multitimer;

import static org.mivinia.multitimer.MainScreenStartTest.idle;
import static org.mivinia.multitimer.MainScreenStartTest.latestAlert;
import static org.mivinia.multitimer.MainScreenStartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import java.io.File;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Creating, editing and copying timers through TimerCreatorDialog, as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class TimerCreatorTest {

    /**
     * Clicking the add button is expected to show a TimerCreatorDialog as the newest dialog; the
     * cast fails if any other dialog opened last.
     */
    static TimerCreatorDialog openCreator(MultiTimerBase base) {
        base.findViewById(R.id.add_button).performClick();
        return (TimerCreatorDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the widget's popup menu and fires its click listener directly with the chosen item,
     * which skips the popup's own display, then returns the dialog that item opened.
     */
    static TimerCreatorDialog openFromMenu(TimerWidget w, int itemId) {
        w.menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return (TimerCreatorDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Keypad keys are addressed by array index, not by digit; the first test shows index 0
     * entering 1 and index 1 entering 2.
     */
    static void key(TimerCreatorDialog d, int index) {
        d.numberKeyPad.keys[index].performClick();
    }

    @Test
    public void createButtonAddsTimerWithTitleAndKeypadTime() throws Exception {
        // The controller is kept so the activity can be torn down later and relaunched to read the
        // saved state.
        ActivityController<? extends Activity> app = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) app.get();
        TimerCreatorDialog d = openCreator(base);
        d.titleEdit.setText("Eggs");
        // The keypad writes into whichever picker has focus; picker2 holds minutes, so keys 1 then
        // 2 give 12.
        d.timerPicker2.picker2.requestFocus();
        key(d, 0);          // 1
        key(d, 1);          // 2 -> 12 minutes
        d.createButton.performClick();

        assertTrue(!d.isShowing());
        assertEquals(1, base.timers.size());
        TimerWidget w = base.timers.get(0);
        assertEquals("Eggs", w.getTitleText(true));
        assertEquals(12, w.getParams().minute);
        // No extension was chosen in the dialog, so the new timer takes 10 from the settings.
        assertEquals(10, w.getParams().extTime.firstValue);    // the settings' default extension
        assertEquals(base.app.getCurrentGroupName(), w.getGroup());
        assertEquals(TimerWidget.TimerState.INITIAL, w.state);
        assertTrue(MainScreenStartTest.texts(base.getWindow().getDecorView(), new ArrayList<String>()).contains("Eggs"));

        // Destroying the activity and launching a fresh one checks that the timer was stored and
        // reloaded, not only kept in memory.
        app.pause().stop().destroy();
        TimerWidget saved = ((MultiTimerBase) MainScreenStartTest.launch().get()).timers.get(0);
        assertEquals("Eggs", saved.getTitleText(true));
        assertEquals(12, saved.getParams().minute);
    }

    @Test
    public void startInDayModeWithEmptyTitleStartsTimerWithDefaultTitle() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        // Day mode switches the meaning of value1 to days, which the assertions below read back as
        // params.day.
        d.dayModeButton.performClick();
        d.timerPicker2.setValue1(2);
        d.startButton.performClick();

        TimerWidget w = base.timers.get(0);
        // With an empty title, the default template gets its %ind replaced by the timer's index, 1
        // for the first timer.
        assertEquals(base.defaultTitleTemplate.replace("%ind", "1"), w.getTitleText(true));
        assertTrue(w.getParams().dayMode);
        assertEquals(2, w.getParams().day);
        assertEquals(TimerWidget.TimerState.STARTED, w.state);
    }

    @Test
    public void zeroTimeIsRefusedAndTheDialogStays() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        // No time was entered, so every picker is zero; create must refuse, keep the dialog open
        // and add nothing.
        d.createButton.performClick();
        assertTrue(d.isShowing());
        assertEquals(0, base.timers.size());
    }

    @Test
    public void editSavesTheTimerAndCopyAddsAnother() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        d.titleEdit.setText("Tea");
        d.timerPicker2.setValue2(3);
        d.createButton.performClick();
        TimerWidget tea = base.timers.get(0);

        // The edit dialog is filled from the existing timer, so its title and minute come back
        // before being changed.
        d = openFromMenu(tea, R.id.menu_edit);
        assertEquals("Tea", d.titleEdit.getText().toString());
        assertEquals(3, d.timerPicker2.getValue2());
        d.titleEdit.setText("Green tea");
        d.timerPicker2.setValue2(4);
        d.createButton.performClick();
        // Editing updates the same widget in place, so the list still holds one timer.
        assertEquals(1, base.timers.size());
        assertEquals("Green tea", tea.getTitleText(true));
        assertEquals(4, tea.getParams().minute);

        // The copy dialog starts from tea's values; confirming without changes must add a second
        // widget.
        d = openFromMenu(tea, R.id.menu_copy);
        d.createButton.performClick();
        assertEquals(2, base.timers.size());
        TimerWidget copy = base.timers.get(1);
        // The copy gets its own timer id while keeping title and minute.
        assertTrue(!tea.getTimerId().equals(copy.getTimerId()));
        assertEquals("Green tea", copy.getTitleText(true));
        assertEquals(4, copy.getParams().minute);
    }

    @Test
    public void anEditDialogSwitchedToCreateAddsANewTimer() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        d.titleEdit.setText("Tea");
        d.timerPicker2.setValue2(3);
        d.createButton.performClick();

        d = openFromMenu(base.timers.get(0), R.id.menu_edit);
        // Clearing the edit target turns the dialog into a create dialog, so confirming appends a
        // new timer and leaves Tea untouched.
        d.setEditMode(null, false);
        d.titleEdit.setText("Coffee");
        d.createButton.performClick();
        assertEquals(2, base.timers.size());
        assertEquals("Tea", base.timers.get(0).getTitleText(true));
        assertEquals("Coffee", base.timers.get(1).getTitleText(true));
    }

    /** An audio provider row as the media store gives it: file path and title. */
    public static class SoundProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; the test must set it
         * before any query reaches the provider.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Only the URI ending in /5 returns a row; any other query gets an empty cursor, so no
            // system ringtones are listed.
            if (!uri.getPath().endsWith("/5")) {
                return new MatrixCursor(p);    // no system ringtones
            }
            // The _data column carries the file path and title the display name, which later shows
            // on the sound button as "Chime".
            MatrixCursor c = new MatrixCursor(new String[] {"_data", "title"});
            c.addRow(new Object[] {file.getAbsolutePath(), "Chime"});
            return c;
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void soundIsAddedThroughPermissionAndPickerPreviewedChosenAndDeleted() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        // The file is created on disk because the provider hands out its absolute path as _data.
        SoundProvider.file = new File(base.getFilesDir(), "chime.ogg");
        SoundProvider.file.createNewFile();
        Robolectric.setupContentProvider(SoundProvider.class, "media");
        Uri chime = Uri.parse("content://media/external/audio/media/5");
        // The shadow MediaPlayer needs media info registered for this source before it can prepare
        // it; 2000 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base, chime), new ShadowMediaPlayer.MediaInfo(2000, 0));
        TimerCreatorDialog d = openCreator(base);

        d.alarmSoundButton.performClick();
        // The neutral button of the sound list starts adding a sound, which first asks for a
        // permission.
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity activity = shadowOf((Activity) base);
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        shadowOf(base.getApplication()).grantPermissions(asked.requestedPermissions);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, which lets the activity go on to
        // start the picker.
        base.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        // The picker must be started with request code 3 so the activity passes its result back to
        // the dialog.
        assertEquals(3, pick.requestCode);
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chime));
        assertEquals(chime, d.timerParams.alarmUri);
        assertTrue(base.app.addedUriList.contains(chime.toString()));

        d.alarmSoundButton.performClick();
        AlertDialog list = latestAlert();
        // After the deletion below exactly one row remains, so the list held two rows and the
        // added chime is at position 1; clicking it starts a preview.
        shadowOf(list).clickOnItem(1);
        assertTrue(d.mediaPlayer.isPlaying());
        press(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals(chime, d.timerParams.alarmUri);
        assertEquals("Chime", d.alarmSoundButton.getText().toString());

        d.alarmSoundButton.performClick();
        list = latestAlert();
        ListView rows = list.getListView();
        // The row view is built straight from the adapter to reach its own menu button.
        View row = rows.getAdapter().getView(1, null, rows);
        row.findViewById(R.id.menu_list_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the row menu removes the sound from addedUriList and from the adapter, leaving
        // one row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertTrue(!base.app.addedUriList.contains(chime.toString()));
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void speechTextIsEditedAndTestSpokenWithItsPlaceholders() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        d.titleEdit.setText("Pasta");
        // Switching the alarm type to speech creates a TextToSpeech engine and shows a progress
        // dialog until it starts.
        d.alarmTypeButton.performClick();
        // the engine reports its start-up
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The progress dialog closes only after the init callback is handled, so the test polls
        // rather than checking at once.
        assertTrue(MainScreenTimersTest.waitFor(() -> !d.ttsProgressDialog.isShowing()));
        assertEquals(View.VISIBLE, d.ttsPanel.getVisibility());

        d.ttsText.performClick();
        TtsDialog tts = (TtsDialog) ShadowDialog.getLatestDialog();
        // $title is filled from the dialog's title field when the test button speaks, giving
        // "Pasta is ready".
        tts.textInput.setText("$title is ready");
        tts.findViewById(R.id.tts_test_button).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(MainScreenTimersTest.waitFor(() -> engine.getLastSpokenText() != null));
        assertEquals("Pasta is ready", engine.getLastSpokenText());
        press(tts, DialogInterface.BUTTON_POSITIVE);
        // The stored text keeps the placeholder; it is expanded only when spoken.
        assertEquals("$title is ready", d.ttsText.getText().toString());

        // A nonzero time is needed, since create refuses an all-zero time.
        d.timerPicker2.setValue3(30);
        d.createButton.performClick();
        TimerWidget w = base.timers.get(0);
        assertEquals(MultiTimerBase.AlertType.TTS, w.getParams().alarmType);
        assertEquals("$title is ready", w.getParams().speech.text);
    }

    @Test
    public void alarmOptionsAreChosenFromTheirLists() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        d.moreButton.performClick();

        d.extButton1.performClick();
        ExtensionTimeDialog ext = (ExtensionTimeDialog) ShadowDialog.getLatestDialog();
        // Sets a two-part extension: first value 30, second unit index 1 and second value 5, which
        // the assertions read back as 5 minutes.
        ext.selector.valuePicker1.setValue(30);
        ext.selector.unitPicker2.setValue(1);
        ext.selector.valuePicker2.setValue(5);
        press(ext, DialogInterface.BUTTON_POSITIVE);

        d.vibeButton.performClick();
        shadowOf(latestAlert()).clickOnItem(3);
        d.alarmAnimButton.performClick();
        shadowOf(latestAlert()).clickOnItem(2);
        // The button shows the label from the static alarmAnimStrings array at the chosen
        // position.
        assertEquals(TimerCreatorDialog.alarmAnimStrings[2], d.alarmAnimButton.getText().toString());

        d.alarmLengthButton.performClick();
        // The second-to-last length entry is the custom one, which opens a separate dialog instead
        // of setting a length.
        shadowOf(latestAlert()).clickOnItem(TimerCreatorDialog.alarmLengthValues.length - 2);  // custom ("-2")
        CustomAlarmLengthDialog custom = (CustomAlarmLengthDialog) ShadowDialog.getLatestDialog();
        custom.valuePicker.setValue(7);
        custom.unitPicker.setValue(1);
        press(custom, DialogInterface.BUTTON_POSITIVE);
        // Value 7 at unit index 1 is stored as "420", seven times sixty.
        assertEquals("420", d.timerParams.alarmLength);
        d.alarmLengthButton.performClick();
        // The custom length is added to the static list of length values, so it is offered when
        // the list opens again.
        assertTrue(java.util.Arrays.asList(TimerCreatorDialog.alarmLengthValues).contains("420"));
        latestAlert().dismiss();

        d.repeatCountButton.performClick();
        app.ui.RepeatCountDialog repeat = (app.ui.RepeatCountDialog) ShadowDialog.getLatestDialog();
        repeat.picker.setValue(5);
        press(repeat, DialogInterface.BUTTON_POSITIVE);

        d.timerPicker2.setValue3(10);
        d.createButton.performClick();
        TimerWidget.TimerParams p = base.timers.get(0).getParams();
        assertEquals(30, p.extTime.firstValue);
        assertEquals(TimerWidget.TimeSpan.TimeUnit.MINUTE, p.extTime.secondUnit);
        assertEquals(5, p.extTime.secondValue);
        assertEquals(3, p.vibeMode);
        assertEquals(2, p.alarmAnimation);
        assertEquals("420", p.alarmLength);
        assertEquals(5, p.repeatCount);
    }

    @Test
    public void colourLabelIsPickedFromPresetsOrTheColourPicker() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        d.colorLabelButton.performClick();
        ColorListDialog colours = (ColorListDialog) ShadowDialog.getLatestDialog();
        // Preset colour at index 3, whose label the button shows as "Green".
        int green = base.getResources().getIntArray(R.array.preset_timer_color_list)[3];
        colours.selectColor(green);
        // idle() runs before OK, so whatever selectColor queued has been handled when the dialog
        // reads the selection.
        idle();
        press(colours, DialogInterface.BUTTON_POSITIVE);
        assertEquals(green, d.timerParams.backColor);
        assertEquals("Green", d.colorLabelButton.getText().toString());

        d.colorLabelButton.performClick();
        // The neutral button leaves the presets for the free colour picker.
        press(colours, DialogInterface.BUTTON_NEUTRAL);
        net.margaritov.preference.colorpicker.ColorPickerDialog picker =
                (net.margaritov.preference.colorpicker.ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.colorView.setColor(0xFF123456);
        picker.okButton.performClick();
        assertEquals(0xFF123456, d.timerParams.backColor);
        // A colour outside the presets is named by the custom prefix and a counter, which starts
        // at 1 for the first custom colour.
        assertEquals(base.getString(R.string.custom_color_title_prefix) + 1, d.colorLabelButton.getText().toString());
    }

    @Test
    public void linkSettingsAreChosen() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerCreatorDialog d = openCreator(base);
        d.titleEdit.setText("First");
        d.timerPicker2.setValue3(5);
        d.createButton.performClick();
        TimerWidget first = base.timers.get(0);

        d = openCreator(base);
        // Link timing stays disabled until a timer to link to is chosen.
        assertTrue(!d.linkTimingButton.isEnabled());
        d.linkModeButton.performClick();
        // The link mode list is in TimerNavigation order, and choosing SELECT_TIMER opens a second
        // list of timers, where position 0 is First.
        shadowOf(latestAlert()).clickOnItem(MultiTimerBase.TimerNavigation.SELECT_TIMER.ordinal());
        shadowOf(latestAlert()).clickOnItem(0);
        assertEquals("First", d.linkModeButton.getText().toString());
        assertTrue(d.linkTimingButton.isEnabled());

        d.linkTimingButton.performClick();
        shadowOf(latestAlert()).clickOnItem(1);
        d.linkTriggerLimitButton.performClick();
        app.ui.NumberPickerDialog limit = (app.ui.NumberPickerDialog) ShadowDialog.getLatestDialog();
        limit.picker.setValue(4);
        press(limit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("4", d.linkTriggerLimitButton.getText().toString());

        d.timerPicker2.setValue3(5);
        d.createButton.performClick();
        TimerWidget.TimerParams p = base.timers.get(1).getParams();
        assertEquals(MultiTimerBase.TimerNavigation.SELECT_TIMER, p.linkMode);
        assertEquals(first.getTimerId(), p.linkedTimerId);
        // Clicking list position 1 is expected to store 2, so the stored timing is one above the
        // list position.
        assertEquals(2, p.linkTiming);
        assertEquals(4, p.linkTriggerLimit);
    }

    @Test
    public void listLabelsAreReloadedAfterALocaleChange() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        // as left by a dialog built in another language
        TimerCreatorDialog.lastLocale = java.util.Locale.JAPANESE;
        // These label arrays are static and shared by every dialog; a lastLocale different from
        // the current one must make the next dialog reload them.
        TimerCreatorDialog.linkTimingStrings = new String[] {"old 1", "old 2"};
        TimerCreatorDialog.linkTimingDialogStrings = new String[] {"old 1", "old 2"};
        TimerCreatorDialog d = openCreator(base);
        // The button shows the first entry of link_timing_keys from current resources, not the
        // stale "old 1".
        assertEquals(base.getResources().getStringArray(R.array.link_timing_keys)[0], d.linkTimingButton.getText().toString());
    }
}
