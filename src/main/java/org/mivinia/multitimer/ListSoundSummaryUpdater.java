package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class ListSoundSummaryUpdater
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
		// The entry values and entries share indexes, so the value's position names its summary.
		preference2.setSummary(entries[preference2.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
