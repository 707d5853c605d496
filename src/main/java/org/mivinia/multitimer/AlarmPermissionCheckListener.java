/*
 * Opens the sound picker of the owning TimerCreatorDialog, but only once permission is available.
 * When the app reports the permission missing, the activity is asked with request code 1. The
 * picker then opens only from the callback with granted true, so a denial leaves it closed.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class AlarmPermissionCheckListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public AlarmPermissionCheckListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        TimerCreatorDialog timerCreatorDialog = this.owner;
        if (!timerCreatorDialog.activity.app.isPermissionGranted()) {
            // Ask for the permission first and open the sound picker once it is granted
            timerCreatorDialog.activity.requestPermission(1, new MultiTimerBase.ResultCallback() {
                @Override // org.mivinia.multitimer.MultiTimerBase.ResultCallback
                public final void onResult(boolean granted) {
                    if (granted) {
                        TimerCreatorDialog.startSoundPicker(AlarmPermissionCheckListener.this.owner);
                    }
                }
            });
            // Returning here keeps the picker from opening before the permission result arrives.
            return;
        }
        TimerCreatorDialog.startSoundPicker(timerCreatorDialog);
    }
}
