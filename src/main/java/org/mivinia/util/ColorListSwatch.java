/*
 * A list row view that shows a color swatch and a checkmark that can be toggled. Checking it, by a
 * click or by setChecked, also records the attached listener's item as the selected color of that
 * listener's adapter. The selection state therefore lives in the adapter rather than in this view.
 */
package org.mivinia.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.mivinia.multitimer.R;

public class ColorListSwatch  extends FrameLayout
                              implements View.OnClickListener {
    public ImageView       swatchImage;
    public ImageView       checkmark;

    public interface OnColorSelectedListener {
    }

    public OnColorSelectedListener     mOnColorSelectedListener = null;


    /**
     * Inflates the row layout into this frame, then starts with an empty swatch and a hidden
     * checkmark.
     */
    public ColorListSwatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.color_list_swatch, this);

        swatchImage = findViewById(R.id.color_list_swatch);
        checkmark   = findViewById(R.id.color_list_checkmark);
        setColor(0);
        setChecked(false);
    }


    @Override
    public final void onClick(View v) {
        boolean visible;
        // A click flips the checkmark; checking goes through setChecked so the adapter's selection
        // is updated too.
        visible =checkmark.getVisibility()==View.VISIBLE;
        if (visible) setChecked(false);
        else         setChecked(true);

    }


    public void setChecked(boolean visible) {
        if (visible)  {
            checkmark.setVisibility(View.VISIBLE);

            if (mOnColorSelectedListener != null) {
                // Make the listener's color the selected one of its adapter
                ColorListAdapter.ColorSelectionHandler handler;
                ColorListAdapter                       adapter;
                // The listener must be a ColorListAdapter.ColorSelectionHandler, or this cast
                // throws ClassCastException.
                handler = (ColorListAdapter.ColorSelectionHandler)mOnColorSelectedListener;
                adapter = handler.adapter;
                adapter.selectedColor = handler.item;
                // indexOf gives -1 when the handler's item is not in the adapter's list.
                adapter.selectedColorPosition = adapter.items.indexOf(handler.item);
            }
        }
        else
            checkmark.setVisibility(View.GONE);

    }


    /**
     * Zero clears the image instead of drawing a ColorDrawable, so 0 acts as "no color" here.
     */
    public void setColor(int color) {
        if (color==0) swatchImage.setImageDrawable(null);
        else          swatchImage.setImageDrawable(new ColorDrawable(color));

    }


    public void setOnColorSelectedListener(OnColorSelectedListener mOnColorSelectedListener) {
        this.mOnColorSelectedListener = mOnColorSelectedListener;
    }

}
