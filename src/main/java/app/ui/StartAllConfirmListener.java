/*
 * Dialog button handler that calls sendFeedbackEmail on the stored base, whichever button index it
 * receives.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

public final class StartAllConfirmListener implements DialogInterface.OnClickListener {

	public final MultiTimerBase base;
	
	public StartAllConfirmListener(MultiTimerBase base) {
		this.base = base;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        base.sendFeedbackEmail();
	}

}
