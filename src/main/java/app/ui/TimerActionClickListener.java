/*
 * Handles the action button while timers are being selected, dispatching on the selection state.
 * In the first case it processes the selection, either at once or through dialog 15. In the second
 * it opens the group dialog to move or copy the selection. In the third it enables or disables the
 * selected timers, asking for confirmation first when unselected timers are still counting down.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import org.mivinia.multitimer.MoveTimersListener;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerGroupDialog;
import org.mivinia.multitimer.TimerWidget;

import app.debug.DoNotAskDialogBuilder;
import app.debug.TimerLog;

public final class TimerActionClickListener implements View.OnClickListener {
    public final MultiTimerBase timerBase;

    public TimerActionClickListener(MultiTimerBase target) {
        timerBase = target;
    }

    @Override
    public final void onClick(View view) {
        // A zero state ignores the click. A nonzero state with no selection list simply leaves
        // selection mode.
        if (timerBase.selectionState == 0) {
            return;
        } else if (timerBase.selectedTimers == null) {
            timerBase.exitSelectionMode();
            return;
        }

        // Branches on EnumHelpers.ordinal of the state, not on the raw selectionState value.
        switch (androidx.recyclerview.widget.EnumHelpers.ordinal(timerBase.selectionState)) {
            // Ordinals other than 1, 2 and 3 match no case, and the click has no effect.
            case 1:
                // An empty selection does nothing and selection mode stays active.
                if (timerBase.selectedTimers.size() != 0) {
                    // With noConfirmDelete set, the selection is processed and the mode ends at
                    // once. Otherwise dialog 15 is shown instead.
                    if (timerBase.noConfirmDelete) {
                        timerBase.processSelectedTimers();
                        timerBase.exitSelectionMode();
                    } else {
                        timerBase.showDialog(15);
                    }
                }
                break;

            case 2:
                if (timerBase.selectedTimers.size() != 0) {
                    ArrayList<TimerWidget> timers = timerBase.selectedTimers;
                    if (timers != null && timers.size() != 0) {
                        // The copy checkbox and confirm button are made visible and the callback
                        // is set before show. The shared dialog therefore opens in its move/copy
                        // form, with MoveTimersListener receiving the choice.
                        TimerGroupDialog dialog = timerBase.linkDialogs.getSelectionDialog();
                        dialog.copyCheckBox.setVisibility(View.VISIBLE);
                        dialog.confirmButton.setVisibility(View.VISIBLE);
                        dialog.callback = new MoveTimersListener(timerBase);
                        dialog.show();
                    }
                }
                break;

            case 3: // handleEnableDisableTimers
                // The timer base's monitor is held while timers and selectedTimers are read and
                // while the action or prompt is started.
                synchronized (timerBase) {
                    if (timerBase.timers == null) {
                        return;
                    }

                    if (timerBase.selectedTimers == null) {
                        return;
                    }

                    if (TimerLog.isEnabled())
                        TimerLog.log("main", "handleEnableDisableTimers()");

                    boolean showConfirm = false;
                    // A confirmation is needed only when some timer outside the selection has a
                    // running countdown. If the selection holds A and an unselected B is running,
                    // the prompt appears. If only selected timers run, it does not.
                    for (TimerWidget timer : timerBase.timers) {
                        if (!timerBase.selectedTimers.contains(timer) && timer.isCountdownRunning()) {
                            showConfirm = true;
                        }
                    }

                    if (!showConfirm) {
                        timerBase.enableDisableSelectedTimers();
                        timerBase.exitSelectionMode();
                    } else {
                        DoNotAskDialogBuilder builder = new DoNotAskDialogBuilder(
                                timerBase, timerBase.settingsPrefs, "enable_disable_timers");

                        // When the do-not-ask preference for "enable_disable_timers" suppresses
                        // the prompt, the action runs directly, as if OK had been pressed.
                        if (builder.isSuppressed()) {
                            timerBase.enableDisableSelectedTimers();
                            timerBase.exitSelectionMode();
                        } else {
                            String title = timerBase.getString(R.string.enable_disable_timers_confirm);
                            builder.messageView.setText(title);
                            // OK performs the same two calls through ResetTimersClickListener.
                            // Cancel only closes the prompt, so selection mode remains.
                            builder.setPositiveButton(android.R.string.ok, new ResetTimersClickListener(timerBase))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    }
                }
                break;
        }
    }
}
