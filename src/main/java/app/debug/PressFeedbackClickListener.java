/*
 * Gives a tapped row press feedback before acting. It marks the row pressed at once, then posts a
 * runnable through the given handler that performs the row's own click and clears the pressed
 * state. The click therefore runs on a later message of the handler's looper, after the current
 * click handling has returned.
 */
package app.debug;

import android.os.Handler;
import android.view.View;

import app.ui.TimerListItemView;

public final class PressFeedbackClickListener implements View.OnClickListener {
    public final MenuItemView view;
    public final Handler handler;

    public PressFeedbackClickListener(TimerListItemView view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        view.setPressed(true);

        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                PressFeedbackClickListener.this.view.performClick();
                PressFeedbackClickListener.this.view.setPressed(false);
            }
        };

        handler.post(runnable);
    }

}
