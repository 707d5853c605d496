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
        // The popup is static and shared by every widget. Once built, only the callback is
        // rebound, so the chosen step reaches the widget that was clicked.
        if (TimerWidget.popupWindow2 != null) {
            TimerWidget.popupWindow2.callback = owner.resetRunnable;
            TimerWidget.popupWindow2.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.popupWindow2 == null) {
            // It is built once, and only when the owner's timer is running as an activity.
            TimerWidget.popupWindow2 = new QuickActionDialog(owner.getContext());
            TimerWidget.popupWindow2.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.timeStepsB.length; ++i) {
                int step;
                // Non-negative steps get an explicit plus sign, so 2 becomes "+2" before the hour
                // suffix. Negative steps keep their own minus sign.
                String label = (step = TimerWidget.timeStepsB[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_hour)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_hour));
                TimerWidget.popupWindow2.items.add(new GridItem(label));
                TimerWidget.popupWindow2.itemsChanged = true;
            }

            TimerWidget.popupWindow2.dismissOnSelect = owner.multiTimer.defaultQuickWidgetOnCreate;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.popupWindow2.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.popupWindow2.callback = owner.resetRunnable;
        TimerWidget.popupWindow2.showAt(anchor);
    }
}
