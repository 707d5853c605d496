/*
 * A dialog button handler that asks the system for the one runtime permission given at
 * construction, with the preference activity as the requesting activity.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Requests the single permission given at construction.
 */
public final class PreferenceClickListener implements DialogInterface.OnClickListener {
    public final MultiTimerPreference preference;
    public final String permission;

    public PreferenceClickListener(MultiTimerPreference owner, String permission) {
        super();
        preference = owner;
        this.permission = permission;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String[] permissions = new String[] { permission };
        // The grant or denial comes back to that activity's permission result callback with
        // request code 1.
        ActivityCompat.requestPermissions(preference, permissions, 1);
    }
}
