/*
 * Action listener bound to an alarm timer widget; it declares no methods of its own.
 */
package org.mivinia.multitimer;

import app.debug.ActionDialogBase;

public final class EmptyCallback implements ActionDialogBase.ActionListener {
	public final TimerWidget widget;

	public EmptyCallback(AlarmTimerWidget alarmTimerWidget) {
		widget = alarmTimerWidget;
	}

}
