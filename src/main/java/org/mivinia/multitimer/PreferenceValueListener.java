package org.mivinia.multitimer;

/**
 * Opens the ringtone picker only on a true result; a false result is ignored.
 */
public final class PreferenceValueListener
    implements MultiTimerBase.ResultCallback
{

    @Override
    public final void onResult(boolean granted)
    {
        if(granted)
            owner.owner.openRingtonePicker();
    }

    public PreferenceValueListener(RingtoneSelectionListener ringtoneselectionlistener)
    {
        owner = ringtoneselectionlistener;
    }

    public final RingtoneSelectionListener owner;
}
