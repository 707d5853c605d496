/*
 * Opens the history view's popup menu: individual mode gets the per-timer menu, otherwise the
 * whole-history menu. Item clicks go to a new HistoryMenuItemClickListener, which reaches the view
 * back through this listener.
 */
package org.mivinia.multitimer;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public final class HistoryMenuClickListener implements View.OnClickListener {
    public final TimerEventHistoryView historyView;

    public HistoryMenuClickListener(TimerEventHistoryView view) {
        historyView = view;
    }

    @Override
    public final void onClick(View v) {
        final PopupMenu popup = new PopupMenu(historyView.getContext(), v);

        if (historyView.individualMode) {
            popup.inflate(R.menu.individual_timer_event_history_menu);

        } else {
            popup.inflate(R.menu.whole_timer_event_history_menu);

            MenuItem item = popup.getMenu().findItem(R.id.show_group_type);

            // The title names the opposite of the current state: while all groups are shown it
            // offers narrowing to the current one.
            if (historyView.showGroupType) {
                item.setTitle(R.string.show_only_current_group);

            } else {
                item.setTitle(R.string.show_all_groups);
            }

        }

        popup.setOnMenuItemClickListener(new HistoryMenuItemClickListener(this));
        popup.show();
    }

}
