/*
 * View click handler whose only action is to call sendFeedbackEmail on the stored base.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.MultiTimerBase;

public final class StartAllClickListener implements View.OnClickListener {
	
	public final MultiTimerBase base;
	
	public StartAllClickListener(MultiTimerBase base) {
		this.base = base;
	}

	@Override
	public final void onClick(View v) {
        base.sendFeedbackEmail();
	}
	
}
