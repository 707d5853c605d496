/*
 * Uses a boolean preference change to choose which of two list preferences is enabled, so exactly
 * one of them is enabled after each change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class MutualExclusionListener implements Preference.OnPreferenceChangeListener
{
  public final ListPreference firstPreference;
  public final ListPreference secondPreference;

  public MutualExclusionListener(ListPreference first, ListPreference second)
  {
    this.firstPreference = first;
    this.secondPreference = second;
  }
  
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // newValue must be a Boolean: true enables the second list and disables the first, and false
    // does the reverse. The change is always accepted.
    boolean secondEnabled = ((Boolean)newValue).booleanValue();
    if (secondEnabled)
    {
      this.firstPreference.setEnabled(false);
      this.secondPreference.setEnabled(true);
    }
    else
    {
      this.firstPreference.setEnabled(true);
      this.secondPreference.setEnabled(false);
    }
    return true;
  }
}
