/*
 * Dialog button handler that cancels its dialog, whichever button it is attached to.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        dialog.cancel();
    }
}
