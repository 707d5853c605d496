/*
 * Turns a text-size picker preference into a plain integer picker: the constructor starts the
 * value at the range minimum and strips the " dp" suffix from the number labels, and indexOfValue
 * maps a value to its label position.
 */
package org.mivinia.util;

import android.content.Context;
import android.util.AttributeSet;

import org.mivinia.multitimer.TextSizePreference;

/**
 * An int preference picked with a NumberPicker in a dialog, with an optional message below the
 * picker: a TextSizePreference whose values show as plain numbers. The range, the message and up
 * to two values shown as text come from the NumberPickerPreference attributes. The change
 * listener gets the new value as an Integer.
 */
public class NumberPickerPlusMsgPreference extends TextSizePreference {

    public NumberPickerPlusMsgPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentValue = minValue;
        for (int i = 0; i < displayedValues.length; i++) {
            String plain = String.valueOf(minValue + i);
            // Only labels equal to the number plus " dp" change; with minValue 10, label 2 "12 dp"
            // becomes "12", while labels given as other text stay as they are.
            if (displayedValues[i].equals(plain + " dp")) {
                displayedValues[i] = plain;
            }
        }
    }

    /**
     * Position of value in displayedValues.
     */
    public int indexOfValue(int value) {
        return value - minValue;
    }
}
