/*
 * View click handler whose only action is to make the stored timer base leave selection mode.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.MultiTimerBase;

public final class RefreshClickListener implements View.OnClickListener {
    public final MultiTimerBase timerBase;

    public RefreshClickListener(MultiTimerBase host) {
        timerBase = host;
    }

    @Override
    public final void onClick(View v) {
        timerBase.exitSelectionMode();
    }
}
