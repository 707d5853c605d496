/*
 * Replaces a list preference's summary with the entry label matching its new value, then accepts
 * the change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListChoiceSummaryUpdater2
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
		// The index of the value among the entry values selects the label: value b among a, b, c
		// gives entries[1]; an unknown value yields -1 and throws.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
