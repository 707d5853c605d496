/*
 * Dialog preference storing an event history text size as an int chosen on a NumberPicker. The
 * allowed range comes from the NumberPickerPreference attributes and defaults to 0 through 200,
 * and each value is shown with a dp suffix. The picked value is persisted only when the dialog is
 * confirmed and the change listener accepts it.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import android.widget.NumberPicker;


public class EventHistoryTextSizePreference extends DialogPreference {

    public NumberPicker textSizePicker;
    public String[] displayedValues = null;

    public final int minValue;
    public final int maxValue;

    public int currentValue;

    public EventHistoryTextSizePreference(Context context) {
        this(context, null);
    }

    public EventHistoryTextSizePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public EventHistoryTextSizePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        minValue = a.getInteger(R.styleable.NumberPickerPreference_minValue, 0);
        maxValue = a.getInteger(R.styleable.NumberPickerPreference_maxValue, 200);
        a.recycle();

        // One label per value in the inclusive range: minValue 10 and maxValue 30 give 21 labels,
        // from "10 dp" at index 0 to "30 dp" at index 20, so a label's index equals its value
        // minus minValue.
        displayedValues = new String[maxValue - minValue + 1];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = (minValue + i) + " dp";
        }

        setDialogLayoutResource(R.layout.event_history_text_size_selector);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        textSizePicker = (NumberPicker)view.findViewById(R.id.text_size_picker);
        textSizePicker.setMinValue(minValue);
        textSizePicker.setMaxValue(maxValue);
        textSizePicker.setValue(currentValue);
        // The picker shows displayedValues[value - minValue], and this array's length covers the
        // whole range.
        textSizePicker.setDisplayedValues(displayedValues);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {

            int value = textSizePicker.getValue();

            if (callChangeListener(value)) {
                currentValue = value;
                persistInt(value);
            }

        }

        super.onDialogClosed(positiveResult);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring with nothing stored yields 0.
            currentValue = getPersistedInt(0);
        } else {
            // A default given in XML is read as an int and also persisted.
            if (defaultValue != null) {
                currentValue = (Integer)defaultValue;
                persistInt(currentValue);
            }
        }
    }
}
