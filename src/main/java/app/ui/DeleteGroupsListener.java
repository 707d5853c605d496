/*
 * Wraps the move in the base's dialogActionRunning flag. The flag is set true right before
 * moveTimer, with false and true as its last two arguments, and set false right after, whichever
 * button fired.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MoveTimerListener;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.TimerWidget;

/**
 * Runs the base's moveTimer for the owner's timer, passing the stored name.
 */
public final class DeleteGroupsListener implements DialogInterface.OnClickListener {
	
    public final MoveTimerListener owner;
    public final String timerName;
    
    public DeleteGroupsListener(MoveTimerListener owner, String timerName) {
        this.owner = owner;
        this.timerName = timerName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerWidget timer = owner.widget;
        MultiTimerBase base = timer.multiTimer;
        // The flag is raised through the local base and lowered through owner.widget.multiTimer,
        // which reach the same object.
        base.dialogActionRunning = true;
        base.moveTimer(timerName, timer, false, true);
        owner.widget.multiTimer.dialogActionRunning = false;
    }                
    
}
