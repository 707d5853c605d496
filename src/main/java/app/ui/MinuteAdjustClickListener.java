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
        // The popup is static and shared by every widget. Once built, only the callback is
        // rebound, so the chosen step reaches the widget that was clicked.
        if (TimerWidget.popupWindow3 != null) {
            TimerWidget.popupWindow3.callback = owner.resetRunnable;
            TimerWidget.popupWindow3.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.popupWindow3 == null) {
            // It is built once, and only when the owner's timer is running as an activity.
            TimerWidget.popupWindow3 = new QuickActionDialog(owner.getContext());
            TimerWidget.popupWindow3.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.timeStepsC.length; ++i) {
                int step;
                // Non-negative steps get an explicit plus sign, so 5 becomes "+5" before the
                // minute suffix. Negative steps keep their own minus sign.
                String label = (step = TimerWidget.timeStepsC[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_minute)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_minute));
                TimerWidget.popupWindow3.items.add(new GridItem(label));
                TimerWidget.popupWindow3.itemsChanged = true;
            }

            TimerWidget.popupWindow3.dismissOnSelect = owner.multiTimer.defaultQuickWidgetOnCreate;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.popupWindow3.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.popupWindow3.callback = owner.resetRunnable;
        TimerWidget.popupWindow3.showAt(anchor);
    }
}
