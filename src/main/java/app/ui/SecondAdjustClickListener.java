/*
 * Opens a second-adjust popup for a TimerWidget, building it on first use. The popup is stored in
 * the static TimerWidget.secondAdjustPopup and is shared by all widgets. Every click re-points its
 * callback at the clicked widget's resetRunnable before showing it. Building needs the widget's
 * MultiTimerBase to be running as an activity, and it fills five columns with one signed label per
 * secondSteps entry.
 */
package app.ui;

import android.view.View;

import app.debug.GridItem;
import app.debug.QuickActionDialog;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerWidget;

public final class SecondAdjustClickListener implements View.OnClickListener {
    public final TimerWidget owner;

    public SecondAdjustClickListener(TimerWidget widget) {
        this.owner = widget;
    }

    @Override
    public final void onClick(View anchor) {
        // Shared popup already exists: only its callback is updated.
        if (TimerWidget.secondAdjustPopup != null) {
            TimerWidget.secondAdjustPopup.callback = owner.resetRunnable;
            TimerWidget.secondAdjustPopup.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.secondAdjustPopup == null) {
            TimerWidget.secondAdjustPopup = new QuickActionDialog(owner.getContext());
            TimerWidget.secondAdjustPopup.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.secondSteps.length; ++i) {
                int step;
                // Formats 30 as "+30" and -15 as "-15", followed by the adjust_second text.
                String label = (step = TimerWidget.secondSteps[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_second)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_second));
                TimerWidget.secondAdjustPopup.items.add(new GridItem(label));
                TimerWidget.secondAdjustPopup.itemsChanged = true;
            }

            // Applied only when the popup is built; later changes to the setting are not picked
            // up.
            TimerWidget.secondAdjustPopup.dismissOnSelect = owner.multiTimer.quickWidgetDismiss;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.secondAdjustPopup.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.secondAdjustPopup.callback = owner.resetRunnable;
        TimerWidget.secondAdjustPopup.showAt(anchor);
    }
}
