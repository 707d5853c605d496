package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MoveTimersListener;

/**
 * Confirm handler: calls moveTimers with the stored group and copy flag, then exits selection
 * mode.
 */
public final class ConfirmActionClickListener implements DialogInterface.OnClickListener {
    public final MoveTimersListener owner;
    public final String group;
    public final boolean copy;

    public ConfirmActionClickListener(MoveTimersListener host, String targetGroup, boolean copy) {
        owner = host;
        group = targetGroup;
        this.copy = copy;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        owner.base.moveTimers(group, copy);
        owner.base.exitSelectionMode();
    }
}
