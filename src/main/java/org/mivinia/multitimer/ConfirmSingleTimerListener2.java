package org.mivinia.multitimer;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Requests the single permission named by text.
 */
public final class ConfirmSingleTimerListener2 implements DialogInterface.OnClickListener {
    public final String text;
    public final MultiTimerBase base;

    public ConfirmSingleTimerListener2(MultiTimerBase multiTimerBase, String str) {
        this.base = multiTimerBase;
        this.text = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String[] permissions = {this.text};
        ActivityCompat.requestPermissions(this.base, permissions, 1);
    }
}
