/*
 * Dialog click handler that runs copyToGroup on the owner's timer, passing the stored name first
 * and then false and true. The base's dialogActionRunning flag is raised for just that call.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MoveTimerListener;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.TimerWidget;

public final class StartTimerClickListener implements DialogInterface.OnClickListener {
	
    public final MoveTimerListener owner;
    public final String timerName;
    
    public StartTimerClickListener(MoveTimerListener owner, String timerName) {
        this.owner = owner;
        this.timerName = timerName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerWidget timer = owner.widget;
        MultiTimerBase base = timer.multiTimer;
        base.dialogActionRunning = true;
        base.copyToGroup(timerName, timer, false, true);
        owner.widget.multiTimer.dialogActionRunning = false;
    }        
    
}
