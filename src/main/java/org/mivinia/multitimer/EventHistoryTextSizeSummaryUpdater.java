/*
 * Sets an event history text size preference's summary to the label for the newly chosen size,
 * then accepts the change.
 */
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
		final EventHistoryTextSizePreference sizePreference =
			(EventHistoryTextSizePreference)preference;
		final int value = ((Integer)newValue).intValue();

		// Labels are indexed from minValue, so with minValue 8 a value of 10 shows
		// displayedValues[2]; a value outside that range throws.
		sizePreference.setSummary(
			sizePreference.displayedValues[value - sizePreference.minValue]);

		return true;
	}

}

// end of file //
