/*
 * Applies the status of text-to-speech setup for a TimerCreatorDialog. It first closes the
 * progress dialog if it is still showing. A negative status shows a failure dialog, drops
 * speechAnnouncer and falls back to ALARM_SOUND. A zero or positive status goes on to the
 * activity's locale-support check.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;

public final class TtsInitRunnable implements Runnable {
    public final int status;
    public final TimerCreatorDialog.AlarmCallback task;

    public TtsInitRunnable(TimerCreatorDialog.AlarmCallback alarmCallback, int status) {
        this.task = alarmCallback;
        this.status = status;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TimerCreatorDialog timerCreatorDialog = this.task.owner;
        if (timerCreatorDialog.ttsProgressDialog != null && timerCreatorDialog.ttsProgressDialog != null && timerCreatorDialog.ttsProgressDialog.isShowing()) {
            timerCreatorDialog.ttsProgressDialog.dismiss();
        }
        if (this.status < 0) {
            // -2 adds the timeout message; any other negative value gets the bare failure title.
            if (this.status == -2) {
                new AlertDialog.Builder(timerCreatorDialog.getContext()).setTitle(R.string.tts_init_failed).setMessage(R.string.tts_init_timeout).setPositiveButton(android.R.string.ok, null).show();
            } else {
                new AlertDialog.Builder(timerCreatorDialog.getContext()).setTitle(R.string.tts_init_failed).setPositiveButton(android.R.string.ok, null).show();
            }
            // Clearing the announcer and resetting the alarm type, then calling updateAlarmType,
            // keeps the dialog from staying on speech output that failed to start.
            timerCreatorDialog.speechAnnouncer = null;
            timerCreatorDialog.timerParams.alarmType = MultiTimerBase.AlertType.ALARM_SOUND;
            timerCreatorDialog.updateAlarmType();
            return;
        }
        timerCreatorDialog.activity.checkTTSLocaleSupport(timerCreatorDialog.getContext(), timerCreatorDialog.speechAnnouncer);
    }
}
