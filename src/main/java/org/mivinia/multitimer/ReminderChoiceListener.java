/*
 * Shows the chosen vibration label and stores the matching mode in timerParams.vibeMode before
 * closing the list. Row 0 stores 0, and later rows shift down by one into EnumHelpers.values(4):
 * row 2 stores element 1.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class ReminderChoiceListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public ReminderChoiceListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.vibeButton.setText(TimerCreatorDialog.vibrationModeStrings[i]);
        if (i == 0) {
            this.owner.timerParams.vibeMode = 0;
        } else {
            this.owner.timerParams.vibeMode = androidx.recyclerview.widget.EnumHelpers.values(4)[i - 1];
        }
        dialogInterface.dismiss();
    }
}
