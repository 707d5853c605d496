/*
 * Opens an hour-adjust popup for a TimerWidget, creating it on first use. The popup lives in the
 * static TimerWidget.hourAdjustPopup and is shared by all widgets. Each click sets its callback to
 * the clicked widget's resetRunnable before showing it at the anchor. The popup is built only when
 * the widget's MultiTimerBase runs as an activity: a five-column grid with one signed label per
 * hourSteps entry.
 */
package app.ui;

import android.view.View;

import app.debug.GridItem;
import app.debug.QuickActionDialog;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerWidget;

public final class HourAdjustClickListener implements View.OnClickListener {
    public final TimerWidget owner;

    public HourAdjustClickListener(TimerWidget owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View anchor) {
        // Existing popup: only the callback is re-pointed before showing.
        if (TimerWidget.hourAdjustPopup != null) {
            TimerWidget.hourAdjustPopup.callback = owner.resetRunnable;
            TimerWidget.hourAdjustPopup.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.hourAdjustPopup == null) {
            TimerWidget.hourAdjustPopup = new QuickActionDialog(owner.getContext());
            TimerWidget.hourAdjustPopup.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.hourSteps.length; ++i) {
                int step;
                // Positive and zero steps are prefixed with "+": 1 gives "+1" followed by the
                // adjust_hour text, and -6 gives "-6".
                String label = (step = TimerWidget.hourSteps[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_hour)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_hour));
                TimerWidget.hourAdjustPopup.items.add(new GridItem(label));
                TimerWidget.hourAdjustPopup.itemsChanged = true;
            }

            // Read only at build time, so the cached popup keeps the setting it was built with.
            TimerWidget.hourAdjustPopup.dismissOnSelect = owner.multiTimer.quickWidgetDismiss;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.hourAdjustPopup.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.hourAdjustPopup.callback = owner.resetRunnable;
        TimerWidget.hourAdjustPopup.showAt(anchor);
    }
}
