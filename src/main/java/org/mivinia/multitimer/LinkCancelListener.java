/*
 * Forwards a click to onLinkCancelled when a listener exists. It serves as the cancel button of
 * the group-link list.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class LinkCancelListener implements DialogInterface.OnClickListener {
    public final BatteryOptimizationHelper.LinkListener listener;

    public LinkCancelListener(BatteryOptimizationHelper.LinkListener linkListener) {
        this.listener = linkListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.listener != null) {
            this.listener.onLinkCancelled();
        }
    }
}
