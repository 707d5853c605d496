/*
 * Dialog button listener that does nothing, so the button only closes the dialog in the usual
 * AlertDialog way.
 */
package app.ui;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    public NoOpClickListener() {
    }
}
