/*
 * Gives a dialog button a listener whose click adds no action of its own.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * A DialogInterface.OnClickListener that does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
