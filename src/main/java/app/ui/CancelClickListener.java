/*
 * Dialog click handler that cancels the dialog it belongs to, whichever button fired.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    
}
