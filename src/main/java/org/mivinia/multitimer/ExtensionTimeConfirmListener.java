package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * Copies both pairs from the dialog into the timer and updates the extend button text.
 */
public final class ExtensionTimeConfirmListener implements
		DialogInterface.OnClickListener {

	public final TimerWidget widget;

	public ExtensionTimeConfirmListener(TimerWidget timer) {
		widget = timer;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
        TimerWidget mtimer = widget;
        mtimer.dataChanged = true;
        // The dialog here must be an ExtensionTimeDialogBase, or this cast throws.
        ExtensionTimeDialogBase dlg2 = (ExtensionTimeDialogBase) dlg;
        mtimer.params.extTime.firstUnit = dlg2.getFirstUnit();
        mtimer.params.extTime.firstValue = dlg2.getFirstValue();
        mtimer.params.extTime.secondUnit = dlg2.getSecondUnit();
        mtimer.params.extTime.secondValue = dlg2.getSecondValue();
        mtimer.extendButton.setText(mtimer.params.extTime.format());		
	}
}
