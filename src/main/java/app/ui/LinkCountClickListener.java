/*
 * Reads a run count from the link assistant's field and chains the enabled timers in list order,
 * each one linking to the next. The last timer either loops back to the first for the remaining
 * runs or ends the chain.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.TimerWidget;

public final class LinkCountClickListener implements DialogInterface.OnClickListener {
    public final MultiTimerBase timerBase;

    public LinkCountClickListener(MultiTimerBase target) {
        timerBase = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int item) {
        // The cast requires that this listener be attached to a LinkAssistantDialog.
        LinkAssistantDialog dialog = (LinkAssistantDialog) dialogInterface;
        EditText editText = dialog.runCountField;

        CharSequence charSeq = editText.getText();
        // An empty, missing or unparseable entry leaves runCount at 0, and so does a value below
        // 1. In those cases no link settings change.
        int runCount = 0;
        if (charSeq != null) {
            if (charSeq.length() > 0) {
                try {
                    runCount = Integer.parseInt(charSeq.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (runCount >= 1) {
            List<TimerWidget> timers = timerBase.timers;

            // The check is on all timers, not on enabled ones. If filtering leaves none, the loop
            // does nothing. If it leaves one, that timer is treated as the last.
            if (timers != null && timers.size() > 1) {
                // Filtering works on a copy, so timerBase.timers itself keeps every timer.
                ArrayList<TimerWidget> enabledTimers = new ArrayList<>(timerBase.timers);

                Iterator<TimerWidget> iterator = enabledTimers.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().enabled) {
                        iterator.remove();
                    }
                }

                // chain enabled timers; the last one loops back to the first for the remaining runs
                int size = enabledTimers.size();
                for (int j = 0; j < size; j++) {
                    TimerWidget timer = enabledTimers.get(j);

                    if (j == size - 1) {
                        // With three enabled timers and a runCount of 3, the first two link to the
                        // next timer and the third links to the first with a trigger limit of 2.
                        if (runCount > 1) {
                            timer.setLinkMode(MultiTimerBase.TimerNavigation.FIRST_TIMER, null);
                            timer.setLinkTriggerLimitCount(runCount - 1);
                            timer.resetLinkCount();
                        } else {
                            // A runCount of exactly 1 makes the last timer end the chain with no
                            // loop back.
                            timer.setLinkMode(MultiTimerBase.TimerNavigation.NONE, null);
                        }
                    } else {
                        timer.setLinkMode(MultiTimerBase.TimerNavigation.NEXT_TIMER, null);
                    }
                }
            }
        }
    }
}
