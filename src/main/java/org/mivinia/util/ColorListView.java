/*
 * A single-choice ListView backed by a ColorListAdapter, filled from resource arrays named in XML
 * or by insertColor and addColors. Every method reaches the adapter through getAdapter() and a
 * cast. The selected color and position are read from adapter fields that ColorListSwatch writes
 * when a row is checked.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import org.mivinia.multitimer.R;

public class ColorListView extends ListView {

    public ColorListView(Context context) {
        super(context);

        setAdapter(new ColorListAdapter(getContext()));
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }


    /**
     * Nothing is inserted when an item with the same color value is already present; otherwise the
     * item goes in at pos, and later items shift down.
     */
    public final void insertColor(int pos, ColorListAdapter.ColorItem item) {
        if (((ColorListAdapter)getAdapter()).indexOfColor(item.color) >= 0) return;
        ((ColorListAdapter)getAdapter()).items.add(pos, item);
        ((ColorListAdapter)getAdapter()).notifyDataSetChanged();
    }


    public final ColorListAdapter.ColorItem findColor(int color) {
        // A missing color returns null before any position lookup; otherwise the index is looked
        // up again to fetch the item.
        if (((ColorListAdapter)getAdapter()).indexOfColor(color) < 0) return null;
        return (ColorListAdapter.ColorItem)getItemAtPosition(
                          ((ColorListAdapter)getAdapter()).indexOfColor(color));
    }


    public final void addColors(int[] colorArray, CharSequence[] colorNameArray) {
        ColorListAdapter  adapter;

        // Both arrays must be non-empty and the same length; for example, three colors with two
        // names adds nothing.
        if (colorArray==null     ||
                colorArray.length <=0     ||
                colorNameArray == null    ||
                colorNameArray.length != colorArray.length) return;
        adapter = (ColorListAdapter)getAdapter();
        for (int i=0; i<colorArray.length; ++i) {
            ColorListAdapter.ColorItem item = new ColorListAdapter.ColorItem(
                                                colorArray[i], colorNameArray[i]);
            adapter.items.add(item);
            // The adapter is notified after each added item, not once at the end.
            adapter.notifyDataSetChanged();
        }
    }


    // ColorListView()
    //
    // Constructor
    public ColorListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setAdapter(new ColorListAdapter(getContext()));
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        CharSequence[]      colorNameArray;
        int                 resId;
        TypedArray          typedArray;

        // colorValues holds the resource id of the int array of colors, and colorNames the text
        // array of names. Without a color array the list starts empty.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorListView);
        // -1 marks the colorValues attribute as absent.
        resId = typedArray.getResourceId(R.styleable.ColorListView_colorValues, -1);
        if (resId != -1) {
            // If colorNames is missing, getTextArray gives null and addColors adds nothing.
            addColors(getResources().getIntArray(resId), typedArray.getTextArray(R.styleable.ColorListView_colorNames));
        }
        typedArray.recycle();
    }


    public ColorListAdapter.ColorItem getSelectedColor() {
        return(((ColorListAdapter)getAdapter()).selectedColor);
    }


    public int getSelectedColorPosition() {
        return(((ColorListAdapter)getAdapter()).selectedColorPosition);
    }
}
