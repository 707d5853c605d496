/*
 * Shows a number picker for a repeat count from 0 to 99, with 0 labelled by the localised infinite
 * string and 1 preselected. The label array is static and shared by every instance. The numbers
 * are filled in once, and the label for 0 is refreshed whenever the resource locale differs from
 * the one last seen.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

import android.widget.NumberPicker;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;

public final class RepeatCountDialog extends AlertDialog {
	
	public static Locale appLocale = null;
	public static String[] repeatLabels = null;
	
	public final NumberPicker picker;
	
    public RepeatCountDialog(MultiTimerBase base) {
        super(base);
        
        setIcon(0);
        
        // 繰り返し回数選択ダイアログ表示
        ContextThemeWrapper wrapper = new ContextThemeWrapper(base, R.style.CustomDialogTheme1);
        LayoutInflater inflater = (LayoutInflater) wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // NumberPicker
        if (repeatLabels == null) {
            // 100 labels match the picker range 0 to 99; index 0 is left for the infinite label
            // set below.
            repeatLabels = new String[100];
            for (int i = 1; i < repeatLabels.length; i++) {
                repeatLabels[i] = String.valueOf(i);
            }
        }
        // Checking the locale on each construction keeps label 0 in the current language after a
        // locale change, without rebuilding the number labels.
        Locale locale = base.getResources().getConfiguration().locale;
        if (appLocale == null || !locale.equals(appLocale)) {
            appLocale = locale;
            repeatLabels[0] = base.getResources().getString(R.string.infinite_string);
        }
        View pickerView = inflater.inflate(R.layout.repeat_count_selector, null);
        picker = pickerView.findViewById(R.id.repeat_count_value);
        picker.setMinValue(0);
        picker.setMaxValue(99);
        picker.setDisplayedValues(repeatLabels);
        picker.setValue(1);
        setView(pickerView);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        
    }
	
}
