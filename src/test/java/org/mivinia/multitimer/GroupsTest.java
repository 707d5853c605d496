/*
 * Drives the group and link features of the main screen through real clicks under Robolectric.
 * Helpers open the group dialog, lay out its RecyclerView to get rows, pick popup or dialog
 * entries by their visible text, and run the main looper after each click so posted work and
 * dialogs appear. Tests then check MultiTimerBase's group list, registry and stored preferences,
 * and some destroy the activity and launch it again to show that state survives a restart.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.debug.MenuItemView;
import app.ui.LinkAssistantDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /** Taps the group bar of the main screen and returns the group dialog it opens. */
    static TimerGroupDialog openGroups(MultiTimerBase base) {
        base.findViewById(R.id.group_bar).performClick();
        // Runs the work the click posted before the latest dialog is read.
        idle();
        return (TimerGroupDialog) ShadowDialog.getLatestDialog();
    }

    static View row(TimerGroupDialog d, int position) {
        // RecyclerView makes view holders only during layout, so the list is measured at 800 px
        // wide and up to 2000 px high and laid out first; a position that is not laid out gives a
        // null holder, and the call below throws.
        d.groupList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        d.groupList.layout(0, 0, 800, d.groupList.getMeasuredHeight());
        return d.groupList.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an item of the popup menu shown last, by its title. */
    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Titles are CharSequences, so contentEquals compares the text rather than the object.
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                // Calls the popup's click listener directly through its shadow instead of tapping
                // a menu row.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                idle();
                return;
            }
        }
        // Fails with the missing title as its message.
        throw new AssertionError(title);
    }

    /** Taps the row menu of a group row and picks an entry. */
    static void rowMenu(TimerGroupDialog d, int position, String title) {
        ((MenuItemView) row(d, position)).menuView.performClick();
        pick(title);
    }

    /** Taps a timer's menu button and picks an entry. */
    static void timerMenu(TimerWidget w, String title) {
        w.menuButton.performClick();
        pick(title);
    }

    /** Opens the main screen's option menu and taps an entry. */
    static void optionMenu(MultiTimerBase base, String title) {
        base.findViewById(R.id.menu_button).performClick();
        idle();
        tap(title);
    }

    /** Taps the text of the dialog shown last. */
    static void tap(String title) {
        // An item not found in the dialog gives null, and the click below throws.
        TextView item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title);
        item.performClick();
        idle();
    }

    static TextView find(View v, String text) {
        // Searches depth-first in child order; the first view whose whole text matches wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlarmTimerWidget timer(MultiTimerBase base, String title, String group, int seconds) {
        // Gets a fresh id from the activity; the group is set before the timer is added.
        AlarmTimerWidget w = new AlarmTimerWidget(base, base.newTimerId(), title);
        TimerWidget.TimerParams p = new TimerWidget.TimerParams();
        p.second = seconds;
        w.setParams(p);
        w.setGroup(group);
        base.addTimer(w, false);
        return w;
    }

    static String screen(MultiTimerBase base) {
        // Joins the visible texts of the whole window into one string for contains checks and
        // failure messages.
        return MainScreenStartTest.texts(base.getWindow().getDecorView(), new ArrayList<String>()).toString();
    }

    @Test
    public void choosingAGroupShowsItsTimersAndIsKept() throws Exception {
        ActivityController<? extends Activity> first = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) first.get();
        base.addTimerGroup("Work");
        base.addTimer(new AlarmTimerWidget(base, base.newTimerId(), "Tea"), false);

        TimerGroupDialog d = openGroups(base);
        // Row 1 is Work, after the default group at row 0; choosing it switches the main screen,
        // so Tea, added to the default group, is no longer shown.
        row(d, 1).performClick();
        idle();
        assertEquals("Work", base.app.getCurrentGroupName());
        assertEquals(0, base.timers.size());
        assertTrue(screen(base), screen(base).contains("Work") && !screen(base).contains("Tea"));
        // Destroying the first activity before relaunching shows that the choice was stored, not
        // just held in memory.
        first.pause().stop().destroy();

        MultiTimerBase shown = (MultiTimerBase) MainScreenStartTest.launch().get();
        assertEquals("Work", shown.app.getCurrentGroupName());
        assertTrue(screen(shown), screen(shown).contains("Work"));
    }

    @Test
    public void groupsAreCreatedRenamedCopiedAndDeleted() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerGroupDialog d = openGroups(base);
        // button1 opens the name dialog for a new group.
        d.findViewById(R.id.button1).performClick();
        d.groupNameInput.setText("Home");
        press(d.groupNameDialog, DialogInterface.BUTTON_POSITIVE);
        // Gives Home a timer, so the later copy has something to carry.
        timer(base, "Tea", "Home", 60);

        rowMenu(d, 1, "Rename");
        d.groupNameInput.setText("House");
        press(d.groupNameDialog, DialogInterface.BUTTON_POSITIVE);
        // Copy takes a new name and duplicates the group together with its timers, as the Cabin
        // checks below show.
        rowMenu(d, 1, "Copy");
        d.groupNameInput.setText("Cabin");
        press(d.groupNameDialog, DialogInterface.BUTTON_POSITIVE);
        String main = MultiTimerBase.DEFAULT_GROUP;
        assertEquals(Arrays.asList(main, "House", "Cabin"), base.groupNames);
        // The stored group order joins the names with '^' in list order.
        assertEquals(main + "^House^Cabin", base.timerPrefs.getString("GNAME_LIST", null));
        assertEquals("Tea", ((TimerWidget) base.registry.getGroup("Cabin").getTimers().get(0)).getTitleText(false));
        assertEquals(1, base.registry.getGroup("House").getTimers().size());

        // Row 2 is Cabin; the delete asks for confirmation first.
        rowMenu(d, 2, "Delete");
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(main, "House"), base.groupNames);

        d.findViewById(R.id.group_selector_menu).performClick();
        pick(base.getString(R.string.delete_groups));
        AlertDialog choice = latestAlert();
        // The neutral button of the multi-choice list checks both groups, as the count shows.
        press(choice, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, choice.getListView().getCheckedItemCount());
        press(choice, DialogInterface.BUTTON_POSITIVE);
        // Second confirmation of the bulk delete.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("House"), base.groupNames);
        // With the default group deleted, House, the only group left, becomes the stored current
        // group.
        assertEquals("House", base.timerPrefs.getString("CUR_GNAME", null));
        assertEquals(1, d.groupList.getAdapter().getItemCount());
    }

    @Test
    public void groupsAreReorderedByMenuAndByDragAndTheOrderIsKept() throws Exception {
        ActivityController<? extends Activity> first = MainScreenStartTest.launch();
        MultiTimerBase base = (MultiTimerBase) first.get();
        base.addTimerGroup("Work");
        base.addTimerGroup("Home");
        TimerGroupDialog d = openGroups(base);
        // Row 0 holds the default group; moving it down swaps it with Work.
        rowMenu(d, 0, "Move down");
        String main = MultiTimerBase.DEFAULT_GROUP;
        assertEquals(Arrays.asList("Work", main, "Home"), base.groupNames);

        ItemTouchHelper.Callback drag = callback(d);
        RecyclerView list = d.groupList;
        // Simulates dragging Home from position 2 onto position 1 by calling the callback as
        // ItemTouchHelper would; clearView ends the drag, after which groupNames holds the new
        // order.
        drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, list.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("Work", "Home", main), base.groupNames);
        first.pause().stop().destroy();

        MultiTimerBase shown = (MultiTimerBase) MainScreenStartTest.launch().get();
        // The relaunched activity reads the dragged order back from storage.
        assertEquals(Arrays.asList("Work", "Home", main), shown.groupNames);
    }

    static ItemTouchHelper.Callback callback(TimerGroupDialog d) throws Exception {
        // ItemTouchHelper does not expose its callback, so the private mCallback field is read by
        // reflection from the adapter's touchHelper.
        java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        row(d, 0);
        return (ItemTouchHelper.Callback) f.get(((app.debug.ItemListAdapter) d.groupList.getAdapter()).touchHelper);
    }

    @Test
    public void timersAreMovedAndCopiedToAnotherGroup() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        base.addTimerGroup("Work");
        TimerWidget tea = timer(base, "Tea", MultiTimerBase.DEFAULT_GROUP, 60);
        TimerWidget egg = timer(base, "Egg", MultiTimerBase.DEFAULT_GROUP, 60);

        timerMenu(tea, "Move to group");
        // The timer menu's move entry opens the same group dialog, used here to pick the target
        // group.
        TimerGroupDialog d = (TimerGroupDialog) ShadowDialog.getLatestDialog();
        row(d, 1).performClick();
        d.confirmButton.performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // A moved timer leaves the visible list, and its id is stored in Work's timer order.
        assertEquals("Work", tea.group);
        assertEquals(Arrays.asList(egg), base.timers);
        assertEquals(Arrays.asList(tea.getTimerId()), MultiTimerBase.getGroupTimerIds(base.timerPrefs, "Work"));

        // Multi-select path: select mode, the move action, check Egg, then OK opens the group
        // dialog again.
        optionMenu(base, "Select timers");
        tap("Move timers");
        egg.checkboxLayout.performClick();
        base.findViewById(R.id.multi_select_ok).performClick();
        idle();
        d = (TimerGroupDialog) ShadowDialog.getLatestDialog();
        // With the copy box checked, Egg stays on the main screen and a copy is appended to Work
        // after Tea.
        d.copyCheckBox.setChecked(true);
        row(d, 1).performClick();
        d.confirmButton.performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(egg), base.timers);
        assertEquals(2, MultiTimerBase.getGroupTimerIds(base.timerPrefs, "Work").size());
        assertEquals("Egg", ((TimerWidget) base.registry.getGroup("Work").getTimers().get(1)).getTitleText(false));
    }

    @Test
    public void theDefaultGroupIsShownByItsNameInTheMoveDialog() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        base.addTimerGroup("Work");
        // Work becomes current, so the default group is offered as a move target at row 0.
        base.switchGroup(1);
        TimerWidget tea = timer(base, "Tea", "Work", 60);
        timerMenu(tea, "Move to group");
        TimerGroupDialog d = (TimerGroupDialog) ShadowDialog.getLatestDialog();
        String rowText = MainScreenStartTest.texts(row(d, 0), new ArrayList<String>()).toString();
        assertTrue(rowText, rowText.contains("Default") && !rowText.contains("DE_"));
        row(d, 0).performClick();
        d.confirmButton.performClick();
        idle();
        String message = shadowOf(latestAlert()).getMessage().toString();
        assertTrue(message, message.contains("Default") && !message.contains("DE_"));
    }

    @Test
    public void groupsAreImportedFromStoredSettings() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        String main = MultiTimerBase.DEFAULT_GROUP;
        // The assertions below show that the import leaves only Run in the default group, so this
        // timer is not kept there.
        timer(base, "Old", main, 60);
        // A separate preferences file holds the groups to import: Run in the default group, linked
        // by id to Walk in Trip.
        SharedPreferences other = base.getSharedPreferences("import_test", Activity.MODE_PRIVATE);
        AlarmTimerWidget a = new AlarmTimerWidget(base, "a1", "Run");
        AlarmTimerWidget b = new AlarmTimerWidget(base, "b1", "Walk");
        a.setGroup(main);
        b.setGroup("Trip");
        a.setMultiTimer(base);
        a.setLinkMode(MultiTimerBase.TimerNavigation.SELECT_TIMER, "b1");
        a.saveDataToPrefs(other, true, false);
        b.saveDataToPrefs(other, true, false);
        base.saveTimerOrder(main, Arrays.asList(a), other);
        base.saveTimerOrder("Trip", Arrays.asList(b), other);

        // commit writes synchronously, so the XML file exists before the import reads it.
        other.edit().putString("GNAME_LIST", "Trip^" + main).commit();
        // Path of that preferences file: the shared_prefs folder beside the app's files folder.
        File copy = new File(base.getFilesDir().getParentFile(), "shared_prefs/import_test.xml");

        TimerGroupDialog d = openGroups(base);
        d.findViewById(R.id.group_selector_menu).performClick();
        pick(base.getString(R.string.import_groups));
        // The import starts a file chooser for a result; the test answers with a file URI pointing
        // at the XML.
        Intent pickFile = shadowOf(base).getNextStartedActivityForResult().intent;
        shadowOf(base).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Compared as sets, so the resulting group order is not checked.
        assertEquals(new java.util.HashSet<String>(Arrays.asList(main, "Trip")), new java.util.HashSet<String>(base.groupNames));
        assertEquals(1, base.registry.getGroup(main).getTimers().size());
        TimerWidget run = (TimerWidget) base.registry.getGroup(main).getTimers().get(0);
        assertEquals("Run", run.getTitleText(false));
        TimerWidget walk = (TimerWidget) base.registry.getGroup("Trip").getTimers().get(0);
        // Imported timers get fresh ids, and Run's link is rewritten from b1 to Walk's new id.
        assertEquals(walk.getTimerId(), run.params.linkedTimerId);
        assertTrue(!walk.getTimerId().equals("b1"));
    }

    @Test
    public void aTimerLinkIsSetThroughTheChooser() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        base.addTimerGroup("Work");
        TimerWidget tea = timer(base, "Tea", MultiTimerBase.DEFAULT_GROUP, 60);
        TimerWidget far = timer(base, "Far", "Work", 60);

        timerMenu(tea, "Link");
        // Item 2 of the link chooser sets FIRST_TIMER directly.
        shadowOf(latestAlert()).clickOnItem(2);
        assertEquals(MultiTimerBase.TimerNavigation.FIRST_TIMER, tea.params.linkMode);

        TimerWidget egg = timer(base, "Egg", MultiTimerBase.DEFAULT_GROUP, 60);
        timerMenu(tea, "Link");
        // Item 3 opens a list of the group's timers, in which item 1 is Egg.
        shadowOf(latestAlert()).clickOnItem(3);
        idle();
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(MultiTimerBase.TimerNavigation.SELECT_TIMER, tea.params.linkMode);
        assertEquals(egg.getTimerId(), tea.params.linkedTimerId);

        timerMenu(tea, "Link");
        // Item 4 lists the groups; item 1 is Work, and the group name is stored as the link target
        // in linkedTimerId.
        shadowOf(latestAlert()).clickOnItem(4);
        idle();
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(MultiTimerBase.TimerNavigation.SELECT_GROUP, tea.params.linkMode);
        assertEquals("Work", tea.params.linkedTimerId);

        timerMenu(tea, "Link");
        shadowOf(latestAlert()).clickOnItem(3);
        idle();
        // The neutral button of the timer list opens TimerLinkDialog with every group; group 1,
        // child 0 is Far in Work.
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        TimerLinkDialog all = (TimerLinkDialog) ShadowDialog.getLatestDialog();
        all.listView.expandGroup(1);
        // performItemClick needs the flat list position of the packed child position, and the
        // group must be expanded first.
        all.listView.performItemClick(null,
                all.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals(MultiTimerBase.TimerNavigation.SELECT_TIMER, tea.params.linkMode);
        assertEquals(far.getTimerId(), tea.params.linkedTimerId);

        // Cancel leaves the link as it was
        timerMenu(tea, "Link");
        shadowOf(latestAlert()).clickOnItem(3);
        idle();
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(far.getTimerId(), tea.params.linkedTimerId);
    }

    /** The countdown runs on a java.util.Timer thread. */
    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Fails the test when waitFor reports the condition as unmet.
        assertTrue(MainScreenTimersTest.waitFor(done));
    }

    @Test
    public void aFinishedTimerStartsItsLinkUntilTheTriggerLimit() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        final TimerWidget a = timer(base, "A", MultiTimerBase.DEFAULT_GROUP, 1);
        final TimerWidget b = timer(base, "B", MultiTimerBase.DEFAULT_GROUP, 1);
        a.setLinkMode(MultiTimerBase.TimerNavigation.NEXT_TIMER, null);
        // A may trigger its link once, B up to five times.
        a.setLinkTriggerLimitCount(1);
        b.setLinkMode(MultiTimerBase.TimerNavigation.FIRST_TIMER, null);
        b.setLinkTriggerLimitCount(5);

        a.startButton.performClick();
        // A's end starts B and counts one trigger, shown in A's counter text as L:1/1.
        await(() -> a.linkTriggerCount == 1);
        assertTrue(a.counterView.getText().toString(), a.counterView.getText().toString().contains("L:1/1"));
        // B ends and starts A again; A's second end is past its limit and starts nothing.
        await(() -> b.linkTriggerCount == 1 && a.state == TimerWidget.TimerState.FINISHED);
        assertEquals(1, a.linkTriggerCount);
        assertTrue(b.state != TimerWidget.TimerState.STARTED);
    }

    @Test
    public void theLinkAssistantChainsTheEnabledTimers() throws Exception {
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        TimerWidget a = timer(base, "A", MultiTimerBase.DEFAULT_GROUP, 60);
        TimerWidget off = timer(base, "Off", MultiTimerBase.DEFAULT_GROUP, 60);
        TimerWidget c = timer(base, "C", MultiTimerBase.DEFAULT_GROUP, 60);
        // Disabled, so the chain runs from A to C and Off keeps NONE.
        off.enabled = false;

        optionMenu(base, base.getString(R.string.link_assistant_title));
        LinkAssistantDialog dialog = (LinkAssistantDialog) ShadowDialog.getLatestDialog();
        // Run count 3 gives a trigger limit of 2 on the last timer, whose FIRST_TIMER link
        // restarts the chain.
        dialog.runCountField.setText("3");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MultiTimerBase.TimerNavigation.NEXT_TIMER, a.params.linkMode);
        assertEquals(MultiTimerBase.TimerNavigation.NONE, off.params.linkMode);
        assertEquals(MultiTimerBase.TimerNavigation.FIRST_TIMER, c.params.linkMode);
        assertEquals(2, c.params.linkTriggerLimit);
    }

    @Test
    public void theGroupHistoryTakesGroupsItHoldsAtItsEnd() throws Exception {
        app.debug.UniqueArrayList<String> history = new app.debug.UniqueArrayList<String>();
        history.addAll(Arrays.asList("Home", "Work"));
        // Adding Work and Gym at the end, with Work already held, still leaves a single Work:
        // Home, Work, Gym.
        history.addAll(2, Arrays.asList("Work", "Gym"));
        assertEquals(Arrays.asList("Home", "Work", "Gym"), history);
        // Adding Home at the end removes its earlier entry, so Home moves from first to last.
        history.add(3, "Home");
        assertEquals(Arrays.asList("Work", "Gym", "Home"), history);
    }
}
