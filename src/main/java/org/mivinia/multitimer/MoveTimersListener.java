/*
 * Moves or copies the activity's selected timers once a target group is chosen in a
 * TimerGroupDialog. A null choice, or the current group, does nothing. With noConfirmMove set, the
 * move happens at once and selection mode ends. Otherwise a confirmation dialog states the count
 * and group name, and its OK button is handled by ConfirmActionClickListener with the same group
 * and copy flag. onCancel does nothing.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.text.Html;
import android.widget.CompoundButton;

import app.ui.ConfirmActionClickListener;

public final class MoveTimersListener implements TimerGroupDialog.GroupSelectionCallback {
    public final MultiTimerBase base;

    public MoveTimersListener(MultiTimerBase multiTimerBase) {
        this.base = multiTimerBase;
    }

    @Override // org.mivinia.multitimer.TimerGroupDialog.GroupSelectionCallback
    public final void onSelect(TimerGroupDialog timerGroupDialog, String newGroup) {
        String message;
        if (newGroup != null && !newGroup.equals(this.base.app.getCurrentGroupName())) {
            CompoundButton copyCheckBox = timerGroupDialog.copyCheckBox;
            // A missing copy checkbox counts as unchecked, so the timers are moved.
            boolean copy = copyCheckBox != null && copyCheckBox.isChecked();
            if (this.base.noConfirmMove) {
                this.base.moveTimers(newGroup, copy);
                this.base.exitSelectionMode();
                return;
            }
            // Exactly one selected timer picks the singular text; any other count, such as 0 or 3,
            // picks the plural one.
            int nSelected = this.base.selectedTimers.size();
            if (copy) {
                message = nSelected == 1
                           ? this.base.getString(R.string.copy_multi_timers_confirmation_singular)
                           : this.base.getString(R.string.copy_multi_timers_confirmation_plural);
            } else {
                message = nSelected == 1
                        ? this.base.getString(R.string.move_multi_timers_confirmation_singular)
                        : this.base.getString(R.string.move_multi_timers_confirmation_plural);
            }

            new AlertDialog.Builder(this.base.context)
                    .setMessage(Html.fromHtml(String.format(message, this.base.selectedTimers.size(), this.base.app.resolveGroupName(newGroup))))
                    .setPositiveButton(android.R.string.ok, new ConfirmActionClickListener(this, newGroup, copy))
                    .setNegativeButton(R.string.cancel_string, null)
                    .show();
        }
    }

    @Override // org.mivinia.multitimer.TimerGroupDialog.GroupSelectionCallback
    public final void onCancel() {
    }
}
