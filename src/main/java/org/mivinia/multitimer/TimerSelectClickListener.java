/*
 * Turns a tap on a list dialog item into a select-timer navigation request for the timer id at
 * that position, then closes the dialog.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class TimerSelectClickListener implements android.content.DialogInterface.OnClickListener
{

    public TimerSelectClickListener(BatteryOptimizationHelper.LinkListener linklistener, ArrayList arraylist, String s)
    {
        listener = linklistener;
        items = arraylist;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        BatteryOptimizationHelper.LinkListener linklistener = listener;
        if(linklistener != null)
        {
            // The tapped position indexes items directly, so the list must follow the dialog's
            // item order; the dialog is dismissed even when there is no listener.
            String timerId = (String)items.get(i);
            linklistener.onLinkSelected(MultiTimerBase.TimerNavigation.SELECT_TIMER, timerId);
        }
        dialoginterface.dismiss();
    }

    public final BatteryOptimizationHelper.LinkListener listener;
    public final ArrayList items;
}
