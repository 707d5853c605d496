package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * A DialogInterface.OnClickListener that does nothing.
 * A dialog button listener that does nothing, so the dialog simply closes.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * Gives a button that closes the dialog with no further action.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
