package org.mivinia.multitimer;

import android.preference.Preference;

import org.mivinia.util.NumberPickerPlusMsgPreference;

public final class NumberPickerSummaryListener implements Preference.OnPreferenceChangeListener
{

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    NumberPickerPlusMsgPreference pref = (NumberPickerPlusMsgPreference) preference;
    int value = ((Integer)newValue).intValue();
    // Summary is taken from displayedValues at the position indexOfValue gives; newValue must be an
    // Integer.
    pref.setSummary(pref.displayedValues[pref.indexOfValue(value)]);
    return true;
  }
}
