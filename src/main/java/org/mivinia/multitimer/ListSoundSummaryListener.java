/*
 * Replaces the list preference's summary with the label of the newly chosen entry and returns
 * true.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListSoundSummaryListener implements Preference.OnPreferenceChangeListener
{
  public ListSoundSummaryListener()
  {
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    ListPreference lp = (ListPreference) preference;
    String str = (String) newValue;
    // The new value must be one of the entry values, since its index selects the label.
    lp.setSummary(lp.getEntries()[lp.findIndexOfValue(str)]);
    return true;
  }
}
