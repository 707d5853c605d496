/*
 * A ListPreference whose string value holds several entry values joined by commas. checked mirrors
 * which entry values are in that string; updateChecked rebuilds it whenever the entries, the entry
 * values or the value change. The dialog toggles the array in place, and on OK the checked entry
 * values are joined and stored. For entry values a, b, c and the value "c,a", checked becomes
 * {true, false, true}.
 */
package org.mivinia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Iterator;

public class MultiSelectListPreference extends ListPreference {
    public boolean[] checked;

    /**
     * An empty string gives null rather than an empty set; duplicates in the input collapse into
     * one.
     */
    static public HashSet parseValues(String value) {
        if (value.length() == 0) return null;
        String[]    parsed;
        parsed = value.split(",");
        if (parsed == null || parsed.length == 0) return null;
        HashSet values = new HashSet<String>(parsed.length);
        for (String v: value.split(",")) {
            values.add(v);
        }
        return values;
    }


    /**
     * The order follows the HashSet, not the entry order; an empty set gives "".
     */
    static public String joinValues(HashSet values) {
        StringBuffer    buf;

        buf = new StringBuffer();
        for(Iterator it = values.iterator(); it.hasNext(); ) {
            buf.append(it.next());
            if(it.hasNext())
                buf.append(",");
        }
        return buf.toString();
    }


    public final void updateChecked() {
        CharSequence[]  entryValues;
        entryValues = getEntryValues();
        // With no entry values, checked keeps its previous array, which may be null.
        if   (entryValues == null || entryValues.length == 0) return;
        // A fresh all-false array is made before the value is read, so an empty or unset value
        // leaves nothing checked.
        checked = new boolean[entryValues.length];
        String      value;
        value = getValue();
        if (value == null || value.length() <= 0) return;
        HashSet     values;
        values = parseValues(value);
        if   (values == null || values.size() <= 0) return;
        for(int i = 0;  i < entryValues.length;  ++i) {
                checked[i] = values.contains(entryValues[i]);
        }
    }


    public MultiSelectListPreference(Context context) {
        super(context);
    }


    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super (context, attrs);
    }


    @Override
    public final void onDialogClosed(boolean ok) {
        if  (!ok) return;
        CharSequence[]  entryValues;
        entryValues = getEntryValues();
        HashSet         values;
        values = new HashSet();
        // checked has the length of the entry values seen by the last updateChecked, and each set
        // flag picks the value at the same index.
        for (int i = 0; i < checked.length;  ++i)
            if (checked[i]) values.add(entryValues[i]);
        String  value;
        value = joinValues(values);
        // The value is stored only when the change listener accepts it; setValue then rebuilds
        // checked.
        if(callChangeListener(value)) setValue(value);
    }


    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // checked is rebuilt first so the dialog opens with the stored value's items checked.
        updateChecked();
        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		        // Writes into the same array the dialog was given, so onDialogClosed sees the
		        // user's toggles.
		        checked[which] = isChecked;
	        }
        });
    }


    @Override
    public final void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        updateChecked();
    }


    @Override
    public final void setEntryValues(CharSequence[] entryValues) {
        super.setEntryValues(entryValues);
        updateChecked();
    }


    @Override
    public final void setValue(String value) {
        super.setValue(value);
        updateChecked();
    }

}
