package app.ui;

import android.content.DialogInterface;

/**
 * Button handler that does nothing. The dialog still closes through its own button handling.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
