package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class GroupLinkDismissListener implements DialogInterface.OnDismissListener {
    public final BatteryOptimizationHelper owner;

    public GroupLinkDismissListener(BatteryOptimizationHelper owner) {
        this.owner = owner;
    }

    /**
     * Clears the GROUP_SELECT_FOR_LINK toast when the dialog closes, but only while toasts is set.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        MultiTimerBase multiTimerBase;

        multiTimerBase = owner.base;
        if (multiTimerBase.toasts != null) {
            multiTimerBase.cancelToast("GROUP_SELECT_FOR_LINK");
        }
    }
}
