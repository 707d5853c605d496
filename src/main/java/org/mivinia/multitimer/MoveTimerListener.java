/*
 * Handles a group picked in the selection dialog to move or copy one timer. The pick is ignored
 * when there is no activity, when either group is null, or when the target equals the current
 * group. The dialog's copy checkbox chooses copy over move. The activity's noConfirmMove flag
 * decides whether the action runs at once or only after an OK confirmation.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.text.Html;

import app.ui.DeleteGroupsListener;
import app.ui.StartTimerClickListener;

public final class MoveTimerListener implements TimerGroupDialog.GroupSelectionCallback {

    public final TimerWidget widget;

    public MoveTimerListener(TimerWidget timer) {
        widget = timer;
    }

    @Override
    public final void onSelect(TimerGroupDialog dialog, final String newGroup) {
        TimerWidget timer = widget;
        if (timer.multiTimer == null) {
            return;
        }

        if (timer.group == null || newGroup == null) {
            return;
        }
        
        if (timer.group.equals(newGroup)) {
            return;
        }
        
        boolean copyMode = false;
        // A dialog without the checkbox is treated as a move.
        if (dialog.copyCheckBox == null) {
            copyMode = false;
        } else {
            copyMode = dialog.copyCheckBox.isChecked();
        }
        
        if (copyMode) {
            if (timer.multiTimer.noConfirmMove) {
                // コピーモードの場合は確認ダイアログを表示せずコピー
                timer.multiTimer.dialogActionRunning = true;
                timer.multiTimer.copyToGroup(newGroup, timer, false, true);
                timer.multiTimer.dialogActionRunning = false;
            } else {
                // コピー実行確認ダイアログ
                new AlertDialog.Builder(timer.multiTimer)
                .setMessage(Html.fromHtml(String.format(timer.getContext().getString(R.string.copy_timer_confirmation),
                        timer.timerTitleInfo.getDisplayTitle(false),
                        timer.application.resolveGroupName(newGroup))))
                .setPositiveButton(android.R.string.ok, new StartTimerClickListener(this, newGroup))
                .setNegativeButton(R.string.cancel_string, null).show();
            }
        } else {
            if (timer.multiTimer.noConfirmMove) {
                // コピーモードの場合は確認ダイアログを表示せず移動
                timer.multiTimer.dialogActionRunning = true;
                timer.multiTimer.moveTimer(newGroup, timer, false, true);
                timer.multiTimer.dialogActionRunning = false;
            } else {
                // 移動実行確認ダイアログ
                new AlertDialog.Builder(timer.multiTimer)
                .setMessage(Html.fromHtml(String.format(timer.getContext().getString(R.string.move_timer_confirmation),
                        timer.timerTitleInfo.getDisplayTitle(false),
                        timer.application.resolveGroupName(newGroup))))
                .setPositiveButton(android.R.string.ok, new DeleteGroupsListener(this, newGroup))
                .setNegativeButton(R.string.cancel_string, null).show();
            }
        }
    }

    /**
     * Cancelling the selection leaves the timer unchanged.
     */
    @Override
    public final void onCancel() {
    }

}
