/*
 * Applies the same inverse rule as InvertedPreferenceEnabler, but its target may be any Preference
 * rather than only a list preference.
 */
package org.mivinia.multitimer;

import android.preference.Preference;

public final class InvertedPreferenceToggle
	implements Preference.OnPreferenceChangeListener
{
	final private Preference	target_;

	public InvertedPreferenceToggle(
		final Preference target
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
		if (((Boolean)newValue).booleanValue())
			target_.setEnabled(false);
		else
			target_.setEnabled(true);

		// Returning true lets the framework store the new boolean value.
		return true;
	}

}

// end of file //
