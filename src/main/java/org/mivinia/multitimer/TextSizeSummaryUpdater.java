/*
 * Works like EventHistoryTextSizeSummaryUpdater but for TextSizePreference: the summary becomes
 * the label for the chosen size.
 */
package org.mivinia.multitimer;

import android.preference.Preference;

public final class TextSizeSummaryUpdater
	implements Preference.OnPreferenceChangeListener
{
	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		final TextSizePreference sizePreference =
			(TextSizePreference)preference;
		final int value = ((Integer)newValue).intValue();

		// The label index is value minus minValue, so with minValue 10 a value of 14 shows
		// displayedValues[4].
		sizePreference.setSummary(
			sizePreference.displayedValues[value - sizePreference.minValue]);

		return true;
	}

}

// end of file //
