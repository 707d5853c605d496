/*
 * Receives the result of a CustomAlarmLengthDialog and applies it to the list preference held by
 * the AlarmLengthChangeListener that opened the dialog.
 */
package org.mivinia.multitimer;

public final class AlarmLengthDialogListener implements CustomAlarmLengthDialog.AlarmLengthListener
{
  public final AlarmLengthChangeListener changeListener;
  
  public AlarmLengthDialogListener(AlarmLengthChangeListener changeListener)
  {
    this.changeListener = changeListener;
  }

  @Override
  public final void onAlarmLengthSet(CustomAlarmLengthDialog.AlarmLengthEntry alarmLengthEntry, boolean updateAlarmList)
  {
    // When requested, the entries are refilled from the dialog's shared lists before the value is
    // set, so the new value can be found among them.
    if(updateAlarmList)
    {
      changeListener.listPreference.setEntries(CustomAlarmLengthDialog.keys.toArray(new CharSequence[]{}));
      changeListener.listPreference.setEntryValues(CustomAlarmLengthDialog.values.toArray(new CharSequence[]{}));
    }
    String label = alarmLengthEntry.label;
    String value = alarmLengthEntry.seconds;
    // Only an entry with both a label and a seconds value changes the selection, and its label
    // becomes the summary.
    if(label != null && value != null)
    {
      changeListener.listPreference.getSharedPreferences().getString("alarm_length", null);
      changeListener.listPreference.setValue(value);
      changeListener.listPreference.setSummary(label);
      changeListener.listPreference.getSharedPreferences().getString("alarm_length", null);
    }
  }
}
