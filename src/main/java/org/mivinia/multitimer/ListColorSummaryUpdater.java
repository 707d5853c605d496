package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListColorSummaryUpdater
	implements Preference.OnPreferenceChangeListener
{
	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		final ListPreference preference2 = (ListPreference)preference;
		final CharSequence [] entries = preference2.getEntries();
		// The summary shows the entry at the same index as the new value in the entry values.
		preference2.setSummary(entries[preference2.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
