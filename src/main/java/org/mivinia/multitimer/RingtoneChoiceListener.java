package org.mivinia.multitimer;

import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Restores the owner's sound choice to originalSoundUri on click. It first ends any sound preview
 * by waking threads waiting on the owner and clearing mediaPlayer. A null original means silence,
 * shown with silentTitle.
 */
public final class RingtoneChoiceListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public RingtoneChoiceListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The first check skips locking when no player is set; the check is repeated inside the
        // lock because mediaPlayer can change in between.
        if (this.owner.mediaPlayer != null) {
            TimerCreatorDialog timerCreatorDialog = this.owner;
            synchronized (timerCreatorDialog) {
                if (timerCreatorDialog.mediaPlayer != null) {
                    // notifyAll wakes any thread waiting on the dialog's monitor. It must run
                    // while holding that same lock.
                    timerCreatorDialog.notifyAll();
                }
                timerCreatorDialog.mediaPlayer = null;
            }
        }
        try {
            if (this.owner.originalSoundUri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this.owner.getContext(), this.owner.originalSoundUri);
                // The stored URI and label change only when both the ringtone and its title
                // resolve; otherwise the current choice stays.
                if (ringtone != null) {
                    String title = ringtone.getTitle(this.owner.getContext());
                    if (title != null) {
                        this.owner.timerParams.alarmUri = this.owner.originalSoundUri;
                        this.owner.alarmSoundButton.setText(title);
                    }
                }
            } else {
                this.owner.timerParams.alarmUri = null;
                this.owner.alarmSoundButton.setText(this.owner.silentTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
