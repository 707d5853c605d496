/*
 * Click handler that dismisses the current dialog and opens a TimerLinkDialog built from the
 * owner's base, the stored message and the link listener.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class ReopenDialogListener implements DialogInterface.OnClickListener {

    public final BatteryOptimizationHelper owner;
    public final String message;
    public final BatteryOptimizationHelper.LinkListener listener;

    public ReopenDialogListener(final String message, final BatteryOptimizationHelper.LinkListener listener, BatteryOptimizationHelper owner) {

        this.owner = owner;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Dismissed before the new dialog is built, so only one of the two is on screen.
        dialog.dismiss();

        TimerLinkDialog timerLinkDialog = new TimerLinkDialog(owner.base, message, listener);
        timerLinkDialog.show();
    }
}
