package app.ui;

import android.content.DialogInterface;

/**
 * Button handler that closes the dialog. It ignores which button was pressed.
 */
public final class DismissDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
    }
}
