/*
 * Enables the stored list preference only while the watched boolean preference is false, the
 * inverse of PreferenceEnabler, and always accepts the change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class InvertedPreferenceEnabler
	implements Preference.OnPreferenceChangeListener
{
	final private ListPreference	target_;

	public InvertedPreferenceEnabler(
		final ListPreference target
		)
	{
		target_ = target;
	}

	public final boolean
	onPreferenceChange(
		final Preference preference,
		final Object newValue
		)
	{
		// True disables the target and false enables it; a non-Boolean value fails the cast.
		if (((Boolean)newValue).booleanValue())
			target_.setEnabled(false);
		else
			target_.setEnabled(true);

		return true;
	}

}

// end of file //
