/*
 * Enables the stored list preference while the watched boolean preference is true, disables it
 * while false, and always accepts the change.
 */
package org.mivinia.multitimer;

import android.preference.ListPreference;
import android.preference.Preference;

public final class PreferenceEnabler
	implements Preference.OnPreferenceChangeListener
{
	final private ListPreference	target_;

	public PreferenceEnabler(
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
		// The new value must be a Boolean; any other type makes the cast throw.
		if (((Boolean)newValue).booleanValue())
			target_.setEnabled(true);
		else
			target_.setEnabled(false);

		return true;
	}

}

// end of file //
