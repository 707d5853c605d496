/*
 * Toggles a stopwatch: INITIAL or STOPPED starts it, STARTED stops it, and other states are
 * ignored. The switch runs while holding the widget's lock, the same lock the reset button takes.
 */
package org.mivinia.multitimer;

import android.view.View;

public final class StartStopClickListener implements
		View.OnClickListener {
	public final StopWatchWidget widget;

	public StartStopClickListener(StopWatchWidget watchWidget) {
		widget = watchWidget;
	}

	@Override
	public final void onClick(View v) {

		synchronized (widget) {
			switch (widget.state) {
			case INITIAL:
			case STOPPED:
				widget.setState(StopWatchWidget.StopWatchState.STARTED, false);
				break;
			case STARTED:
				widget.setState(StopWatchWidget.StopWatchState.STOPPED, false);
				break;
			default:
				break;
			}
		}
	}
}
