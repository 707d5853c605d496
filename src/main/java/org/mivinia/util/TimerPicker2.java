/*
 * Mirrors the three column values in public fields. Picker changes go to the listener objects
 * built with this picker, while the overridden setters copy each value back after setting it, so
 * reset() also zeroes the fields.
 */
package org.mivinia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

import app.debug.HourChangeListener;
import app.debug.MinuteChangeListener;
import app.debug.PickerValueListener;

/**
 * TimerPicker whose columns report their changes: hourValue, minuteValue and secondValue follow
 * columns 1, 2 and 3 (days, hours and minutes in day mode).
 */
public class TimerPicker2 extends TimerPicker {

    public int hourValue = 0;
    public int minuteValue = 0;
    public int secondValue = 0;

    public TimerPicker2(Context context) {
        this(context, null);
    }

    public TimerPicker2(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker1.setOnValueChangedListener(new HourChangeListener(this));
        picker2.setOnValueChangedListener(new MinuteChangeListener(this));
        picker3.setOnValueChangedListener(new PickerValueListener(this));
    }

    /**
     * Announces the new duration to accessibility services.
     */
    public void notifyTimeChanged() {
        // Values are not padded: columns 1, 5 and 0 give "1:5:0".
        setContentDescription(hourValue + ":" + minuteValue + ":" + secondValue);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    @Override
    public void setValue1(int value) {
        super.setValue1(value);
        // Reads the value back from the picker, which clamps or wraps an argument outside its
        // range; NumberPicker.setValue does not fire the change listener, so this keeps the field
        // current.
        hourValue = getValue1();
    }

    @Override
    public void setValue2(int value) {
        super.setValue2(value);
        minuteValue = getValue2();
    }

    @Override
    public void setValue3(int value) {
        super.setValue3(value);
        secondValue = getValue3();
    }
}
