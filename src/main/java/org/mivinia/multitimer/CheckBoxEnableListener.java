/*
 * Copies a boolean preference's new value onto the enabled state of another check box and accepts
 * every change.
 */
package org.mivinia.multitimer;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

public final class CheckBoxEnableListener implements Preference.OnPreferenceChangeListener
{
  public final CheckBoxPreference checkBoxPreference;
  
  public CheckBoxEnableListener(CheckBoxPreference pref)
  {
    this.checkBoxPreference = pref;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // newValue must be a Boolean: true enables the check box and false disables it.
    boolean enabled = ((Boolean)newValue).booleanValue();
    if (enabled)
    {
      this.checkBoxPreference.setEnabled(true);
    }
    else
    {
      this.checkBoxPreference.setEnabled(false);
    }
    return true;
  }
}
