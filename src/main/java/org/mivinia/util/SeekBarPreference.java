/*
 * Keeps the accepted value in currentValue, loads or seeds it from storage at start, and pushes it
 * into the row's slider whenever the row is bound. User moves arrive in onProgressChanged or
 * onStopTrackingTouch, and commitProgress either persists the slider value or moves the slider
 * back.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import org.mivinia.multitimer.R;

/**
 * An int preference set with a slider shown in the preference row itself. A value the user sets
 * goes to the change listener as an Integer and is persisted when the listener accepts it. A drag
 * is reported once, when it ends.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * The slider's maximum; also applied to seekBar each time the row is bound.
     */
    public int maxValue = 100;
    /**
     * Last accepted or restored value; the slider is reset to it on every bind and after a
     * rejected change.
     */
    public int currentValue = 0;
    /**
     * The slider of the bound row, null until the row has been bound.
     */
    public SeekBar seekBar = null;
    /**
     * True between the start and the end of a touch drag, so the progress events in between are
     * not committed.
     */
    public boolean tracking = false;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seek_bar_preference);
    }

    /**
     * Sets the value without calling the change listener, moves the slider and persists it.
     */
    public void setCurrentValue(int value) {
        currentValue = value;
        if (seekBar != null) {
            seekBar.setProgress(value);
        }
        persistInt(value);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Falls back to the field's current value when nothing is stored under the key.
            currentValue = getPersistedInt(currentValue);
        } else if (defaultValue != null) {
            currentValue = (Integer) defaultValue;
            // Writes the default so later getPersistedInt calls find it.
            persistInt(currentValue);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        seekBar = view.findViewById(R.id.seek_bar);
        // Detached while the row is set up, so setMax and setProgress on a rebound row reach no
        // listener.
        seekBar.setOnSeekBarChangeListener(null);
        // Max is set before progress, else a value above the old max would be clamped: with max 50
        // and value 80 the slider would show 50.
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void commitProgress(SeekBar bar) {
        int value = bar.getProgress();
        // A drag that ends where it began makes no listener call.
        if (value == currentValue) {
            return;
        }
        if (callChangeListener(value)) {
            currentValue = value;
            persistInt(value);
        } else {
            // Rejected: the slider returns to the kept value; this programmatic change has
            // fromUser false, so it does not commit again.
            bar.setProgress(currentValue);
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Key presses change the value at once; a drag waits for onStopTrackingTouch.
        if (fromUser && !tracking) {
            commitProgress(bar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        tracking = false;
        commitProgress(bar);
    }
}
