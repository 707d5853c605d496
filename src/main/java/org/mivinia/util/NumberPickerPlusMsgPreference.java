package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.mivinia.multitimer.R;

/**
 * An int preference picked with a NumberPicker in a dialog, with an optional message below the
 * picker. The range, the message and up to two values shown as text come from the
 * NumberPickerPreference attributes. The change listener gets the new value as an Integer.
 */
public class NumberPickerPlusMsgPreference extends DialogPreference {

    /**
     * -9999 marks "no special value" for either slot.
     */
    public int firstSpecialValue = -9999;
    public int secondSpecialValue = -9999;
    public String firstSpecialText = null;
    public String secondSpecialText = null;
    public final int minValue;
    public final int maxValue;
    public CharSequence message = null;
    public int currentValue;
    public NumberPicker picker;
    public String[] displayedValues = null;

    public NumberPickerPlusMsgPreference(Context context) {
        this(context, null);
    }

    public NumberPickerPlusMsgPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public NumberPickerPlusMsgPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        minValue = a.getInteger(R.styleable.NumberPickerPreference_minValue, 0);
        maxValue = a.getInteger(R.styleable.NumberPickerPreference_maxValue, 200);
        firstSpecialValue = a.getInteger(R.styleable.NumberPickerPreference_firstSpecialValue, -9999);
        secondSpecialValue = a.getInteger(R.styleable.NumberPickerPreference_secondSpecialValue, -9999);
        firstSpecialText = a.getString(R.styleable.NumberPickerPreference_firstSpecialText);
        secondSpecialText = a.getString(R.styleable.NumberPickerPreference_secondSpecialText);
        message = a.getText(R.styleable.NumberPickerPreference_message);
        a.recycle();
        currentValue = minValue;

        // Index i shows value minValue + i; a special value shows its text instead of the number.
        displayedValues = new String[maxValue - minValue + 1];
        for (int i = 0; i < displayedValues.length; i++) {
            int value = minValue + i;
            if (firstSpecialValue == value && firstSpecialText != null) {
                displayedValues[i] = firstSpecialText;
            } else if (secondSpecialValue == value && secondSpecialText != null) {
                displayedValues[i] = secondSpecialText;
            } else {
                displayedValues[i] = String.valueOf(value);
            }
        }
        setDialogLayoutResource(R.layout.number_picker_with_msg_layout);
    }

    /**
     * Position of value in displayedValues.
     */
    public int indexOfValue(int value) {
        return value - minValue;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            currentValue = getPersistedInt(currentValue);
        } else if (defaultValue != null) {
            currentValue = (Integer) defaultValue;
            persistInt(currentValue);
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker = view.findViewById(R.id.number_picker);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setDisplayedValues(displayedValues);
        picker.setValue(currentValue);
        TextView messageView = view.findViewById(R.id.message_view1);
        if (message != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int value = picker.getValue();
            if (callChangeListener(value)) {
                currentValue = value;
                persistInt(value);
            }
        }
        super.onDialogClosed(positiveResult);
    }
}
