package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * Stores the link timing picked in the list.
 */
public final class VolumeChoiceListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public VolumeChoiceListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.linkTimingButton.setText(TimerCreatorDialog.linkTimingStrings[i]);
        // Unlike the vibration and animation lists, there is no offset: linkTimingStrings index i
        // maps to index i.
        this.owner.timerParams.linkTiming = androidx.recyclerview.widget.EnumHelpers.values(2)[i];
        dialogInterface.dismiss();
    }
}
