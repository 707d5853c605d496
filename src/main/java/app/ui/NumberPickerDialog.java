/*
 * Dialog for the link trigger limit: a number picker from 0 to 99, where 0 shows a localized
 * "infinite" label, above a message with tappable links. The labels sit in a static array shared
 * by every instance. The array is built once, and entry 0 is reloaded whenever the locale differs
 * from the last one seen. The picker starts at 0, and the caller reads the choice from picker.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import android.widget.NumberPicker;

import app.debug.LinkClickMethod;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;

public final class NumberPickerDialog extends AlertDialog {
    /**
     * Indexed by value, so numberLabels[42] is "42". The array is shared across instances and kept
     * for the life of the class.
     */
    public static String[] numberLabels;
    public final NumberPicker picker;
    public static Locale locale;

    public NumberPickerDialog(MultiTimerBase base) {
        super(base);
        setIcon(0);
        setTitle(R.string.link_trigger_limit);
        LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(base, R.style.CustomDialogTheme1)
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (numberLabels == null) {
            numberLabels = new String[100];

            for (int i = 0; i <= 99; ++i) {
                numberLabels[i] = String.valueOf(i);
            }
        }

        // the label for 0 is localized, so refresh it when the locale changes
        Locale current = base.getResources().getConfiguration().locale;
        // Only entry 0 depends on the locale. After a language switch, the next dialog reloads
        // that one label and keeps the digit labels.
        if (locale == null || !current.equals(locale)) {
            locale = current;
            numberLabels[0] = base.getResources().getString(R.string.infinite_string);
        }

        View view = inflater.inflate(R.layout.number_picker_with_msg_layout, null);
        picker = view.findViewById(R.id.number_picker);
        TextView messageView = view.findViewById(R.id.message_view1);
        picker.setMinValue(0);
        picker.setMaxValue(99);
        // The picker needs max - min + 1 labels, here 99 - 0 + 1 = 100, which matches the array
        // length.
        picker.setDisplayedValues(numberLabels);
        picker.setValue(0);

        messageView.setText(R.string.link_trigger_limit_exp);
        // Taps on links in the message go to LinkClickListener, which opens the help dialog.
        LinkClickMethod movement = new LinkClickMethod();
        movement.urlListener = new LinkClickListener(this);
        messageView.setMovementMethod(movement);

        setView(view);
        // Keeps the soft keyboard hidden and the window from resizing around it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
