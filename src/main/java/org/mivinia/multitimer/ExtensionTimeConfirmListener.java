/*
 * Copies the four extension-time fields from the confirmed extension dialog into the timer's
 * parameters and shows the new span on the extend button.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class ExtensionTimeConfirmListener implements
		DialogInterface.OnClickListener {

	public final TimerWidget widget;

	public ExtensionTimeConfirmListener(TimerWidget timer) {
		widget = timer;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
        widget.dataChanged = true;
        // The dialog passed in must be the ExtensionTimeDialogBase this listener was registered
        // on; any other DialogInterface fails the cast.
        ExtensionTimeDialogBase extensionDialog = (ExtensionTimeDialogBase) dlg;
        widget.params.extTime.firstUnit = extensionDialog.getFirstUnit();
        widget.params.extTime.firstValue = extensionDialog.getFirstValue();
        widget.params.extTime.secondUnit = extensionDialog.getSecondUnit();
        widget.params.extTime.secondValue = extensionDialog.getSecondValue();
        widget.extendButton.setText(widget.params.extTime.format());		
	}
}
