/*
 * Shows the readable entry for a list preference's newly chosen value as its summary, and accepts
 * the change.
 */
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
		final ListPreference listPreference = (ListPreference)preference;
		final CharSequence [] summaries = listPreference.getEntries();
		// findIndexOfValue gives -1 for an unknown value, making the lookup throw; with values a,
		// b, c, choosing b shows entries[1].
		listPreference.setSummary(
			summaries[listPreference.findIndexOfValue((String)newValue)]);

		return true;
	}

}

// end of file //
