/*
 * Shows the text just entered in an edit text preference as its summary and accepts the change.
 */
package org.mivinia.multitimer;

import android.preference.EditTextPreference;
import android.preference.Preference;

public final class TextPreferenceSummaryUpdater
	implements Preference.OnPreferenceChangeListener
{
	public TextPreferenceSummaryUpdater()
	{
	}

	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		final EditTextPreference textPreference = (EditTextPreference)preference;
		final String str = (String)newValue;
		// A null new value becomes an empty summary instead of being passed on.
		textPreference.setSummary(str == null ? "" : str);

		return true;
	}

}

// end of file //
