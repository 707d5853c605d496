package org.mivinia.multitimer;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.debug.FileUtils;

import java.util.Locale;

/**
 * グループ選択ダイアログでメニューが選択されたときに呼び出される
 *
 */
public final class GroupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final GroupMenuClickListener listener;

    public GroupMenuItemListener(GroupMenuClickListener l) {
        super();
        listener = l;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        TimerGroupDialog d = listener.dialog;

        // Each branch works through the owning dialog's activity.
        if (id == R.id.menu_settings) {
            d.activity.openPreference("timer_group_related", false);
        } else if (id == R.id.menu_help) {
            Locale.getDefault().getLanguage().equals("ja");
            d.activity.showHelpDialog("help:help_timer_group.html", d.activity.getString(R.string.timer_group_help_title), true).show();
        } else if (id == R.id.menu_delete) {
            // The delete dialog lists the activity's group names, not the rows as currently
            // ordered.
            d.activity.showSelectionDialog(d.activity.groupNames, d.getContext().getString(R.string.delete_groups),
                    new DeleteGroupsListener(d)
            ).show();
        } else if (id == R.id.menu_import) {
            // A copy of the timer settings file (multitimer_pref_001.xml) is picked; its groups
            // are imported in MultiTimerBase.onActivityResult.
            d.dismiss();
            FileUtils.importFile(d.activity, MultiTimerBase.REQUEST_IMPORT_GROUPS, null);
        }
        // Returns false for every item.
        return false;
    }
}
