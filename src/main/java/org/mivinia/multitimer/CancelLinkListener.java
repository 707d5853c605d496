/*
 * Forwards a cancel-button click to the link listener's onLinkCancelled, skipping the call when no
 * listener was given. It serves as the cancel button of the link-mode dialog.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class CancelLinkListener implements DialogInterface.OnClickListener {
    public final BatteryOptimizationHelper.LinkListener callback;

    public CancelLinkListener(BatteryOptimizationHelper.LinkListener linkListener) {
        this.callback = linkListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.callback != null) {
            this.callback.onLinkCancelled();
        }
    }
}
