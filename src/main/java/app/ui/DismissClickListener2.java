package app.ui;

import android.view.View;

import org.mivinia.multitimer.FullScreenWebDialog;

/**
 * Closes the web dialog from a view button.
 */
public final class DismissClickListener2 implements View.OnClickListener {
	
	public final FullScreenWebDialog dialog;
	
    public DismissClickListener2(FullScreenWebDialog dialog) {
        this.dialog = dialog;     
    }

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
	
}
