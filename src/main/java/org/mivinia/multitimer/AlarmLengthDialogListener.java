package org.mivinia.multitimer;

/**
 * Applies a custom dialog pick to the change listener's list preference.
 */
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
    AlarmLengthChangeListener l = this.changeListener;
    if(updateAlarmList)
    {
      // The lists are refilled first so that setValue can find a newly added length among the
      // entry values.
      l.listPreference.setEntries(CustomAlarmLengthDialog.keys.toArray(new CharSequence[]{}));
      l.listPreference.setEntryValues(CustomAlarmLengthDialog.values.toArray(new CharSequence[]{}));
    }
    String str = alarmLengthEntry.label;
    String value = alarmLengthEntry.seconds;
    // A null label or seconds leaves the value and summary unchanged.
    if(str != null && value != null)
    {
      l.listPreference.getSharedPreferences().getString("alarm_length", null);
      l.listPreference.setValue(value);
      l.listPreference.setSummary(str);
      l.listPreference.getSharedPreferences().getString("alarm_length", null);
    }
  }
}
