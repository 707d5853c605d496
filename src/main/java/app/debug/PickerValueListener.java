/*
 * Forwards a NumberPicker's new value into the secondValue field of its TimerPicker2 and then
 * calls notifyTimeChanged on it, ignoring the old value.
 */
package app.debug;

import android.widget.NumberPicker;

import org.mivinia.util.TimerPicker2;

public final class PickerValueListener implements NumberPicker.OnValueChangeListener {
    public final TimerPicker2 picker;

    public PickerValueListener(TimerPicker2 picker) {
        this.picker = picker;
    }

    @Override
    public final void onValueChange(NumberPicker numberPicker, int oldVal, int value) {
        picker.secondValue = value;
        picker.notifyTimeChanged();
    }
}
