/*
 * Lets the user pick a custom alarm length with a value picker and a unit picker. It also keeps a
 * shared, static list of alarm-length choices as two parallel lists, one of labels and one of
 * second counts. load must run first: it reads the built-in choices from resources, binds the
 * preferences, and merges in the custom entries saved as a comma-separated string. Pressing OK
 * builds an entry, inserts it through addEntry (which saves the whole custom list), and reports
 * the outcome to the listener. loadUnits caches unit names per locale, and they must be loaded
 * before any entry is built.
 */
package org.mivinia.multitimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

import android.widget.NumberPicker;
import app.debug.TimerLog;

public final class CustomAlarmLengthDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener
{
    /**
     * Pairs a value with a 1-based unit and precomputes its display label and its length in
     * seconds as a string; compareTo orders entries by that length.
     */
    public static final class AlarmLengthEntry implements Comparable
    {

        public final String seconds;
        public final String label;
        public int value;
        public int unit;

        // Units are 1-based: 1 = seconds, 2 = minutes, 3 = hours.
        public static int toSeconds(int unit, int value)
        {
            // A zero unit is rejected with a NullPointerException instead of reaching the default
            // branch.
            if(unit == 0)
                throw new NullPointerException();
            // Shifting to 0-based makes case 1 minutes and case 2 hours, so toSeconds(2, 5) gives
            // 300 and toSeconds(3, 2) gives 7200; any other unit returns the value unchanged.
            switch(unit - 1)
            {
            case 1:
                return value * 60;
            case 2:
                return value * 60 * 60;
            default:
                return value;
            }
        }

        @Override
        public final int compareTo(Object other)
        {
            AlarmLengthEntry otherEntry = (AlarmLengthEntry)other;
            // The result is negative, zero or positive as this entry is shorter, equal or longer;
            // 5 minutes against 90 seconds gives 300 - 90 = 210.
            return toSeconds(unit, value) - toSeconds(otherEntry.unit, otherEntry.value);
        }

        /**
         * Takes the 1-based unit first and the value second; unitNames must already be loaded,
         * since the label indexes it with unit - 1.
         */
        public AlarmLengthEntry(int i, int j)
        {
            unit = 0;
            value = 0;
            unit = i;
            value = j;
            if(i == 0)
                throw new NullPointerException();
            // For unit 2 and value 5 the label is "5 " followed by the second unit name, and
            // seconds is "300".
            label = (new StringBuilder()).append(String.valueOf(j)).append(" ").append(unitNames[i - 1]).toString();
            seconds = String.valueOf(toSeconds(i, j));
        }
    }

    /**
     * Called after OK is pressed, with the built entry and whether addEntry inserted it.
     */
    public static interface AlarmLengthListener
    {

        public abstract void onAlarmLengthSet(AlarmLengthEntry entry, boolean added);
    }


    /**
     * Inserts the label and seconds into the parallel keys and values lists at the same index,
     * keeping them aligned. Returns true only when the entry was inserted. When save is set, the
     * whole custom list is saved again.
     */
    public static boolean addEntry(AlarmLengthEntry entry, boolean save)
    {
        String seconds = entry.seconds;
        int newSeconds = Integer.parseInt(seconds.toString());
        boolean added = false;
        int i = 0;
        do
        {
            // Running off the end leaves added false, so with empty lists nothing is ever
            // inserted.
            if(i >= keys.size())
                break;
            int listedSeconds = Integer.valueOf(values.get(i).toString()).intValue();
            // Insert in ascending order, never past the last three items.
            boolean insertHere;
            // Once i reaches the last three positions the entry goes there even when it is longer
            // or equal; with fewer than three items this already holds at index 0.
            if(i >= keys.size() - 3 || newSeconds < listedSeconds)
                insertHere = true;
            else
                insertHere = false;
            if(insertHere)
            {
                keys.add(i, entry.label);
                values.add(i, seconds);
                // entries keeps insertion order, not sorted order, and holds only the custom
                // entries that are persisted.
                entries.add(entry);
                if(save)
                {
                    StringBuffer stringbuffer = new StringBuffer();
                    if(entries != null && entries.size() >= 0)
                    {
                        for(int k = 0; k < entries.size(); k++)
                        {
                            AlarmLengthEntry savedEntry = entries.get(k);
                            // Each entry is written as unit name, colon, value, joined by commas,
                            // which is the format load splits back apart.
                            stringbuffer.append((new StringBuilder()).append(android.support.v4.media.StringHelpers.unitName(savedEntry.unit)).append(":").append(savedEntry.value).toString());
                            if(k != entries.size() - 1)
                                stringbuffer.append(",");
                        }

                    }
                    String savedList;
                    android.content.SharedPreferences.Editor editor;
                    // An empty buffer stores null instead of an empty string.
                    if(stringbuffer.length() > 0)
                        savedList = stringbuffer.toString();
                    else
                        savedList = null;
                    editor = preferences.edit();
                    editor.putString("c_alarm_len_list", savedList);
                    // commit writes synchronously before returning.
                    editor.commit();
                }
                added = true;
                break;
            }
            // An equal length found before the last three positions counts as a duplicate and
            // returns false; with values 60, 300, 600 and three trailing items, adding 300 stops
            // at index 1 without inserting, while 120 is inserted at index 1.
            if(newSeconds == listedSeconds)
                break;
            i++;
        } while(true);
        return added;
    }

    /**
     * Resets keys, values and entries from the resource arrays, so a second call discards entries
     * added since; restored entries go through addEntry with save false, so loading never rewrites
     * the stored list.
     */
    public static void load(Context context, SharedPreferences sharedpreferences)
    {
        loadUnits(context);
        String keyArray[] = context.getResources().getStringArray(R.array.alarm_length_keys);
        String valueArray[] = context.getResources().getStringArray(R.array.alarm_length_values);
        preferences = sharedpreferences;
        keys = new ArrayList<CharSequence>(Arrays.asList(keyArray));
        values = new ArrayList<CharSequence>(Arrays.asList(valueArray));
        entries = new ArrayList<AlarmLengthEntry>();
        String savedList = sharedpreferences.getString("c_alarm_len_list", null);
        if(savedList != null && savedList.length() > 0)
        {
            StringTokenizer stringtokenizer = new StringTokenizer(savedList, ",");
            while(stringtokenizer.hasMoreTokens()) 
            {
                String token = stringtokenizer.nextToken();
                String fields[];
                AlarmLengthEntry entry;
                if(token != null)
                    fields = token.split(":");
                else
                    fields = null;
                entry = null;
                if(fields != null)
                {
                    // Tokens with fewer than two colon-separated fields are skipped.
                    if(fields.length >= 2)
                        try
                        {
                            entry = new AlarmLengthEntry(android.support.v4.media.StringHelpers.unitValueOf(fields[0]), Integer.parseInt(fields[1]));
                        }
                        catch(NumberFormatException numberformatexception)
                        {
                            // A non-numeric value skips only that token; the trace also goes to
                            // TimerLog when logging is enabled.
                            numberformatexception.printStackTrace();
                            if(TimerLog.isEnabled())
                            {
                                StringWriter stringwriter = new StringWriter();
                                PrintWriter printwriter = new PrintWriter(stringwriter);
                                numberformatexception.printStackTrace(printwriter);
                                printwriter.flush();
                                TimerLog.log("main", (new StringBuilder()).append("CustomAlarmLengthDialog.AlarmLengthEntry.parse() - ").append(stringwriter.toString()).toString());
                            }
                            entry = null;
                        }
                }
                if(entry != null)
                    addEntry(entry, false);
            }
        }
    }

    public static void loadUnits(Context context)
    {
        // Cached arrays are dropped when the resources' locale differs from the one they were read
        // under, so unit names follow language changes.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        if(locale == null || !currentLocale.equals(locale))
        {
            unitNames = null;
            extUnitNames = null;
            locale = currentLocale;
        }
        if(unitNames == null)
            unitNames = context.getResources().getStringArray(R.array.alarm_length_unit);
        if(extUnitNames == null)
            extUnitNames = context.getResources().getStringArray(R.array.ext_unit);
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // The unit picker's index 0 to 2 selects from the array returned by EnumHelpers.values(3),
        // and the value picker supplies 1 to 59.
        AlarmLengthEntry entry = new AlarmLengthEntry(androidx.recyclerview.widget.EnumHelpers.values(3)[unitPicker.getValue()], valuePicker.getValue());
        // save is true here, so every accepted OK press rewrites the stored custom list.
        boolean added = addEntry(entry, true);
        if(listener != null)
            listener.onAlarmLengthSet(entry, added);
    }

    public CustomAlarmLengthDialog(Activity activity)
    {
        super(activity);
        setIcon(0);
        LayoutInflater layoutinflater = (LayoutInflater)(new ContextThemeWrapper(activity, R.style.CustomDialogTheme1)).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs before the pickers are set up so extUnitNames is available for the unit picker's
        // labels.
        loadUnits(activity);
        View view = layoutinflater.inflate(R.layout.alarm_length_selector, null);
        valuePicker = (NumberPicker)view.findViewById(R.id.alarm_length_value);
        valuePicker.setMinValue(1);
        // The same 1 to 59 range applies whichever unit is chosen.
        valuePicker.setMaxValue(59);
        unitPicker = (NumberPicker)view.findViewById(R.id.alarm_length_unit);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(2);
        unitPicker.setDisplayedValues(extUnitNames);
        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), this);
        // A null listener means Cancel only dismisses the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
        // Keeps the soft keyboard hidden and stops the window from resizing when the dialog shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public final NumberPicker valuePicker;
    public final NumberPicker unitPicker;
    public AlarmLengthListener listener;
    /**
     * These statics are shared by every dialog and filled by loadUnits and load; keys and values
     * must stay index-aligned.
     */
    public static String unitNames[] = null;
    public static String extUnitNames[] = null;
    public static Locale locale;
    public static SharedPreferences preferences = null;
    public static ArrayList<CharSequence> keys = null;
    public static ArrayList<CharSequence> values = null;
    public static ArrayList<AlarmLengthEntry> entries = null;

}
