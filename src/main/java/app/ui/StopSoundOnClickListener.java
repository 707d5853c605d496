/*
 * Ends any running sound preview when a dialog button is pressed.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.TimerCreatorDialog;

public final class StopSoundOnClickListener implements DialogInterface.OnClickListener {
	
    public final TimerCreatorDialog owner;
    
    public StopSoundOnClickListener(TimerCreatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The outer test skips locking when no player exists; the inner one checks again under the
        // lock that the preview stop thread also holds.
        if (owner.mediaPlayer != null) {
            synchronized (owner) {
                if (owner.mediaPlayer != null) {
                    owner.notifyAll();
                }
                // Cleared so a stop thread that has not begun waiting skips its wait.
                owner.mediaPlayer = null;
            }
        }
    }        
    
}
