package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MoveTimersListener;

/**
 * Confirm handler: calls moveTimers with the stored title and force flag, then exits selection
 * mode.
 */
public final class ConfirmActionClickListener implements DialogInterface.OnClickListener {
    public final MoveTimersListener owner;
    public final String title;
    public final boolean force;

    public ConfirmActionClickListener(MoveTimersListener host, String targetTitle, boolean forceDelete) {
        owner = host;
        title = targetTitle;
        force = forceDelete;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        owner.base.moveTimers(title, force);
        owner.base.exitSelectionMode();
    }
}
