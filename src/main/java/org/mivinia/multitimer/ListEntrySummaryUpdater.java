/*
 * Replaces the list preference's summary with the label of the newly chosen entry and returns
 * true.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListEntrySummaryUpdater implements Preference.OnPreferenceChangeListener
{

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    ListPreference lp = (ListPreference)preference;
    String value = (String)newValue;
    // The new value must be one of the entry values, since its index selects the label.
    int i = lp.findIndexOfValue(value);
    CharSequence entry = lp.getEntries()[i];
    lp.setSummary(entry);
    return true;
  }
}
