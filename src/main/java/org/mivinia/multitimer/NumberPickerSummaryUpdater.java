package org.mivinia.multitimer;

import android.preference.Preference;

import org.mivinia.util.NumberPickerPlusMsgPreference;

public final class NumberPickerSummaryUpdater implements Preference.OnPreferenceChangeListener {

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    NumberPickerPlusMsgPreference lp = (NumberPickerPlusMsgPreference) preference;
    int value = (Integer) newValue;
    // Summary is taken from displayedValues at indexOfValue of the new value; true keeps it.
    lp.setSummary(lp.displayedValues[lp.indexOfValue(value)]);
    return true;
  }

}
