/*
 * Shows the chosen entry's label as the list preference's summary and accepts each change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListChoiceSummaryUpdater implements Preference.OnPreferenceChangeListener{

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    ListPreference lp = (ListPreference) preference;
    String value = (String) newValue;
    // The label is taken at the new value's index among the entry values.
    lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
    return true;
  }

}
