/*
 * Stand-in for the net.margaritov colour picker preference (the library is not served): keeps an int
 * colour, shows it as a swatch beside the title and opens ColorPickerDialog on a click. setColor(int) sets,
 * persists and shows a colour (MultiTimerPreference's theme listener relies on it saving the colour).
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference {
    public int color = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the colour, saves it and shows it. */
    public void setColor(int newColor) {
        color = newColor;
        persistInt(newColor);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // a colour literal or a @color reference
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setColor(restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            int size = Math.round(32 * getContext().getResources().getDisplayMetrics().density);
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            swatch.setStroke(Math.max(1, size / 16), Color.GRAY);
            View swatchView = new View(getContext());
            swatchView.setBackground(swatch);
            widgetFrame.removeAllViews();
            widgetFrame.addView(swatchView, new LinearLayout.LayoutParams(size, size));
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color);
        dialog.setTitle(getTitle());
        // The hex field is always shown and the alpha slider never is, whereas the library's
        // preference takes both from its alphaSlider and hexValue XML attributes.
        dialog.showHexField();
        dialog.listener = new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor, boolean custom) {
                if (callChangeListener(newColor)) {
                    setColor(newColor);
                }
            }
        };
        dialog.show();
    }
}
