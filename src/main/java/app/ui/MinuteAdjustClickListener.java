/*
 * Opens a minute-adjust popup for a TimerWidget, building it once on the first click. The popup is
 * kept in the static TimerWidget.minuteAdjustPopup, so every widget shares it. Each click sets its
 * callback to the clicked widget's resetRunnable before showing it at the anchor. Building needs
 * the owner's MultiTimerBase running as an activity; the popup gets five columns and one signed
 * label per minuteSteps entry.
 */
package app.ui;

import android.view.View;

import app.debug.GridItem;
import app.debug.QuickActionDialog;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerWidget;

public final class MinuteAdjustClickListener implements View.OnClickListener {
    public final TimerWidget owner;

    public MinuteAdjustClickListener(TimerWidget owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View anchor) {
        // Already built: only the callback changes, so the labels from the first build are reused.
        if (TimerWidget.minuteAdjustPopup != null) {
            TimerWidget.minuteAdjustPopup.callback = owner.resetRunnable;
            TimerWidget.minuteAdjustPopup.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.minuteAdjustPopup == null) {
            TimerWidget.minuteAdjustPopup = new QuickActionDialog(owner.getContext());
            TimerWidget.minuteAdjustPopup.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.minuteSteps.length; ++i) {
                int step;
                // A step of 5 becomes "+5" and -10 becomes "-10", each followed by the
                // adjust_minute text.
                String label = (step = TimerWidget.minuteSteps[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_minute)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_minute));
                TimerWidget.minuteAdjustPopup.items.add(new GridItem(label));
                TimerWidget.minuteAdjustPopup.itemsChanged = true;
            }

            // Taken from quickWidgetDismiss only when the popup is first built.
            TimerWidget.minuteAdjustPopup.dismissOnSelect = owner.multiTimer.quickWidgetDismiss;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.minuteAdjustPopup.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.minuteAdjustPopup.callback = owner.resetRunnable;
        TimerWidget.minuteAdjustPopup.showAt(anchor);
    }
}
