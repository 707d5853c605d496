/*
 * Shows the chosen entry's label as the list preference's summary and accepts each change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListSummaryBinder implements Preference.OnPreferenceChangeListener
{
  public ListSummaryBinder()
  {
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    ListPreference lp = (ListPreference)preference;
    String value = (String)newValue;
    // The new value must be one of the entry values, since its index selects the label.
    lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
    return true;
  }
}
