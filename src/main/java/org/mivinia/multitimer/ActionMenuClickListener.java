/*
 * Builds and shows the per-timer action popup anchored on the widget's menu button, dropping items
 * according to the activity's display flags and the timer's state. Picking an item goes to an
 * ActionMenuItemListener, which reaches the widget through this listener's widget field.
 */
package org.mivinia.multitimer;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public final class ActionMenuClickListener implements View.OnClickListener {
    public final TimerWidget widget;

    public ActionMenuClickListener(TimerWidget timer) {
        widget = timer;
    }

    @SuppressLint("NewAPI")
    @Override
    public final void onClick(View v) {

        // The popup is created and inflated again on every click, so the removals below always
        // start from the full menu and follow the current flags.
        PopupMenu popup = new PopupMenu(widget.multiTimer,
                widget.menuButton);
        popup.inflate(R.menu.timer_action_menu);

        // Edit, copy and delete are removed from the menu whenever the matching show flag is set
        // on the activity.
        if (widget.multiTimer.showEditButton) {
            popup.getMenu().removeItem(R.id.menu_edit);
        }

        if (widget.multiTimer.showCopyButton) {
            popup.getMenu().removeItem(R.id.menu_copy);
        }

        if (widget.multiTimer.showDeleteButton) {
            popup.getMenu().removeItem(R.id.menu_delete);
        }

        if (!widget.multiTimer.showEndedCount) {
            popup.getMenu().removeItem(R.id.menu_reset_ended_count);
        }

        // Force-complete is also dropped once the timer is already completed.
        if (widget.multiTimer.showCompleteButton || widget.completed) {
            popup.getMenu().removeItem(R.id.menu_force_complete);
        }

        if (widget.application.eventLoggingDisabled) {
            popup.getMenu().removeItem(R.id.menu_history);
        }

        TimerWidget.TimerParams plink = widget.params;
        // With no link mode or a zero trigger limit there is no count to reset. Otherwise the
        // title shows progress: for example, a count of 2 and a limit of 5 gives "... (2/5)".
        if (plink.linkMode == MultiTimerBase.TimerNavigation.NONE
                || plink.linkTriggerLimit == 0) {
            popup.getMenu().removeItem(R.id.menu_reset_triggered_count);
        } else {
            MenuItem item = popup.getMenu().findItem(
                    R.id.menu_reset_triggered_count);
            // findItem returns null when the menu resource lacks the item, so the title is set
            // only if the item exists.
            if (item != null) {
                String resString = widget.getContext()
                        .getString(R.string.reset_triggered_count);
                String title = resString + " ("
                        + widget.linkTriggerCount + "/"
                        + widget.params.linkTriggerLimit + ")";
                item.setTitle(title);
            }

        }

        popup.setOnMenuItemClickListener(new ActionMenuItemListener(this));

        popup.show();
    }
}
