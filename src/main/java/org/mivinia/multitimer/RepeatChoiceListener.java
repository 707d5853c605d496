/*
 * Shows the chosen alarm-animation label and stores the matching value in
 * timerParams.alarmAnimation before closing the list. Row 0 stores 0, and row i stores
 * EnumHelpers.values(4)[i - 1], so row 1 maps to element 0.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class RepeatChoiceListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public RepeatChoiceListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.alarmAnimButton.setText(TimerCreatorDialog.alarmAnimStrings[i]);
        if (i == 0) {
            this.owner.timerParams.alarmAnimation = 0;
        } else {
            this.owner.timerParams.alarmAnimation = androidx.recyclerview.widget.EnumHelpers.values(4)[i - 1];
        }
        dialogInterface.dismiss();
    }
}
