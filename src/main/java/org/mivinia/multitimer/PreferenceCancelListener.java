/*
 * On cancel, reports a negative result to the preference's pending permission callback if one is
 * set; with no callback the click does nothing.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class PreferenceCancelListener implements
        DialogInterface.OnClickListener {

    public final MultiTimerPreference preference;

    public PreferenceCancelListener(MultiTimerPreference owner) {
        preference = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MultiTimerBase.ResultCallback callback = preference.permissionCallback;
        if (callback != null) {
            callback.onResult(false);
        }
    }

}
