/*
 * Stores the number chosen in a NumberPickerDialog as the timer's link trigger limit and shows its
 * label on the owner's button.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;
import android.widget.Button;

import app.ui.NumberPickerDialog;

public final class PickerClickListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public PickerClickListener(TimerCreatorDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NumberPickerDialog pickerDialog = (NumberPickerDialog) dialog;
        TimerCreatorDialog dialogOwner = this.owner;
        // The same value indexes numberLabels, so the picker's range must stay within that array.
        dialogOwner.timerParams.linkTriggerLimit = pickerDialog.picker.getValue();
        Button actionButton = dialogOwner.linkTriggerLimitButton;
        String[] labels = NumberPickerDialog.numberLabels;
        actionButton.setText(labels[pickerDialog.picker.getValue()]);
    }
}
