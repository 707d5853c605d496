/*
 * Shows the label for a list preference's newly selected value as its summary and accepts the
 * change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListVibrationSummaryUpdater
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
		// The new value is matched among the entry values and its position reused on the entries:
		// a among a, b, c gives entries[0]; an unmatched value gives -1 and throws.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
