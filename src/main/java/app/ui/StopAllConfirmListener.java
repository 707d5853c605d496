/*
 * Dialog button counterpart of the view click handler: calls stopAllTimers on the stored base and
 * ignores the dialog and the button index.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

// Stops all timers
public final class StopAllConfirmListener implements DialogInterface.OnClickListener {
	
	public final MultiTimerBase base;
	
	public StopAllConfirmListener(MultiTimerBase base) {
		this.base = base;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		base.stopAllTimers();
	}
	
}
