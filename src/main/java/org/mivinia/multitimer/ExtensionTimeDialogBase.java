/*
 * Abstract alert dialog that exposes an extension span as two unit/value pairs, which
 * ExtensionTimeConfirmListener reads after confirmation.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;

public abstract class ExtensionTimeDialogBase extends
		AlertDialog {

	public ExtensionTimeDialogBase(MultiTimerBase activity) {
		super(activity);
	}

	public abstract TimerWidget.TimeSpan.TimeUnit getFirstUnit();

	public abstract TimerWidget.TimeSpan.TimeUnit getSecondUnit();

	public abstract int getFirstValue();

	public abstract int getSecondValue();

}
