/*
 * Reports a denial to the activity's pending permissionCallback, then clears both it and
 * permissionRequestCode. This makes the callback fire at most once. With nothing pending, a click
 * does nothing.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class CancelCallbackListener implements DialogInterface.OnClickListener {
    public final MultiTimerBase base;

    public CancelCallbackListener(MultiTimerBase multiTimerBase) {
        this.base = multiTimerBase;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MultiTimerBase.ResultCallback resultCallback = this.base.permissionCallback;
        if (resultCallback != null) {
            resultCallback.onResult(false);
            this.base.permissionCallback = null;
            this.base.permissionRequestCode = 0;
        }
    }
}
