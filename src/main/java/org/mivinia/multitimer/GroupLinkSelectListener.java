/*
 * Reports the group picked from the group-link list as a SELECT_GROUP link, then closes the list.
 * It closes the list even when no listener was given.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class GroupLinkSelectListener implements DialogInterface.OnClickListener {
    public final BatteryOptimizationHelper owner;
    public final BatteryOptimizationHelper.LinkListener listener;

    public GroupLinkSelectListener(String message, BatteryOptimizationHelper.LinkListener listener, BatteryOptimizationHelper owner) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.listener != null) {
            // Row i maps to groupNames index i, because the list labels were built from groupNames
            // in the same order.
            String str = this.owner.base.groupNames.get(i);
            this.listener.onLinkSelected(MultiTimerBase.TimerNavigation.SELECT_GROUP, str);
        }
        dialogInterface.dismiss();
    }
}
