/*
 * Applies an alarm length picked in CustomAlarmLengthDialog to the owning creator dialog,
 * reloading its length strings first when asked.
 */
package org.mivinia.multitimer;

public final class TitleUpdateListener implements CustomAlarmLengthDialog.AlarmLengthListener {
    public final TimerCreatorDialog owner;

    public TitleUpdateListener(TimerCreatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onAlarmLengthSet(CustomAlarmLengthDialog.AlarmLengthEntry entry, boolean refreshRequested) {
        TimerCreatorDialog dialog = owner;
        if (refreshRequested) {
            dialog.loadAlarmLengthStrings();
        }
        String label = entry.label;
        // An entry missing its label or its seconds changes neither the button nor timerParams.
        if (label != null) {
            String alarmLength = entry.seconds;
            if (alarmLength != null) {
                dialog.alarmLengthButton.setText(label);
                dialog.timerParams.alarmLength = alarmLength;
            }
        }
    }
}
