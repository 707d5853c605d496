package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListFormatSummaryUpdater2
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
		// The entries and values arrays share indexes, so the value's index selects the summary
		// text.
		preference2.setSummary(entries[preference2.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
