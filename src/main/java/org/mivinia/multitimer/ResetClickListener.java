package org.mivinia.multitimer;

import android.view.View;

/**
 * While running, the button records a lap; only a stopped watch resets to INITIAL.
 */
public final class ResetClickListener implements View.OnClickListener {
	public final StopWatchWidget widget;

	public ResetClickListener(StopWatchWidget watchWidget) {
		widget = watchWidget;
	}

	@Override
	public final void onClick(View v) {
		synchronized (widget) {
			switch (widget.state) {
			case STARTED:
				widget.recordLap();
				break;
			case STOPPED:
				widget.setState(StopWatchWidget.StopWatchState.INITIAL, false);
				break;
			default:
				break;
			}
		}
	}
}
