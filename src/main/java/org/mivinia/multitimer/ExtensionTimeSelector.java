/*
 * Picker view for an extension span made of two value/unit pairs, inflated from a layout under a
 * dialog theme. Unit labels come from a string array cached in static fields shared by all
 * instances and reloaded when the locale changes. Unit picker positions map directly to TimeUnit
 * ordinals, both when a span is read and when one is loaded.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.Locale;

import android.widget.NumberPicker;

public final class ExtensionTimeSelector extends FrameLayout {

	/**
	 * Shared by every selector; the locale the labels were loaded for decides whether unitNames
	 * can be reused.
	 */
	public static Locale cachedLocale = null;
	public static String[] unitNames = null;

	public final NumberPicker valuePicker1;
	public final NumberPicker unitPicker1;
	public final NumberPicker valuePicker2;
	public final NumberPicker unitPicker2;

	public ExtensionTimeSelector(Context context) {
		super(context);
		ContextThemeWrapper theme = new ContextThemeWrapper(context,
				R.style.CustomDialogTheme1);
		LayoutInflater inflater = (LayoutInflater) theme
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// ロケール切り替え時に対応するために、ロケールをチェックして必要なら再初期化
		final Locale currentLocale = context.getResources().getConfiguration().locale;
		if (cachedLocale == null || !currentLocale.equals(cachedLocale)) {
			unitNames = null;
			cachedLocale = currentLocale;
		}

		if (unitNames == null) {
			Resources resources = context.getResources();
			unitNames = resources.getStringArray(R.array.ext_unit);
		}

	    // Inflating into this FrameLayout must come before the findViewById calls below, which
	    // would otherwise return null.
	    inflater.inflate(R.layout.ext_time_selecor2, this);
	    
        valuePicker1 = (NumberPicker) findViewById(R.id.ext_time_value1);
        // The first value runs from 1 to 60 while the second starts at 0, so only the second part
        // of the span can be zero.
        valuePicker1.setMinValue(1);
        valuePicker1.setMaxValue(60);
        unitPicker1 = (NumberPicker) findViewById(R.id.ext_time_unit1);
        unitPicker1.setMinValue(0);
        // The three unit positions, 0 to 2, index both the ext_unit labels and TimeUnit.values(),
        // so the array order and the enum order must agree.
        unitPicker1.setMaxValue(2);
        unitPicker1.setDisplayedValues(unitNames);

        valuePicker2 = (NumberPicker) findViewById(R.id.ext_time_value2);
        valuePicker2.setMinValue(0);
        valuePicker2.setMaxValue(60);
        unitPicker2 = (NumberPicker) findViewById(R.id.ext_time_unit2);
        unitPicker2.setMinValue(0);
        unitPicker2.setMaxValue(2);
        unitPicker2.setDisplayedValues(unitNames);
	}

	public final String getUnitName(TimerWidget.TimeSpan.TimeUnit unit) {
		if (unitNames == null) {
			unitNames = this.getContext().getResources()
					.getStringArray(R.array.ext_unit);
		}
		// Indexed by ordinal, so a unit past the end of the array throws
		// ArrayIndexOutOfBoundsException.
		return unitNames[unit.ordinal()];
	}
	
	/**
	 * 延長時間取得
	 * @return 延長時間
	 */
    public TimerWidget.TimeSpan getExtensionTime() {
		TimerWidget.TimeSpan span = new TimerWidget.TimeSpan(getExtentionUnit1(), getExtentionValue1(),
				getExtentionUnit2(), getExtentionValue2());
		return span;
    }

    public TimerWidget.TimeSpan.TimeUnit getExtentionUnit1() {
    	// For example, a unit picker at position 1 yields TimeUnit.values()[1], the second
    	// declared unit.
    	return TimerWidget.TimeSpan.TimeUnit.values()[unitPicker1.getValue()];
    }

    public TimerWidget.TimeSpan.TimeUnit getExtentionUnit2() {
    	return TimerWidget.TimeSpan.TimeUnit.values()[unitPicker2.getValue()];
    }

    public int getExtentionValue1() {
    	return valuePicker1.getValue();
    }

    public int getExtentionValue2() {
    	return valuePicker2.getValue();
    }

    public void setParams(TimerWidget.TimeSpan timeSpan) {
    	// Units are written as ordinals, matching the position mapping the getters use.
    	valuePicker1.setValue(timeSpan.firstValue);
    	unitPicker1.setValue(timeSpan.firstUnit.ordinal());
    	valuePicker2.setValue(timeSpan.secondValue);
    	unitPicker2.setValue(timeSpan.secondUnit.ordinal());
    }
}
