/*
 * Sets the list preference's summary to the entry for its newly selected value, returning true to
 * keep the change.
 */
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
		final ListPreference listPreference = (ListPreference)preference;
		final CharSequence [] entries = listPreference.getEntries();
		// Position of the value picks the label: c among a, b, c gives entries[2]; a value outside
		// the list gives -1 and the array access throws.
		listPreference.setSummary(entries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
