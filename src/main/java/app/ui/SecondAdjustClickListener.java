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
        // The popup is static and shared by every widget. Once built, only the callback is
        // rebound, so the chosen step reaches the widget that was clicked.
        if (TimerWidget.popupWindow4 != null) {
            TimerWidget.popupWindow4.callback = owner.resetRunnable;
            TimerWidget.popupWindow4.showAt(anchor);
            return;
        }

        MultiTimerBase base;
        if ((base = owner.multiTimer) != null && base.isActivity && TimerWidget.popupWindow4 == null) {
            // It is built once, and only when the owner's timer is running as an activity.
            TimerWidget.popupWindow4 = new QuickActionDialog(owner.getContext());
            TimerWidget.popupWindow4.gridView.setNumColumns(5);

            for (int i = 0; i < TimerWidget.timeStepsTens.length; ++i) {
                int step;
                // Non-negative steps get an explicit plus sign, so 10 becomes "+10" before the
                // second suffix. Negative steps keep their own minus sign.
                String label = (step = TimerWidget.timeStepsTens[i]) >= 0 ? String.format("+%d%s", step, owner.getContext().getString(R.string.adjust_second)) : String.format("%d%s", step, owner.getContext().getString(R.string.adjust_second));
                TimerWidget.popupWindow4.items.add(new GridItem(label));
                TimerWidget.popupWindow4.itemsChanged = true;
            }

            TimerWidget.popupWindow4.dismissOnSelect = owner.multiTimer.defaultQuickWidgetOnCreate;
            if (TimerWidget.hasTouchModal) {
                TimerWidget.popupWindow4.setMenuWidget(owner.multiTimer.menuQuickWidget);
            }
        } else {
            // Without the timer running as an activity there is no popup to show.
            return;
        }

        TimerWidget.popupWindow4.callback = owner.resetRunnable;
        TimerWidget.popupWindow4.showAt(anchor);
    }
}
