/*
 * Applies a color chosen in the picker to one entry of a ColorListDialog's custom color list. An
 * unchanged color is ignored and a color already in the list is refused with an error dialog.
 * Otherwise the entry is updated, the list redrawn and the custom colors saved.
 */
package app.ui;

import android.app.AlertDialog;

import org.mivinia.multitimer.ColorListDialog;
import org.mivinia.multitimer.R;
import org.mivinia.util.ColorListAdapter;
import org.mivinia.util.ColorListAdapter.ColorItem;

public final class ColorChangeListener implements net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener {
    public final ColorItem colorHolder;
    public final ColorListDialog dialog;

    public ColorChangeListener(ColorListDialog dialog, ColorItem colorHolder) {
        this.dialog = dialog;
        this.colorHolder = colorHolder;
    }

    @Override
    public final void onColorChanged(int newColor, boolean fromUser) {
        // Picking the entry's own color again changes nothing and raises no error.
        if (colorHolder.color == newColor) {
            return;
        }

        // each custom color may appear only once in the list
        if (dialog.colorListView.findColor(newColor) != null) {
            (new AlertDialog.Builder(dialog.getContext()))
                    .setMessage(R.string.same_color_error2)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return;
        }

        // The duplicate check ran while this entry still held its old color, which differs from
        // newColor, so the entry could not match itself.
        colorHolder.color = newColor;
        ((ColorListAdapter)dialog.colorListView.getAdapter()).notifyDataSetChanged();
        dialog.saveCustomColors();
    }
}
