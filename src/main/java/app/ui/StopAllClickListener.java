/*
 * View click handler that calls stopAllTimers on the stored base; the clicked view is not used.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.MultiTimerBase;

public final class StopAllClickListener implements View.OnClickListener {
	
	public final MultiTimerBase base;
	
	public StopAllClickListener(MultiTimerBase base) {
		this.base = base;
	}

	@Override
	public final void onClick(View v) {
		base.stopAllTimers();
	}
	
}
