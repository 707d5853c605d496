package org.mivinia.multitimer;

import android.content.DialogInterface;

import app.ui.RepeatCountDialog;

/**
 * Stores the repeat-count picker's value in timerParams.repeatCount and shows the matching
 * repeatLabels entry on the button. The dialog passed in is cast to RepeatCountDialog, so this
 * listener only works on that dialog.
 */
public final class PickerSelectListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public PickerSelectListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        RepeatCountDialog repeatCountDialog = (RepeatCountDialog) dialogInterface;
        this.owner.timerParams.repeatCount = repeatCountDialog.picker.getValue();
        // The picker value is used directly as an index, so the picker's range must stay within
        // repeatLabels.
        this.owner.repeatCountButton.setText(RepeatCountDialog.repeatLabels[repeatCountDialog.picker.getValue()]);
    }
}
