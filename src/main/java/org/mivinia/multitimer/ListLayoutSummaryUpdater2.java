/*
 * Shows, as summary, the entry label for a list preference's new value, and lets the change be
 * saved.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListLayoutSummaryUpdater2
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
		// Value a among a, b, c maps to index 0 and entries[0]; findIndexOfValue returns -1 for an
		// unknown value, so the lookup throws.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
