package app.ui;

import android.content.DialogInterface;

/**
 * Closes the dialog for any button. The item index is not used.
 */
public final class DismissAlertClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
    }
}
