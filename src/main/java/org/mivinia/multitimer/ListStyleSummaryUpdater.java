/*
 * Sets the list preference's summary to the label for the chosen value and accepts the change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListStyleSummaryUpdater
	implements Preference.OnPreferenceChangeListener
{
	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		final ListPreference listPreference = (ListPreference)preference;
		final CharSequence [] entries = listPreference.getEntries();
		// Looks up the value's position and reads the label at the same index: c among a, b, c
		// gives entries[2]; an unknown value means -1 and an exception.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
