/*
 * Button handler that cancels the dialog raising the click, then dismisses the stored full-screen
 * web dialog, so one click closes both.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.FullScreenWebDialog;

public final class CancelAndDismissListener implements DialogInterface.OnClickListener {
	
	public final FullScreenWebDialog dialog;
	
    public CancelAndDismissListener(FullScreenWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface hideDialog, int which) {
        hideDialog.cancel();
        dialog.dismiss();
    }
    
}
