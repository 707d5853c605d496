/*
 * Copies the minute chosen in a NumberPicker into TimerPicker2's minuteValue field and then calls
 * notifyTimeChanged, so the value is set before the notification.
 */
package app.debug;

import android.widget.NumberPicker;

import org.mivinia.util.TimerPicker2;

public final class MinuteChangeListener implements NumberPicker.OnValueChangeListener {
	public final TimerPicker2 picker;
	public MinuteChangeListener(TimerPicker2 picker) {
		this.picker = picker;
	}
	@Override
	public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
		picker.minuteValue = newVal;
		picker.notifyTimeChanged();
	}
}
