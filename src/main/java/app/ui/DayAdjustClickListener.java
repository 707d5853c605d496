/*
 * Opens a day-adjust popup for a TimerWidget, building it on the first click. The popup lives in
 * the static TimerWidget.dayAdjustPopup, so every widget shares it. Each click points its callback
 * at the clicked widget's resetRunnable before showing it. Building needs the widget's
 * MultiTimerBase to be running as an activity; the popup is a five-column grid with one signed
 * label per daySteps entry.
 */
package app.ui;

import android.view.View;

import app.debug.GridItem;
import app.debug.QuickActionDialog;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerWidget;

public final class DayAdjustClickListener implements View.OnClickListener {
    public final TimerWidget owner;

    public DayAdjustClickListener(TimerWidget owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View anchor) {
        // Reuse path: only the callback changes, so the labels and settings from the first build
        // stay.
        if (TimerWidget.dayAdjustPopup != null) {
            TimerWidget.dayAdjustPopup.callback = owner.resetRunnable;
            TimerWidget.dayAdjustPopup.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.dayAdjustPopup == null) {
            TimerWidget.dayAdjustPopup = new QuickActionDialog(owner.getContext());
            TimerWidget.dayAdjustPopup.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.daySteps.length; ++i) {
                int step;
                // Non-negative steps get an explicit plus sign: 3 gives "+3" and 0 gives "+0",
                // each followed by the adjust_day text. -2 gives "-2" from %d alone.
                String label = (step = TimerWidget.daySteps[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_day)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_day));
                TimerWidget.dayAdjustPopup.items.add(new GridItem(label));
                TimerWidget.dayAdjustPopup.itemsChanged = true;
            }

            // Copied once at build time; a later change to quickWidgetDismiss does not reach the
            // shared popup.
            TimerWidget.dayAdjustPopup.dismissOnSelect = owner.multiTimer.quickWidgetDismiss;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.dayAdjustPopup.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.dayAdjustPopup.callback = owner.resetRunnable;
        TimerWidget.dayAdjustPopup.showAt(anchor);
    }
}
