/*
 * Lets the user pick an integer, shown as a text size in dp, from a NumberPicker dialog, and
 * stores it as the preference's int. The range, up to two special labels and an optional message
 * come from XML attributes. These are read once in the constructor, which also builds the label
 * array the picker shows. Opening the dialog binds the picker to currentValue, and closing it with
 * OK and an accepting listener persists the new value.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import android.widget.NumberPicker;

public class TextSizePreference extends DialogPreference {

    /**
     * -9999 marks that no special value is set. A special value shows its text instead of a dp
     * label only when that text is also given.
     */
    public int firstSpecialValue = -9999;
    public int secondSpecialValue = -9999;
    public String firstSpecialText = null;
    public String secondSpecialText = null;
    final public int minValue;
    final public int maxValue;
    public CharSequence message = null;
    public int currentValue;
    public NumberPicker picker;
    public String[] displayedValues = null;
    public TextView messageView;

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // Restoring reads the stored int, or 0 if none is stored; otherwise a non-null default is
        // applied and stored at once.
        if(restoreValue) {
            currentValue = getPersistedInt(0);
        } else {
            if(defaultValue != null) {
                currentValue = (int) defaultValue;
                persistInt(currentValue);
            }
        }
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, 0 if absent, and arrives at onSetInitialValue as
        // defaultValue.
        return a.getInt(index, 0);
    }

    public TextSizePreference(Context context) {
        this(context, null);
    }

    public TextSizePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TextSizePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.NumberPickerPreference);
        minValue = a.getInteger(R.styleable.NumberPickerPreference_minValue, 0);
        maxValue = a.getInteger(R.styleable.NumberPickerPreference_maxValue, 200);
        firstSpecialValue = a.getInteger(R.styleable.NumberPickerPreference_firstSpecialValue, -9999);
        secondSpecialValue = a.getInteger(R.styleable.NumberPickerPreference_secondSpecialValue, -9999);
        firstSpecialText = a.getString(R.styleable.NumberPickerPreference_firstSpecialText);
        secondSpecialText = a.getString(R.styleable.NumberPickerPreference_secondSpecialText);
        message = a.getText(R.styleable.NumberPickerPreference_message);
        a.recycle();

        // 文字列の配列を用意（特殊な文字列を仕込む時に必要）
        displayedValues = new String[maxValue - minValue + 1];
        for (int i = 0; i < displayedValues.length; i++) {
            // When both special values are equal, the first text wins.
            if(firstSpecialValue != -9999
                    && firstSpecialText != null
                    && (firstSpecialValue == (minValue + i))) {
                displayedValues[i] = firstSpecialText;
            } else if(secondSpecialValue != -9999
                    && secondSpecialText != null
                    && (secondSpecialValue == (minValue + i))) {
                displayedValues[i] = secondSpecialText;
            } else {
                displayedValues[i] = String.valueOf(minValue + i) + " dp";
            }
        }
        setDialogLayoutResource(R.layout.text_size_selector);

    }

    @Override
    // 設定画面が開いた時
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker = view.findViewById(R.id.text_size_picker);
        // The range is set before the displayed values, because NumberPicker requires the array to
        // cover max - min + 1 entries, which the constructor sized exactly.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(currentValue);
        picker.setDisplayedValues(displayedValues);
        messageView = view.findViewById(R.id.selector_message);
        // The message view is hidden when no message attribute was given.
        if(message != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            int val = picker.getValue();
            // The value is kept only when the dialog ended with OK and the change listener accepts
            // it; otherwise currentValue and storage stay unchanged.
            if(callChangeListener(val)) {
                currentValue = val;
                persistInt(currentValue);
            }
        }
        super.onDialogClosed(positiveResult);
    }
}
