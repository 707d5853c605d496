/*
 * Reacts to changes of a list preference whose entries come from the shared keys and values lists
 * of CustomAlarmLengthDialog. The value "-2" opens that dialog, and an AlarmLengthDialogListener
 * later writes its result back through listPreference. The value "-3" removes the stored custom
 * list, reloads it and refills the entries. Any other value is accepted and shown as the summary.
 */
package org.mivinia.multitimer;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

public final class AlarmLengthChangeListener implements Preference.OnPreferenceChangeListener
{
  public final MultiTimerPreference owner;
  public final ListPreference listPreference;
  
  public AlarmLengthChangeListener(MultiTimerPreference owner, ListPreference listPreference)
  {
    this.owner = owner;
    this.listPreference = listPreference;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    ListPreference lp = (ListPreference) preference;
    String str = (String) newValue;
    if(str.compareTo("-2") == 0)
    {
      CustomAlarmLengthDialog dlg = new CustomAlarmLengthDialog(this.owner);
      dlg.setTitle(this.owner.getString(R.string.custom_alarm_length_dialog_title));
      dlg.listener = new AlarmLengthDialogListener(this);
      dlg.show();
      // Returning false leaves the stored value unchanged, because the dialog's listener sets the
      // value itself.
      return false;
    }
    else if(str.compareTo("-3") == 0)
    {
      // Remembered before the list is rebuilt, so the selection can be checked against the new
      // values.
      String oldValue = lp.getValue();

      // drop the custom alarm lengths and re-load the list
      SharedPreferences prefs = CustomAlarmLengthDialog.preferences;
      // Without the dialog's shared preferences nothing is removed or reloaded, and the entries
      // are refilled from the current lists.
      if(prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("c_alarm_len_list");
        editor.commit();
        CustomAlarmLengthDialog.load(this.owner, CustomAlarmLengthDialog.preferences);
      }

      // Refill lists
      this.listPreference.setEntries(CustomAlarmLengthDialog.keys.toArray(new CharSequence[]{}));
      this.listPreference.setEntryValues(CustomAlarmLengthDialog.values.toArray(new CharSequence[]{}));
      
      // If the old value is no longer in the rebuilt list, the selection moves to "10" and the
      // summary shows that entry's label.
      if(this.listPreference.findIndexOfValue(oldValue) == -1)
      {
        this.listPreference.setValue("10");
        this.listPreference.setSummary(this.listPreference.getEntry());
      }
      
      return false;
    }
    // The new value must be among the entry values, because its position picks the label.
    lp.setSummary(lp.getEntries()[lp.findIndexOfValue(str)]);
    return true;
  }
}
