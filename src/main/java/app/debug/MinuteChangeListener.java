package app.debug;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.util.TimerPicker2;

public final class MinuteChangeListener implements NumberPicker.h_2 {
	public final TimerPicker2 picker;
	public MinuteChangeListener(TimerPicker2 picker) {
		this.picker = picker;
	}
	@Override
	public void a(int newVal) {
		// Store first so the change notification sees the new minute.
		picker.minuteValue = newVal;
		picker.notifyTimeChanged();
	}
}
