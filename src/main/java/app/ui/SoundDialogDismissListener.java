/*
 * On dismissal of the sound dialog, wakes every thread waiting on the creator dialog's monitor
 * when a media player is present. It then clears the activity's busy flag.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.TimerCreatorDialog;

public final class SoundDialogDismissListener implements DialogInterface.OnDismissListener {
    public final TimerCreatorDialog owner;

    public SoundDialogDismissListener(TimerCreatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // notifyAll must be called while holding owner's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (owner) {
            // wake up threads waiting on the dialog
            if (owner.mediaPlayer != null) {
                owner.notifyAll();
            }
        }
        // This runs outside the lock and whether or not a media player exists.
        owner.activity.setBusy(false);
    }
}
