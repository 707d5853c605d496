/*
 * Exercises jobs reached from the main screen: the event history view with its type filter,
 * search, CSV export and clear; the ended-timer log and its backup read back in the settings; the
 * stopwatch; help and HTML asset pages with their special links; the option menu with its submenu
 * and volume keys; the alarm volume dialog's preview player; and floating button padding. The
 * helpers find and click rows by their shown text, because option menu rows are matched by title.
 * They call popup menu listeners directly and reuse MainScreenTimersTest.waitFor for work finished
 * in the background. Each test starts from a freshly launched activity.
 */
package org.mivinia.multitimer;

import static org.mivinia.multitimer.MainScreenStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.debug.OptionMenuDialog;
import app.fab.FabLollipopImpl;
import app.ui.AlarmVolumeDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/** History, ended-timer log, stopwatch, help pages, option menu and volume dialog, from the launched app. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    MultiTimerBase base;

    @Before
    public void launch() throws Exception {
        base = (MultiTimerBase) MainScreenStartTest.launch().get();
        // As in MainScreenTimersTest, so that quick successive test clicks all count.
        base.clickInterval = 0;
    }

    /**
     * Gathers the texts of a view tree into a new list.
     */
    static ArrayList<String> texts(View v) {
        return MainScreenStartTest.texts(v, new ArrayList<String>());
    }

    /**
     * Searches depth first. A TextView whose text equals the given text is clicked itself, so it
     * must have its own click listener. Otherwise the search descends into the first child whose
     * subtree holds the text.
     */
    static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            assertTrue(root.performClick());
            idle();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Only the first child holding the text is searched, so a later duplicate is never
                // reached.
                if (texts(((ViewGroup) root).getChildAt(i)).contains(text)) {
                    clickText(((ViewGroup) root).getChildAt(i), text);
                    return;
                }
            }
        }
        // Reached when no child holds the text; the message lists every text found, to help spot a
        // misspelled title.
        throw new AssertionError(text + " not in " + texts(root));
    }

    /** The main screen's menu button, then the named row of the option menu. */
    void pick(String title) {
        // The menu button opens optionMenuDialog. Idling lets it be shown before its rows are
        // searched.
        assertTrue(base.findViewById(R.id.menu_button).performClick());
        idle();
        clickText(base.optionMenuDialog.menuLayout, title);
    }

    /**
     * Only the seconds are set; every other param keeps its default.
     */
    TimerWidget add(String title, int s) {
        AlarmTimerWidget w = new AlarmTimerWidget(base, base.newTimerId(), title);
        base.addTimer(w, false);
        TimerWidget.TimerParams p = new TimerWidget.TimerParams();
        p.second = s;
        w.setParams(p);
        return w;
    }

    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    /**
     * Calls the newest popup's listener with the found item. Unlike MainScreenTimersTest.menu, the
     * return value is not checked.
     */
    static void menuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    /**
     * Builds every adapter row with getView, with the list as parent, so rows not on screen count
     * too.
     */
    static ArrayList<String> rows(TimerEventHistoryView view) {
        ArrayList<String> out = new ArrayList<String>();
        ListView list = (ListView) view.findViewById(R.id.list_view);
        for (int i = 0; i < view.adapter.getCount(); i++) out.addAll(texts(view.adapter.getView(i, null, list)));
        return out;
    }

    @Test
    public void historyFromTheMenuFiltersExportsAndClears() throws Exception {
        TimerWidget w = add("Tea", 30);
        click(w, R.id.start_button1);
        // Start followed by pause leaves one Start event and one Pause event in the history.
        click(w, R.id.start_button1); // pause
        pick(base.getString(R.string.timer_event_history));
        final TimerEventHistoryView view = base.historyView;
        assertTrue(base.historyDialog.isShowing());
        assertTrue(rows(view).toString(), rows(view).contains("Start") && rows(view).contains("Pause"));

        click(view, R.id.event_type_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = filter.getListView();
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0); // untick Start
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // filters in the background
        // Polls until the background filtering has replaced the rows.
        assertTrue(MainScreenTimersTest.waitFor(() -> !rows(view).contains("Start")));
        // The Pause row for Tea remains, so only the unticked type was dropped.
        assertTrue(rows(view).contains("Tea"));
        view.searchView.setQuery("Coffee", false);
        // A query that matches no title empties the adapter; the prefix "Te" brings Tea back.
        assertTrue(MainScreenTimersTest.waitFor(() -> view.adapter.getCount() == 0));
        view.searchView.setQuery("Te", false);
        assertTrue(MainScreenTimersTest.waitFor(() -> rows(view).contains("Tea")));

        click(view, R.id.history_menu);
        menuItem(R.id.menu_history_export);
        // The export starts a chooser. The wrapped share intent carries the file Uri in
        // EXTRA_STREAM.
        Intent chooser = shadowOf(base).getNextStartedActivity();
        Uri csv = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.mivinia.multitimer.fileprovider", csv.getAuthority());
        // The file is looked up under the documents folder of the cache directory by the Uri's
        // last path segment.
        File exported = new File(base.getCacheDir(), "documents/" + csv.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains(",Tea,"));

        click(view, R.id.history_menu);
        menuItem(R.id.history_settings);
        // The settings activity is built from the intent the menu started, and it must open
        // history_prefscreen as a dialog.
        MultiTimerPreference settings = Robolectric.buildActivity(MultiTimerPreference.class,
                shadowOf(base).getNextStartedActivity()).setup().get();
        assertTrue(((PreferenceScreen) settings.findPreference("history_prefscreen")).getDialog().isShowing());

        click(view, R.id.history_menu);
        menuItem(R.id.menu_clear_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, view.adapter.getCount());
        base.historyDialog.dismiss();
        // Reopening the history still shows nothing, so the cleared events are not loaded back.
        pick(base.getString(R.string.timer_event_history));
        assertEquals(0, view.adapter.getCount());
    }

    @Test
    public void exportQuotesATitleWithACommaOrAQuote() throws Exception {
        // A title holding both a comma and double quotes.
        click(add("Tea, \"green\"", 30), R.id.start_button1);
        pick(base.getString(R.string.timer_event_history));
        click(base.historyView, R.id.history_menu);
        menuItem(R.id.menu_history_export);
        // FileProvider keeps this test's data directory in a static cache; the next export needs it empty
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The first listed file is read; the freshly launched test has only this one export in its
        // cache.
        File[] csv = new File(base.getCacheDir(), "documents").listFiles();
        String text = new String(Files.readAllBytes(csv[0].toPath()), "UTF-8");
        // CSV quoting wraps the field in quotes and doubles each inner quote: Tea, "green" becomes
        // "Tea, ""green""".
        assertTrue(text, text.contains(",\"Tea, \"\"green\"\"\","));
    }

    @Test
    public void historyEventsAreOnDiskOnceTheActivityPauses() throws Exception {
        // A second activity with its own controller, so this test can pause it; the base from
        // setup is replaced.
        ActivityController<? extends Activity> main = MainScreenStartTest.launch();
        base = (MultiTimerBase) main.get();
        TimerWidget w = add("Tea", 30);
        click(w, R.id.start_button1);
        click(w, R.id.start_button1); // pause
        // Pausing writes the history, and event_history1.log in the files directory then holds the
        // title.
        main.pause();
        String log = new String(Files.readAllBytes(base.getFileStreamPath("event_history1.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("Tea"));
    }

    @Test
    public void historyFilterCancelDropsTheEditsAndTheTimerMenuShowsItsNewEvents() throws Exception {
        TimerWidget w = add("Tea", 30);
        pick(base.getString(R.string.timer_event_history));
        TimerEventHistoryView view = base.historyView;
        click(view, R.id.event_type_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = filter.getListView();
        // Unticks the first type, then cancels. The Start row seen at the end shows that the
        // untick was not kept.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        filter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        base.historyDialog.dismiss();

        click(w, R.id.start_button1);
        // The timer's own menu opens the same history dialog in individual mode, limited to this
        // timer.
        click(w, R.id.timer_menu_button1); // the timer's own menu: its history alone
        menuItem(R.id.menu_history);
        assertTrue(view.individualMode && base.historyDialog.isShowing());
        assertTrue(rows(view).toString(), rows(view).contains("Start"));
    }

    @Test
    public void endedTimersAreLoggedAndTheFullLogIsReadBackInTheSettings() throws Exception {
        base.app.maxEventLogEntries = 1; // max_event_logging: a full log becomes the backup
        final TimerWidget w = add("Pasta", 1);
        // Two full runs, each being reset, start, wait until finished, then stop the alarm.
        for (int i = 0; i < 2; i++) {
            click(w, R.id.reset_button1);
            click(w, R.id.start_button1);
            assertTrue(MainScreenTimersTest.waitFor(() -> w.state == TimerWidget.TimerState.FINISHED));
            click(w, R.id.stop_alarm_button1);
        }
        // With the limit at 1, both endings stay in endedLogList, and the backup file has been
        // written.
        assertEquals(2, base.endedLogList.size());
        assertTrue(base.getFileStreamPath(MultiTimerBase.ENDED_LOG_BACKUP).exists());

        MultiTimerPreference settings = Robolectric.buildActivity(MultiTimerPreference.class).setup().get();
        // The settings preference that reads the backup; it must be enabled now that the backup
        // exists.
        Preference backup = settings.findPreference("s_o_e_l_b");
        assertTrue(backup.isEnabled());
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);
        idle();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The backup holds one line, which must show the title after two spaces and must not
        // contain DE_.
        assertEquals(1, list.getAdapter().getCount());
        String line = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        assertTrue(line, line.contains("  Pasta") && !line.contains("DE_"));
    }

    /**
     * Depth first, this returns the first ListView found, or null.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void stopwatchShowsStartsLapsStopsResetsAndHides() throws Exception {
        pick(base.getString(R.string.menu_stopwatch));
        final StopWatchWidget sw = base.stopWatch;
        assertEquals(View.VISIBLE, sw.getVisibility());
        click(sw, R.id.stopwatch_start);
        assertEquals("Stop", sw.startButton.getText().toString());
        // Waits for at least 1500 ms of stopwatch time.
        assertTrue(MainScreenTimersTest.waitFor(() -> sw.elapsedTime >= 1500));
        // While running, the reset button records a lap instead of resetting.
        click(sw, R.id.stopwatch_reset); // lap
        assertEquals(1, sw.lapLayout.getChildCount());
        click(sw, R.id.stopwatch_start);
        assertEquals("Resume", sw.startButton.getText().toString());
        // elapsedTime is in milliseconds, and dividing by 10 gives the hundredths formatTime
        // takes. The window title must show the same text, and characters 6 to 8 must match the
        // seconds box.
        String shown = StopWatchWidget.formatTime(sw.elapsedTime / 10); // hundredths
        assertEquals(shown, String.valueOf(base.getTitle()));
        assertEquals(shown.substring(6, 8), sw.clockView.secBox.getText().toString());
        // Reset on a stopped stopwatch returns it to INITIAL, clears the laps and zeroes the
        // clock.
        click(sw, R.id.stopwatch_reset);
        assertEquals(StopWatchWidget.StopWatchState.INITIAL, sw.state);
        assertEquals(0, sw.lapLayout.getChildCount());
        assertEquals("00", sw.clockView.secBox.getText().toString());
        // Back is consumed while the stopwatch shows, and it hides the stopwatch.
        assertTrue(base.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, sw.getVisibility());
    }

    @Test
    public void helpShowsTheAssetPageAndItsLinksBecomeIntents() throws Exception {
        pick(base.getString(R.string.help));
        FullScreenWebDialog help = (FullScreenWebDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        WebView web = help.webView;
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/help.htm", page.getLastLoadedUrl());

        // Special asset links are intercepted. VERSION_INFO loads a generated page that holds the
        // app name and versionName.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/VERSION_INFO"));
        String info = page.getLastLoadDataWithBaseURL().data;
        assertTrue(info, info.contains("<h1>MultiTimer</h1>") && info.contains("Version " + base.versionName));

        // The text after OPEN_PREFERENCE: or FOCUS_PREFERENCE: is passed on as an extra of the
        // same name to the settings activity.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/OPEN_PREFERENCE:alarm_length"));
        Intent settings = shadowOf(base).getNextStartedActivity();
        assertEquals(MultiTimerPreference.class.getName(), settings.getComponent().getClassName());
        assertEquals("alarm_length", settings.getStringExtra("OPEN_PREFERENCE"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/FOCUS_PREFERENCE:alarm_length"));
        assertEquals("alarm_length", shadowOf(base).getNextStartedActivity().getStringExtra("FOCUS_PREFERENCE"));
        // A mailto link opens a chooser around a SENDTO intent addressed with the feedback_addr
        // string.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:feedback"));
        Intent mail = shadowOf(base).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + base.getString(R.string.feedback_addr), mail.getDataString());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/rate_in_googleplay"));
        assertEquals("market://details?id=org.mivinia.multitimer", shadowOf(base).getNextStartedActivity().getDataString());
        // Other links are not intercepted, so they load in the WebView itself.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/page.html"));

        // Reload comes from the dialog's own popup menu.
        click(help.getWindow().getDecorView(), R.id.menu);
        menuItem(R.id.menu_reload);
        assertEquals(1, page.getReloadInvocations());
        // With web history present, back steps back in the WebView and leaves the dialog open.
        page.setCanGoBack(true);
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(help.isShowing());
    }

    @Test
    public void htmlAndHelpActivitiesShowTheirAssetPagesWhenStartedByIntent() throws Exception {
        // Both activities must resolve from the manifest. HTML_FILE_NAME names the asset file to
        // load.
        Intent html = new Intent(base, HtmlActivity.class).putExtra("HTML_FILE_NAME", "info.html");
        assertNotNull(base.getPackageManager().resolveActivity(html, 0));
        WebView web = Robolectric.buildActivity(HtmlActivity.class, html).setup().get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/info.html", shadowOf(web).getLastLoadedUrl());

        Intent help = new Intent(base, HelpActivity.class);
        assertNotNull(base.getPackageManager().resolveActivity(help, 0));
        web = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/help.htm", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void optionMenuFromTheMenuKeyAndButtonWithSubMenuAndVolumeKeys() throws Exception {
        // The menu key opens the option menu, and the same key inside the dialog closes it.
        assertTrue(base.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        idle();
        OptionMenuDialog menu = base.optionMenuDialog;
        assertTrue(menu.isShowing());
        ArrayList<String> items = texts(menu.menuLayout);
        assertTrue(items.toString(), items.contains("New timer") && items.contains("Select timers") && items.contains("Stopwatch"));
        assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(menu.isShowing());

        add("Tea", 30);
        pick("Select timers");
        // Select timers opens a submenu. Choosing Delete timers sets selectionState to 2 and
        // closes the submenu.
        AlertDialog sub = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(sub.getWindow().getDecorView()).contains("Move timers"));
        clickText(sub.getWindow().getDecorView(), "Delete timers");
        assertEquals(2, base.selectionState);
        assertFalse(sub.isShowing());
        // Leaves selection mode so that the timer clicks below act normally.
        base.exitSelectionMode();

        final TimerWidget w = add("Pasta", 1);
        click(w, R.id.start_button1);
        // A one-second timer whose alarm keeps a sound active in the sound manager.
        assertTrue(MainScreenTimersTest.waitFor(() -> w.isAlarmPlaying()));
        assertTrue(base.app.getSoundManager().activeSoundCount() > 0);
        assertTrue(base.findViewById(R.id.menu_button).performClick());
        // While a sound is active, volume up inside the option menu opens the alarm volume dialog.
        assertTrue(base.optionMenuDialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmVolumeDialog);
    }

    @Test
    public void alarmVolumeDialogSetsTheVolumePreviewsAndReleasesThePlayer() throws Exception {
        // A tone Uri is saved as the default alarm sound and registered with the media shadow as
        // 5000 ms long, so the preview can start.
        String tone = "content://media/internal/audio/media/7";
        base.settingsPrefs.edit().putString("default_alarm_sound", tone).commit();
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(base, Uri.parse(tone)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        pick(base.getString(R.string.alarm_volume_title));
        AlarmVolumeDialog dialog = (AlarmVolumeDialog) ShadowDialog.getLatestDialog();
        AudioManager audio = (AudioManager) base.getSystemService(android.content.Context.AUDIO_SERVICE);
        int before = dialog.volumeBar.getProgress();
        // One volume-up step raises the bar, the alarm stream volume and the saved alarm_volume by
        // one each, and starts a preview of the tone.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(before + 1, dialog.volumeBar.getProgress());
        assertEquals(before + 1, audio.getStreamVolume(base.alarmStreamType));
        assertEquals(before + 1, base.settingsPrefs.getInt("alarm_volume", -1));
        final MediaPlayer preview = dialog.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());

        // Dismissing the dialog releases the preview player; the test polls until it reaches END.
        dialog.dismiss();
        assertTrue(MainScreenTimersTest.waitFor(() -> shadowOf(preview).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void alarmVolumeKeysReleaseEveryPreviewPlayerAlsoOfASoundOfUnknownLength() throws Exception {
        pick(base.getString(R.string.alarm_volume_title));
        AlarmVolumeDialog dialog = (AlarmVolumeDialog) ShadowDialog.getLatestDialog();
        final ArrayList<MediaPlayer> made = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer made from here on: first with no alarm sound chosen, then for
        // a tone registered with length -1.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up); // no alarm sound chosen
        String tone = "content://media/internal/audio/media/8";
        base.settingsPrefs.edit().putString("default_alarm_sound", tone).commit();
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(base, Uri.parse(tone)),
                new ShadowMediaPlayer.MediaInfo(-1, 0)); // unknown length
        dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        // At least one player was made, and every recorded player must reach END, including the
        // one whose length is unknown.
        assertTrue(made.toString(), MainScreenTimersTest.waitFor(() -> !made.isEmpty() && made.stream()
                .allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END)));
    }

    @Test
    public void fabElevationAndCompatPaddingPadTheButton() throws Exception {
        FloatingActionButton fab = new FloatingActionButton(base);
        fab.compatPadding = true; // compat padding
        // The implementation is built around the button and its shadow delegate; the elevation
        // fields are set before the change callback runs.
        FabLollipopImpl impl = new FabLollipopImpl(fab, new FloatingActionButton.ShadowDelegateImpl(fab));
        impl.elevation = 6;
        impl.pressedTranslationZ = 2;
        // The expected top padding of 8 equals elevation 6 plus pressedTranslationZ 2.
        impl.onElevationsChanged(6, 4, 2);
        assertEquals(8, fab.getPaddingTop());
        // The padding is cleared, and onCompatShadowChanged must restore the same 8.
        fab.setPadding(0, 0, 0, 0);
        impl.onCompatShadowChanged();
        assertEquals(8, fab.getPaddingTop());
    }
}
