package org.mivinia.multitimer;

import android.preference.Preference;

public final class EventHistoryTextSizeSummaryUpdater
	implements Preference.OnPreferenceChangeListener
{
	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		final EventHistoryTextSizePreference preference2 =
			(EventHistoryTextSizePreference)preference;
		final int value = ((Integer)newValue).intValue();

		// The value is offset by minValue to index displayedValues, e.g. value 10 with minValue 6
		// shows entry 4.
		preference2.setSummary(
			preference2.displayedValues[value - preference2.minValue]);

		return true;
	}

}

// end of file //
