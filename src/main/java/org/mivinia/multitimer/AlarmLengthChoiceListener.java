/*
 * Applies a pick from the alarm-length list of a TimerCreatorDialog. The value "-2" opens a
 * CustomAlarmLengthDialog whose result goes to a TitleUpdateListener. The value "-3" removes the
 * stored "c_alarm_len_list" entry and reloads the lengths. Any other value is written straight to
 * the button label and timerParams.alarmLength. The list dialog is dismissed after every branch.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Arrays;

public final class AlarmLengthChoiceListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public AlarmLengthChoiceListener(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // alarmLengthValues and alarmLengthStrings are parallel arrays, so i indexes both.
        String str = TimerCreatorDialog.alarmLengthValues[i];
        // compareTo(...) == 0 tests for exact string equality; the null check keeps a missing
        // array entry out of both sentinel branches so it falls through to the plain assignment.
        if (str != null && str.compareTo("-2") == 0) {
            TimerCreatorDialog timerCreatorDialog = this.owner;
            CustomAlarmLengthDialog customAlarmLengthDialog = new CustomAlarmLengthDialog(timerCreatorDialog.activity);
            customAlarmLengthDialog.setTitle(timerCreatorDialog.getContext().getString(R.string.custom_alarm_length_dialog_title));
            customAlarmLengthDialog.listener = new TitleUpdateListener(timerCreatorDialog);
            customAlarmLengthDialog.show();
        } else if (str != null && str.compareTo("-3") == 0) {
            MultiTimerBase multiTimerBase = this.owner.activity;
            SharedPreferences sharedPreferences = CustomAlarmLengthDialog.preferences;
            // Without loaded preferences the stored list cannot be cleared, but the strings are
            // still reloaded below.
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.remove("c_alarm_len_list");
                edit.commit();
                CustomAlarmLengthDialog.load(multiTimerBase, CustomAlarmLengthDialog.preferences);
            }
            // The reload must come before the check below, because the check compares against the
            // refreshed array.
            this.owner.loadAlarmLengthStrings();
            // If the button still shows a custom length that was just removed, both the label and
            // the value fall back to entry 0, which keeps the two in step.
            if (!Arrays.asList(TimerCreatorDialog.alarmLengthStrings).contains(this.owner.alarmLengthButton.getText())) {
                this.owner.alarmLengthButton.setText(TimerCreatorDialog.alarmLengthStrings[0]);
                this.owner.timerParams.alarmLength = TimerCreatorDialog.alarmLengthValues[0];
            }
        } else {
            this.owner.alarmLengthButton.setText(TimerCreatorDialog.alarmLengthStrings[i]);
            this.owner.timerParams.alarmLength = str;
        }
        dialogInterface.dismiss();
    }
}
