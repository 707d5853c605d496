/*
 * Grid popup that offers fixed adjustment steps for a timer, with onItemsChanged binding the
 * current items through GridItemAdapter. A tap finds which of TimerWidget's four shared adjust
 * popups this instance equals, then adds the step at the tapped position to the callback's widget.
 * The grid order must therefore match the matching step array. The first adjustment also shows a
 * warning once and stores that it was shown.
 */
package app.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerWidget;
import org.mivinia.multitimer.EmptyCallback;

import app.ui.BalloonTooltip;

public final class QuickActionDialog extends ActionDialogBase {

    public final GridView gridView;
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // A non-null callback must be an EmptyCallback, or the cast below throws.
            if(callback == null) return;

            TimerWidget timerWidget = ((EmptyCallback) callback).widget;
            MultiTimerBase base = timerWidget.multiTimer;
            // Warn once about changing a timer, then remember it
            if(base.addReduceFirstTime)
            {
                BalloonTooltip tooltip = base.balloonTooltip;
                // With a tooltip, the warning appears only when the base is an activity; without a
                // tooltip, a toast is shown instead.
                if(tooltip != null)
                    { if (base.isActivity && tooltip != null)
                        tooltip.showInfo(base.contentLayout, R.string.timer_change_warning); }
                else
                    base.showToast(R.string.timer_change_warning, "ADDREDUCE_WARNING");
                base.addReduceFirstTime = false;

                SharedPreferences.Editor editor = base.settingsPrefs.edit();
                editor.putBoolean("add_reduce_first_time", false);
                // apply() writes in the background, so the click is not blocked by storage.
                editor.apply();
            }

            final QuickActionDialog dialog = QuickActionDialog.this;
            // An instance equal to none of the four popups adjusts nothing but can still dismiss.
            if (dialog.equals(TimerWidget.dayAdjustPopup)) {
                timerWidget.addDays(TimerWidget.daySteps[position], false);
            }
            else if (dialog.equals(TimerWidget.hourAdjustPopup)) {
                timerWidget.addHours(TimerWidget.hourSteps[position], false);
            }
            else if (dialog.equals(TimerWidget.minuteAdjustPopup)) {
                timerWidget.addMinutes(TimerWidget.minuteSteps[position], false);
            }
            else if (dialog.equals(TimerWidget.secondAdjustPopup)) {
                timerWidget.addSeconds(TimerWidget.secondSteps[position]);
            }

            if (dialog.dismissOnSelect) dialog.dismiss();
        }
    };

    public QuickActionDialog(Context context) {
        super(context);

        // The context field comes from the base class, and GridItemAdapter also reads it to
        // inflate cells.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.quick_action_grid, null);
        setContentView(view);

        // The lookup happens after setContentView so that the grid is found in the installed
        // content.
        gridView = getContentView().findViewById(R.id.gdi_grid);
    }

    @Override
    public final void onItemsChanged() {
        // A new adapter on each change picks up the current items list, and the click listener is
        // set again.
        gridView.setAdapter(new GridItemAdapter(this, items));
        gridView.setOnItemClickListener(itemClickListener);
    }
}
