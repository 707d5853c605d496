/*
 * Registers the permission request under its requestCode in the activity's permissionRequests,
 * then asks Android for its single permission with that same code. Registering first means the
 * entry is already present when the result for that code comes back.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public final class RegisterTimerListener implements DialogInterface.OnClickListener {
    public final MultiTimerBase.PermissionRequest entry;
    public final MultiTimerBase base;

    public RegisterTimerListener(MultiTimerBase multiTimerBase, MultiTimerBase.PermissionRequest permissionRequest) {
        this.base = multiTimerBase;
        this.entry = permissionRequest;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.base.permissionRequests.put(this.entry.requestCode, this.entry);
        String[] permissions = {this.entry.permission};
        ActivityCompat.requestPermissions(this.base, permissions, this.entry.requestCode);
    }
}
