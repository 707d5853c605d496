package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * A DialogInterface.OnClickListener that dismisses the dialog
 * and does nothing else.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
}
