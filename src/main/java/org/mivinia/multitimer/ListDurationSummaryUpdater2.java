/*
 * Updates a list preference's summary to the entry paired with its new value and lets the change
 * stand.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListDurationSummaryUpdater2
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
		// Entries and entry values share positions, so value b among a, b, c shows entries[1]; a
		// missing value makes findIndexOfValue return -1 and the lookup throw.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
