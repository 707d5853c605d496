package org.mivinia.multitimer;

/**
 * Calls onConfirmed only on a true result; a false result is ignored.
 */
public final class PreferenceValueListener
    implements MultiTimerBase.ResultCallback
{

    @Override
    public final void onResult(boolean flag)
    {
        if(flag)
            owner.preference.onConfirmed();
    }

    public PreferenceValueListener(MultiTimerPreference.RingtoneSelectionListener ringtoneselectionlistener)
    {
        owner = ringtoneselectionlistener;
    }

    public final MultiTimerPreference.RingtoneSelectionListener owner;
}
