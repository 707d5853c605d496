package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.text.Html;

import app.ui.DeleteGroupsListener;
import app.ui.StartTimerClickListener;

/**
 * Copies or moves a timer to the group picked in the group dialog.
 */
public final class MoveTimerListener implements TimerGroupDialog.GroupSelectionCallback {

    public final TimerWidget widget;

    public MoveTimerListener(TimerWidget timer) {
        widget = timer;
    }

    @Override
    public final void onSelect(TimerGroupDialog dialog, final String newGroup) {
        TimerWidget mtime = widget;
        if (mtime.multiTimer == null) {
            return;
        }

        // A missing activity, a null group or the same group is a no-op.
        if (mtime.group == null || newGroup == null) {
            return;
        }
        
        if (mtime.group.equals(newGroup)) {
            return;
        }
        
        boolean copyMode = false;
        // Without a copy checkbox the choice is always a move.
        if (dialog.copyCheckBox == null) {
            copyMode = false;
        } else {
            copyMode = dialog.copyCheckBox.isChecked();
        }
        
        if (copyMode) {
            // In copy mode the action runs at once with no confirmation; dirty is true only for
            // the duration of the call.
            if (mtime.multiTimer.noConfirmMove) {
                // コピーモードの場合は確認ダイアログを表示せずコピー
                mtime.multiTimer.dialogActionRunning = true;
                mtime.multiTimer.copyToGroup(newGroup, mtime, false, true);
                mtime.multiTimer.dialogActionRunning = false;
            } else {
                // コピー実行確認ダイアログ
                new AlertDialog.Builder(mtime.multiTimer)
                .setMessage(Html.fromHtml(String.format(mtime.getContext().getString(R.string.copy_timer_confirmation),
                        mtime.timerTitleInfo.getDisplayTitle(false),
                        mtime.application.resolveGroupName(newGroup))))
                .setPositiveButton(android.R.string.ok, new StartTimerClickListener(this, newGroup))
                .setNegativeButton(R.string.cancel_string, null).show();
            }
        } else {
            if (mtime.multiTimer.noConfirmMove) {
                // コピーモードの場合は確認ダイアログを表示せず移動
                mtime.multiTimer.dialogActionRunning = true;
                mtime.multiTimer.moveTimer(newGroup, mtime, false, true);
                mtime.multiTimer.dialogActionRunning = false;
            } else {
                // 移動実行確認ダイアログ
                new AlertDialog.Builder(mtime.multiTimer)
                .setMessage(Html.fromHtml(String.format(mtime.getContext().getString(R.string.move_timer_confirmation),
                        mtime.timerTitleInfo.getDisplayTitle(false),
                        mtime.application.resolveGroupName(newGroup))))
                .setPositiveButton(android.R.string.ok, new DeleteGroupsListener(this, newGroup))
                .setNegativeButton(R.string.cancel_string, null).show();
            }
        }
    }

    /**
     * Cancelling the group dialog needs no action.
     */
    @Override
    public final void onCancel() {
    }

}
