package org.mivinia.multitimer;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Requests the single permission named by the key given at construction.
 */
public final class PreferenceClickListener implements DialogInterface.OnClickListener {
    public final MultiTimerPreference preference;
    public final String key;

    public PreferenceClickListener(MultiTimerPreference p, String k) {
        super();
        preference = p;
        key = k;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String[] permissions = new String[] { key };
        // Request code 1 is what the result handler gets back.
        ActivityCompat.requestPermissions(preference, permissions, 1);
    }
}
