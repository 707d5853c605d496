/*
 * Builds a horizontal row of three equally wide NumberPickers and sets their ranges for day or
 * hour mode. The constructor adds the columns, then starts in hour mode; getters and setters go
 * straight to the column pickers, and setTextSize resizes both each picker's own drawing and its
 * edit field.
 */
package org.mivinia.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Three number columns for a timer's duration: days, hours and minutes in day mode, else hours,
 * minutes and seconds. Values are read and set per column (1 to 3, left to right).
 */
public class TimerPicker extends LinearLayout {

    public final NumberPicker picker1;
    public final NumberPicker picker2;
    public final NumberPicker picker3;

    public TimerPicker(Context context) {
        this(context, null);
    }

    public TimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        picker1 = addPicker(context);
        picker2 = addPicker(context);
        picker3 = addPicker(context);
        // Replaces the placeholder 0-59 ranges set by addPicker with the hour-mode limits.
        setDayMode(false);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(59);
        // Zero width with weight 1 splits the row's width evenly among the three columns.
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        addView(picker, lp);
        return picker;
    }

    /**
     * Day mode: days 0-99, hours 0-23, minutes 0-59. Hour mode: hours 0-99, minutes and seconds
     * 0-59. Values above a new maximum are clamped.
     */
    public void setDayMode(boolean dayMode) {
        // Column 1 reaches 99 in both modes.
        picker1.setMaxValue(99);
        picker2.setMaxValue(dayMode ? 23 : 59);
        picker3.setMaxValue(59);
    }

    public int getValue1() {
        return picker1.getValue();
    }

    public int getValue2() {
        return picker2.getValue();
    }

    public int getValue3() {
        return picker3.getValue();
    }

    public void setValue1(int value) {
        picker1.setValue(value);
    }

    public void setValue2(int value) {
        picker2.setValue(value);
    }

    public void setValue3(int value) {
        picker3.setValue(value);
    }

    public void reset() {
        // Goes through the setters, so a subclass overriding them sees the reset too.
        setValue1(0);
        setValue2(0);
        setValue3(0);
    }

    /**
     * Text size in dip of the numbers of all three columns.
     */
    public void setTextSize(int size) {
        NumberPicker[] pickers = {picker1, picker2, picker3};
        // Converts dip to pixels once: at density 2, size 20 gives 40 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        for (NumberPicker picker : pickers) {
            // NumberPicker.setTextSize, which takes pixels, exists only from API 29; on earlier
            // levels only the edit field below is resized.
            if (Build.VERSION.SDK_INT >= 29) {
                picker.setTextSize(px);
            }
            // The EditText child shows the selected number; it gets the pixel value with
            // COMPLEX_UNIT_PX so the size is not scaled a second time.
            for (int i = 0; i < picker.getChildCount(); i++) {
                View child = picker.getChildAt(i);
                if (child instanceof EditText) {
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                }
            }
            // Redraws the wheel with the new size.
            picker.invalidate();
        }
    }
}
