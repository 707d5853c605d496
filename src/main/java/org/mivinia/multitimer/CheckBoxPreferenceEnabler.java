/*
 * Mirrors a boolean preference's new value onto the enabled state of the stored check box
 * preference, and always accepts the change.
 */
package org.mivinia.multitimer;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

public final class CheckBoxPreferenceEnabler
	implements Preference.OnPreferenceChangeListener
{
	final private CheckBoxPreference	target_;

	public CheckBoxPreferenceEnabler(
		final CheckBoxPreference target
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
		// The new value must be a Boolean or the cast throws; true enables the target and false
		// disables it.
		if (((Boolean)newValue).booleanValue())
			target_.setEnabled(true);
		else
			target_.setEnabled(false);

		return true;
	}

}

// end of file //
