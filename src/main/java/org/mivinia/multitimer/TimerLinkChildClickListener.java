/*
 * Turns a click on a timer row in the link dialog into a SELECT_TIMER link choice. It passes the
 * timer id to the dialog's link listener and then closes the dialog.
 */
package org.mivinia.multitimer;

import android.view.View;
import android.widget.ExpandableListView;

import app.ui.TimerSelectorAdapter;

import java.util.List;

public final class TimerLinkChildClickListener implements
        ExpandableListView.OnChildClickListener {
    public final TimerLinkDialog dialog;

    public TimerLinkChildClickListener(TimerLinkDialog dialog, String timerId) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {

        TimerSelectorAdapter adapter = dialog.adapter;
        // Positions are resolved through the adapter's group list and its per-group children map.
        // A null at either step, or a null id, ends the click without a selection.
        String group = adapter.groups.get(groupPosition);
        if (group == null) {
            return false;
        }

        List<String> timers = adapter.children.get(group);
        if (timers == null) {
            return false;
        }

        String timerId = timers.get(childPosition);
        if (timerId == null) {
            return false;
        }

        MultiTimerBase.TimerNavigation mode = MultiTimerBase.TimerNavigation.SELECT_TIMER;
        dialog.linkListener.onLinkSelected(mode, timerId);
        dialog.dismiss();
        // Reports the click as not consumed even after a selection was made.
        return false;
    }

}
