package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListPrioritySummaryUpdater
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
		// newValue must be a listed entry value; the entry at its index becomes the summary.
		preference2.setSummary(entries[preference2.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
