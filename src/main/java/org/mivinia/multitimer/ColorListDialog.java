/*
 * Shows a single-choice list of colors and reports the choice through OnColorChosenListener; the
 * list has a default entry with color 0 at position 0, custom colors inserted right after it, and
 * preset colors from resources. Custom colors persist in the "a_notif" preference as
 * comma-separated "color:title" pairs. The constructor loads them, and saveCustomColors rewrites
 * them whenever one is added. The neutral button closes this dialog and opens a ColorPickerDialog
 * with this object as listener, so a picked color comes back through onColorChanged, which may add
 * it as a new custom color before reporting it.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import app.debug.TimerLog;
import net.margaritov.preference.colorpicker.ColorPickerDialog;
import org.mivinia.util.ColorListAdapter;
import org.mivinia.util.ColorListView;

public final class ColorListDialog extends AlertDialog implements DialogInterface.OnClickListener,
        ColorPickerDialog.OnColorChangedListener, ColorListAdapter.ColorSelectionListener {

    public SharedPreferences preferences = null;
    public ColorListView colorListView = null;
    /**
     * Custom colors in stored order; saveCustomColors writes this order back, not the on-screen
     * one.
     */
    public ArrayList<ColorListAdapter.ColorItem> customColors = null;

    public OnColorChosenListener colorChosenListener = null;
    /**
     * Labels from color_list_item_menu, handed to every custom ColorItem built here.
     */
    public ArrayList<CharSequence> colorNames = null;

    /**
     * Last color chosen or preselected; the picker opened by the neutral button starts from it.
     */
    public int selectedColor = 0;

    public interface OnColorChosenListener {
        void onColorChosen(ColorListAdapter.ColorItem item);
    }

    public ColorListDialog(MultiTimerBase base, SharedPreferences prefs) {
        super(base);

        // An icon resource of 0 shows no icon.
        setIcon(0);

        preferences = prefs;

        if (colorNames==null) {
            colorNames = new ArrayList<>();
        }

        for (String name: getContext().getResources().getStringArray(R.array.color_list_item_menu)) {
            colorNames.add(name);
        }

        colorListView = new ColorListView(getContext());
        // The default entry must stay at position 0: custom colors go to index 1 behind it, and
        // selectColor falls back to index 0.
        colorListView.insertColor(0, new ColorListAdapter.ColorItem(0, getContext().getString(R.string.color_list_default_color_title)));

        int[] default_colors = getContext().getResources().getIntArray(R.array.preset_timer_color_list);
        String[] color_names = getContext().getResources().getStringArray(R.array.preset_timer_color_list_names);

        colorListView.addColors(default_colors, color_names);

        // set up the adapter (ListView)
        ((ColorListAdapter)colorListView.getAdapter()).selectionListener = this;

        if (customColors==null) {
            customColors = new ArrayList<>();
        }

        // Stored custom colors, e.g. "111:A,222:B": split on commas into tokens, then each token
        // on ':' into a color int and a title.
        String color_values = preferences.getString("a_notif", null);

        if (color_values!=null && color_values.length()>0) {
            StringTokenizer sz = new StringTokenizer(color_values, ",");
            String color_value;
            String [] values;

            ColorListAdapter.ColorItem item;

            while (sz.hasMoreTokens()) {
                color_value = sz.nextToken();
                values = color_value.split(":");

                // A token without a ':' is skipped.
                if (values.length<2) {
                    continue;
                }

                try {
                    item = new ColorListAdapter.ColorItem(Integer.parseInt(values[0]), values[1], colorNames);

                    customColors.add(item);
                    // Each loaded color goes to index 1, so later tokens end up above earlier
                    // ones: "111:A,222:B" lists default, B, A, while customColors keeps A, B.
                    colorListView.insertColor(1, item);

                } catch (NumberFormatException e) {
                    // A non-numeric color prints its trace, and also logs it to TimerLog when that
                    // is enabled; only that token is dropped and loading goes on.
                    e.printStackTrace();

                    if (TimerLog.isEnabled()) {
                        StringWriter s = new StringWriter();
                        PrintWriter w = new PrintWriter(s);
                        e.printStackTrace(w);
                        w.flush();

                        TimerLog.log("main", "ColorListDialog.init - " + s.toString());
                    }
                }
            }
        }

        setTitle(R.string.color_list_dialog_title);

        setView(colorListView);

        setButton(DialogInterface.BUTTON_POSITIVE, base.getString(R.string.ok_string), this);
        setButton(DialogInterface.BUTTON_NEUTRAL,  base.getString(R.string.other_color),   this);
        // Cancel has no listener, so it only closes the dialog without reporting a color.
        setButton(DialogInterface.BUTTON_NEGATIVE, base.getString(R.string.cancel_string), (OnClickListener) null);

        // The list has no text input, so the keyboard stays hidden and the window is not resized
        // for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    //
    // ColorListAdapter.ColorSelectionListener / ColorPickerDialog.OnColorChangedListener
    //
    @Override
    public final void onColorChanged(int color, boolean custom) {
        // With custom set, an unlisted color becomes a new entry at index 1 and is saved at once.
        // A listed color only raises an error dialog, yet the existing entry is still reported
        // below.
        ColorListAdapter.ColorItem item;
        if (custom) {
            item = colorListView.findColor(color);
            if (item==null) {
                generateCustomTitle();
                item = new ColorListAdapter.ColorItem(color, generateCustomTitle(), colorNames);
                customColors.add(item);
                colorListView.insertColor(1, item);
                saveCustomColors();

            } else {
                // the same color is already in the list
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(getContext());

                errorDialog.setMessage(R.string.same_color_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }

        } else {
            // Without custom, the color is reported as an untitled item and nothing is stored.
            item = new ColorListAdapter.ColorItem(color, null);
        }

        // selectedColor is updated on every branch before the listener hears of it.
        selectedColor = item.color;
        if (colorChosenListener!=null) {
            colorChosenListener.onColorChosen(item);
        }
    }

    public final String generateCustomTitle() {
        // Counts from the list size read before the new item is added: with two custom colors the
        // next title is the prefix followed by 3.
        int number = customColors.size() + 1;

        return getContext().getString(R.string.custom_color_title_prefix) + number;
    }

    public final void saveCustomColors() {
        // Writes customColors as "color:title" pairs joined by commas, e.g. 111 "A" and 222 "B"
        // give "111:A,222:B". An empty list stores null.
        StringBuffer sb = new StringBuffer();

        if (customColors!=null && customColors.size()>=0) {
            for (int i=0; i<customColors.size(); i++) {
                ColorListAdapter.ColorItem item = customColors.get(i);

                sb.append(item.color + ":" + item.title);

                if (i != (customColors.size()-1)) {
                    sb.append(",");
                }
            }
        }

        String new_colors = sb.length()>0 ?  sb.toString() : null;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("a_notif", new_colors);
        // commit() writes synchronously, so the value is persisted before the method returns.
        editor.commit();
    }

    /**
     * If the color is not listed, the default entry at position 0 is checked instead.
     */
    public final void selectColor(int color) {
        // Kept even when the color is not listed, so a later picker starts from it.
        selectedColor = color;

        boolean found = ((ColorListAdapter)colorListView.getAdapter()).indexOfColor(color)>=0;

        if (found) {
            int index = ((ColorListAdapter)colorListView.getAdapter()).indexOfColor(color);

            // Checks the row and scrolls it into view.
            colorListView.setItemChecked(index, true);
            colorListView.setSelection(index);

        } else {
            // just set default
            colorListView.setItemChecked(0, true);
            colorListView.setSelection(0);
        }
    }

    public final void showColorPicker(int initialColor, boolean showNoneButton, ColorPickerDialog.OnColorChangedListener listener) {
        ColorPickerDialog dialog;

        // A color of 0, the default entry, opens the picker on white.
        if (initialColor!=0) {
            dialog = new ColorPickerDialog(getContext(),
                    initialColor);

        } else {
            // white by default
            dialog = new ColorPickerDialog(getContext(),
                    Color.WHITE);
        }

        dialog.setTitle("Custom Color");
        dialog.showHexField();

        // With the alpha slider on, picked colors may be translucent; the hex text is then filled
        // from the view's current color.
        dialog.colorView.setAlphaSliderVisible(true);
        if (dialog.hexShown) {
            dialog.updateHexFilter();
            dialog.setHexText(dialog.colorView.getColor());
        }

        // Results of this picker go to the given listener.
        dialog.listener = listener;

        if (showNoneButton) {
            dialog.noneButton.setVisibility(View.VISIBLE);

            // The None button's measured height becomes the color view's landscape bottom space.
            // If measuring gives 0 or less, the text size plus top and bottom padding plus 10 is
            // used, e.g. 30 + 8 + 8 + 10 = 56; if that too is not positive, 60.
            dialog.noneButton.measure(0, 0);
            int h = dialog.noneButton.getMeasuredHeight();

            if (h<=0) {
                h = (int)(dialog.noneButton.getTextSize() + dialog.noneButton.getTotalPaddingBottom() + dialog.noneButton.getTotalPaddingTop()) + 10;
            }
            if (h<=0) {
                h = 60;
            }

            dialog.colorView.setBottomSpaceForLandScape(h);
            dialog.colorView.requestLayout();

        } else {
            // Without the button no bottom space is reserved.
            dialog.noneButton.setVisibility(View.GONE);
            dialog.colorView.setBottomSpaceForLandScape(0);
            dialog.colorView.requestLayout();
        }

        dialog.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                // OK reports the checked row only when a listener is set and a row is checked,
                // then closes.
                if (colorChosenListener!=null) {
                    ColorListAdapter.ColorItem item = colorListView.getSelectedColor();
                    if (item!=null) {
                        selectedColor   = item.color;

                        colorChosenListener.onColorChosen(item);
                    }
                }
                dismiss();
                break;

            case DialogInterface.BUTTON_NEUTRAL: {
                // show color picker with "None" button
                showColorPicker(selectedColor, true, this);
                dismiss();
            }
            break;
        }
    }
}
