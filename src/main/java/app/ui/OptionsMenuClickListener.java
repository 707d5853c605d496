/*
 * View click handler that opens the options menu through the stop-watch widget's multiTimer.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.StopWatchWidget;

public final class OptionsMenuClickListener implements View.OnClickListener {
	
	public final StopWatchWidget widget;
	
    public OptionsMenuClickListener(StopWatchWidget widget) {
        this.widget = widget;
    }

	@Override
	public final void onClick(View v) {

		widget.multiTimer.openOptionsMenu();

	}
	
}
