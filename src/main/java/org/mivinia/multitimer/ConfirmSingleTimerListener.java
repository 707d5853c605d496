/*
 * Asks Android, through ActivityCompat, for the single permission given at construction. The fixed
 * request code 1 is used, and the result is delivered to the activity's permission-result callback
 * under that code.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Requests the single permission named by permission.
 */
public final class ConfirmSingleTimerListener implements DialogInterface.OnClickListener {
    public final String permission;
    public final MultiTimerBase base;

    public ConfirmSingleTimerListener(MultiTimerBase multiTimerBase, String permission) {
        this.base = multiTimerBase;
        this.permission = permission;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String[] permissions = {this.permission};
        ActivityCompat.requestPermissions(this.base, permissions, 1);
    }
}
