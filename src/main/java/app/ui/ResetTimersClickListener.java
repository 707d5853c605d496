/*
 * OK button of the enable/disable confirmation shown by TimerActionClickListener. It applies
 * enableDisableSelectedTimers and only then leaves selection mode.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

public final class ResetTimersClickListener implements DialogInterface.OnClickListener {
    public final MultiTimerBase timerBase;

    public ResetTimersClickListener(MultiTimerBase target) {
        timerBase = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        timerBase.enableDisableSelectedTimers();
        timerBase.exitSelectionMode();
    }
}
