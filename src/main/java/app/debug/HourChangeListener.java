/*
 * Copies the hour chosen in a NumberPicker into the shared TimerPicker2's hourValue field, then
 * calls notifyTimeChanged so the picker reacts to the new value.
 */
package app.debug;

import android.widget.NumberPicker;

import org.mivinia.util.TimerPicker2;

public final class HourChangeListener implements NumberPicker.OnValueChangeListener {
    public final TimerPicker2 picker;
    public HourChangeListener(TimerPicker2 picker) {
        this.picker = picker;
    }
    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        picker.hourValue = newVal;
        picker.notifyTimeChanged();
    }
}
