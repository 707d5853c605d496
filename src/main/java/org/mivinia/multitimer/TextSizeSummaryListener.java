/*
 * Sets a TextSizePreference's summary to the label for its new integer value and accepts each
 * change.
 */
package org.mivinia.multitimer;

import android.preference.Preference;

public final class TextSizeSummaryListener implements Preference.OnPreferenceChangeListener
{
  public TextSizeSummaryListener()
  {
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    TextSizePreference pref = (TextSizePreference) preference;
    int value = ((Integer)newValue).intValue();
    // summaries are indexed from the preference's minimum value
    int i = value - pref.minValue;
    // For example, with minValue 8 a new value of 10 gives i = 2 and selects displayedValues[2].
    pref.setSummary(pref.displayedValues[i]);
    return true;
  }
}
