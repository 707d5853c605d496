/*
 * Shows a list preference's chosen entry label as its summary and accepts every change it
 * receives.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListSummaryUpdater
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
		// With values a, b, c, a new value of b gives index 1 and entries[1]; findIndexOfValue
		// returns -1 for a value not listed, so the access throws.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
