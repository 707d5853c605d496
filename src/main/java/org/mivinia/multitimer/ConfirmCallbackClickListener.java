/*
 * Dialog button handler that tells a battery-optimization link listener the link was cancelled;
 * with a null callback the click does nothing.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class ConfirmCallbackClickListener implements DialogInterface.OnClickListener {
    public final BatteryOptimizationHelper.LinkListener callback;

    public ConfirmCallbackClickListener(BatteryOptimizationHelper.LinkListener cb) {
        callback = cb;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (callback!=null) {
            callback.onLinkCancelled();
        }
    }
}
