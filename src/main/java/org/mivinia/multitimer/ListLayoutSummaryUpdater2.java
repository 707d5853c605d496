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
		final ListPreference preference2 = (ListPreference)preference;
		final CharSequence [] entries = preference2.getEntries();
		// The summary becomes the entry matching the new value; newValue must be a listed value.
		preference2.setSummary(entries[preference2.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
