package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListAlignSummaryUpdater
	implements Preference.OnPreferenceChangeListener
{
	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		final ListPreference preference2 = (ListPreference)preference;
		final CharSequence [] summaries = preference2.getEntries();
		// The summary shows the entry matching the new value; entries and values share indexes.
		preference2.setSummary(
			summaries[preference2.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
