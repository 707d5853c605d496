package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.TimerCreatorDialog;

public final class SoundDialogDismissListener implements DialogInterface.OnDismissListener {
    public final TimerCreatorDialog dialogFragment;

    public SoundDialogDismissListener(TimerCreatorDialog targetDialogFragment) {
        dialogFragment = targetDialogFragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // notifyAll must be called while holding this monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (dialogFragment) {
            // wake up threads waiting on the dialog
            if (dialogFragment.mediaPlayer != null) {
                dialogFragment.notifyAll();
            }
        }
        // This runs on every dismiss, whether or not a media player was set.
        dialogFragment.activity.setBusy(false);
    }
}
