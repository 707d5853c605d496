/*
 * Handles the group selector popup menu. Settings opens a preference screen and help shows a help
 * dialog. Delete shows a selection dialog over the activity's group names, handled by
 * DeleteGroupsListener. Import dismisses the dialog and then starts a file pick.
 */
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

    public GroupMenuItemListener(GroupMenuClickListener clickListener) {
        super();
        listener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The dialog is reached through the click listener that built this popup, not held
        // directly.
        TimerGroupDialog dialog = listener.dialog;

        if (id == R.id.menu_settings) {
            dialog.activity.openPreference("timer_group_related", false);
        } else if (id == R.id.menu_help) {
            Locale.getDefault().getLanguage().equals("ja");
            dialog.activity.showHelpDialog("help:help_timer_group.html", dialog.activity.getString(R.string.timer_group_help_title), true).show();
        } else if (id == R.id.menu_delete) {
            dialog.activity.showSelectionDialog(dialog.activity.groupNames, dialog.getContext().getString(R.string.delete_groups),
                    new DeleteGroupsListener(dialog)
            ).show();
        } else if (id == R.id.menu_import) {
            // A copy of the timer settings file (multitimer_pref_001.xml) is picked; its groups
            // are imported in MultiTimerBase.onActivityResult.
            dialog.dismiss();
            FileUtils.importFile(dialog.activity, MultiTimerBase.REQUEST_IMPORT_GROUPS, null);
        }
        // Returning false reports the click as not consumed; every branch, and any unmatched id,
        // ends here.
        return false;
    }
}
