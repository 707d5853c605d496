/*
 * Confirms and deletes the groups picked in a group selection dialog, then refreshes that dialog's
 * list. An empty selection ends without any confirmation. Otherwise groups are deleted only when
 * the user presses OK.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public final class DeleteGroupsListener implements MultiTimerBase.GroupSelectListener {
    public final TimerGroupDialog groupDialog;

    public DeleteGroupsListener(TimerGroupDialog dialog) {
        groupDialog = dialog;
    }

    @Override
    public final void onGroupsSelected(ArrayList<String> selected) {
        int num = selected.size();
        // Nothing to delete, so no confirmation dialog is shown.
        if (num == 0) {
            return;
        }

        new AlertDialog.Builder(groupDialog.activity)
                .setMessage(groupDialog.activity
                        .getString(R.string.delete_groups_confirmation))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                MultiTimerBase base = groupDialog.activity;
                                List<String> groups = selected;
                                // The selected list is captured by the inner listener and read
                                // only when OK is pressed, so changes made to it before then are
                                // seen here.
                                if (groups != null && groups.size() > 0) {
                                    for (String group : groups) {
                                        base.deleteGroup(group);
                                    }
                                }
                                // Refreshing after the deletions lets the open selection dialog
                                // drop the groups just removed.
                                groupDialog.refreshGroups();
                            }
                        }).setNegativeButton(R.string.cancel_string, null)
                .show();
    }

}
