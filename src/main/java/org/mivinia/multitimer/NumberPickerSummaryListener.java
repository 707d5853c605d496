package org.mivinia.multitimer;

import android.preference.Preference;

import org.mivinia.util.NumberPickerPlusMsgPreference;

public final class NumberPickerSummaryListener implements Preference.OnPreferenceChangeListener
{

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    NumberPickerPlusMsgPreference pref = (NumberPickerPlusMsgPreference) preference;
    int x = ((Integer)newValue).intValue();
    // Summary is taken from summaries at the position getValueIndex gives; newValue must be an
    // Integer.
    pref.setSummary(pref.summaries[pref.getValueIndex(x)]);
    return true;
  }
}
