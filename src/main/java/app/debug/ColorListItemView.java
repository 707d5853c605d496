/*
 * A checkable list row that inflates the color list item layout into itself and keeps its swatch,
 * title and menu icon. The checked state has no field of its own: it is read from whether the
 * swatch checkmark is visible, and changes are passed to the swatch.
 */
package app.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mivinia.multitimer.R;
import org.mivinia.util.ColorListSwatch;

public final class ColorListItemView extends LinearLayout implements Checkable {
    public ColorListSwatch swatch = null;
    public TextView title = null;
    public ImageView menuView = null;

    public ColorListItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.color_list_item, this, true);

        swatch = view.findViewById(R.id.color_swatch);
        title = view.findViewById(R.id.title);
        menuView = view.findViewById(R.id.menu_view);
    }

    @Override
    public final boolean isChecked() {
        return swatch.checkmark.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setChecked(boolean isChecked) {
        // The swatch is only called when the requested state differs from the current one, so
        // setting the same state again does nothing.
        if ((swatch.checkmark.getVisibility() == View.VISIBLE) != isChecked) {
            swatch.setChecked(isChecked);
        }
    }

    @Override
    public final void toggle() {
        // Flips whatever the checkmark visibility currently shows.
        setChecked(!(swatch.checkmark.getVisibility() == View.VISIBLE));
    }

}
