/*
 * View click handler that dismisses the stored full-screen web dialog; the clicked view is
 * ignored.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.FullScreenWebDialog;

public final class WebDialogDismissClickListener implements View.OnClickListener {
	
	public final FullScreenWebDialog dialog;
	
    public WebDialogDismissClickListener(FullScreenWebDialog dialog) {
        this.dialog = dialog;     
    }

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
	
}
