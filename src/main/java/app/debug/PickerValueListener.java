package app.debug;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.util.TimerPicker2;

public final class PickerValueListener implements NumberPicker.h_2 {
    public final TimerPicker2 picker;

    public PickerValueListener(TimerPicker2 picker) {
        this.picker = picker;
    }

    @Override
    public final void a(int value) {
        // Stores the value before notifying, so the change handler sees the new seconds value.
        picker.secondValue = value;
        picker.notifyTimeChanged();
    }
}
