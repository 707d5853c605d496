/*
 * Implements RingtonePreference2.PreferenceHost and only stores the MultiTimerPreference passed to
 * its constructor.
 */
package org.mivinia.multitimer;

public final class RingtoneSelectionListener implements RingtonePreference2.PreferenceHost
{
  public final MultiTimerPreference owner;

  public RingtoneSelectionListener(MultiTimerPreference owner)
  {
    this.owner = owner;
  }
}
