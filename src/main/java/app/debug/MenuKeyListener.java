/*
 * Key listener that consumes only the menu key's down event, dismissing the dialog; the key's up
 * event and all other keys are left to the dialog.
 */
package app.debug;

import android.content.DialogInterface;
import android.view.KeyEvent;

// Closes the dialog when the menu key is pressed
public final class MenuKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                dialog.dismiss();
                return true;
            }
        }
        return false;
    }
}
