package app.debug;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.util.TimerPicker2;

public final class HourChangeListener implements NumberPicker.h_2 {
    public final TimerPicker2 picker;
    public HourChangeListener(TimerPicker2 picker) {
        this.picker = picker;
    }
    @Override
    public void a(int newVal) {
        // Store the value before notifying, so the notification reads the new hour.
        picker.hourValue = newVal;
        picker.notifyTimeChanged();
    }
}
