package app.ui;

import android.content.DialogInterface;

/**
 * Does nothing, but an AlertDialog button using it still closes the dialog.
 * Button handler that does nothing. The dialog still closes through its own button handling.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    public NoOpClickListener() {
    }
}
