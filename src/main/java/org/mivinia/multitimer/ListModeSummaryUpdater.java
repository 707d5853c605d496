/*
 * Updates a list preference's summary to match its newly chosen entry and accepts the change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListModeSummaryUpdater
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
		// Entries are read at the index of the new value among the entry values: b among a, b, c
		// gives entries[1]; an unlisted value gives -1 and throws.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
