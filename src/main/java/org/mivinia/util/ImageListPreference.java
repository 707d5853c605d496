/*
 * A dialog preference that lets the user pick one int value from a list of rows, each with a title
 * and an image. The constructor builds the ListItem list from three resource arrays named in XML.
 * onPrepareDialogBuilder shows the list through ItemAdapter with the stored value preselected.
 * onClick writes the picked value to SharedPreferences under the preference key and closes the
 * dialog. selectedValue is shared between the dialog code and the adapter, which uses it to check
 * the matching rows.
 */
package org.mivinia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.mivinia.multitimer.R;


/**
 * Preference for selecting an item from a list with icons.
 */
public class ImageListPreference extends DialogPreference {
    /**
     * items is filled only when the title, value and image arrays all resolve and are non-empty;
     * otherwise it stays empty.
     */
    public  ArrayList       items = new ArrayList();
    /**
     * Color for row titles, resolved once in the constructor.
     */
    public  int             textColor;
    /**
     * The value whose rows the adapter draws as checked; it is set from preferences when the
     * dialog opens and again on each pick.
     */
    public  int             selectedValue = 0;

    /**
     * One row: the title shown, the int value stored when the row is picked, and its icon.
     */
    public final class ListItem {
        public final String    title;
        public final int       value;
        public final Drawable  image;

        public ListItem(String title, int value, Drawable image) {
            this.title = title;
            this.value = value;
            this.image = image;
        }
    }

    /**
     * Adapts a list of ListItem to rows of the image_list_item layout, reading the outer textColor
     * and selectedValue each time a row is bound.
     */
    public final class ItemAdapter extends BaseAdapter {
        public final List<ListItem>      items;
        public final LayoutInflater      inflater;

        public ItemAdapter(Context context, ArrayList items) {
            this.items = items;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so they stay stable only while the list is unchanged.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View        view;

            view = convertView;
            // Recycled rows are reused as given; a new row is inflated with no parent.
            if (view == null) {
                view = inflater.inflate(R.layout.image_list_item, null);
            }

            CheckedTextView title;
            ImageView       image;
            ListItem        item;
            item = items.get(position);
            title = view.findViewById(R.id.image_list_item_title);
            title.setTextColor(textColor);
            title.setText(item.title);
            // Every row whose value equals selectedValue is checked, so duplicate values check
            // several rows.
            if (item.value == selectedValue) title.setChecked(true);
                else                         title.setChecked(false);

            image = view.findViewById(R.id.image_list_item_image);
            image.setImageDrawable(item.image);
            return view;
        }
    }


    public ImageListPreference(Context context) {
        this(context, null);
    }


    public ImageListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }


    public ImageListPreference(Context context,
                               AttributeSet attrs, int defStyle) {
        super(context, attrs);

        Resources   res;
        int         titleArrayResId;
        int         keyArrayResId;
        int         imageArrayResId;

        // Without attributes no arrays can be named, so items stays empty and textColor stays 0.
        if (attrs == null) return;

        int[]       attrsArray;
        TypedArray  typedArray;

        typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);

        attrsArray = new int[] {
                android.R.attr.textColorPrimary
        };
        // Uses the itemTextColor attribute when set; otherwise it falls back to a textColorPrimary
        // lookup, then black.
        TypedArray primaryArray = context.obtainStyledAttributes(new TypedValue().data, attrsArray);
        textColor = typedArray.getColor(R.styleable.ImageListPreference_itemTextColor, primaryArray.getColor(0, Color.BLACK));
        primaryArray.recycle();
        typedArray.recycle();

        // The three array ids are read from attributes with no namespace; any missing or empty
        // array logs an error and ends construction.
        titleArrayResId = attrs.getAttributeResourceValue(null, "titleArray", -1);
        if (titleArrayResId == -1) {
            Log.e("ImageListPref", "No titleArray specified");
            return;
        }
        res   = context.getResources();
        CharSequence[] titleArray = res.getStringArray(titleArrayResId);
        if (titleArray == null || titleArray.length == 0) {
            Log.e("ImageListPref", "No keyArray specified");
            return;
        }

        keyArrayResId = attrs.getAttributeResourceValue(null, "valueArray", -1);
        if (keyArrayResId == -1) {
            Log.e("ImageListPref", "No titleArray specified");
            return;
        }
        int[] keyArray = res.getIntArray(keyArrayResId);
        if (keyArray == null || keyArray.length == 0) {
            Log.e("ImageListPref", "No valueArray specified");
            return;
        }

        imageArrayResId = attrs.getAttributeResourceValue(null, "imageArray", -1);
        if (imageArrayResId == -1) {
            Log.e("ImageListPref", "No keyArray specified");
            return;
        }
        TypedArray imageArray = res.obtainTypedArray(imageArrayResId);
        if (imageArray == null || imageArray.length() == 0) {
            Log.e("ImageListPref", "No ImageArray specified");
            return;
        }

        items = new ArrayList();
        // The row count comes from the image array, so the title and value arrays must be at least
        // as long, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0;  i < imageArray.length() ;  ++i) {
            items.add(new ListItem(titleArray[i].toString(), keyArray[i], imageArray.getDrawable(i)));
        }
        // The drawables have already been read out, so the TypedArray can be recycled.
        imageArray.recycle();
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        SharedPreferences prefs = getSharedPreferences();
        // A missing key reads as 0.
        int storedValue = prefs.getInt(getKey(), 0);
        selectedValue = storedValue;

        List<ListItem>    listItems = items;
        int         n   = listItems.size();
        int         idx = 0;
        // idx stays 0 when no item matches, so the first row is preselected; for example, a stored
        // 5 with values {1, 5, 9} gives idx 1.
        for(int i = 0;  i < n;  ++i)  if(listItems.get(i).value == storedValue) { idx = i;  break; }

        // This preference is the click listener, so a row tap arrives in onClick with the row
        // index.
        builder.setSingleChoiceItems(new ItemAdapter(getContext(), items), idx, this);
        // Clearing the positive button leaves a row tap as the way to choose.
        builder.setPositiveButton(null, null);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        List<ListItem>    items = this.items;
        int         n     = items.size();
        // Dialog buttons send negative codes such as DialogInterface.BUTTON_NEGATIVE, so those and
        // any index past the end of the list are ignored.
        if(which >= n || which < 0)  return;

        SharedPreferences.Editor editor;
        selectedValue = items.get(which).value;
        editor = getSharedPreferences().edit();
        editor.putInt(getKey(), selectedValue);
        // commit writes synchronously before the change listener is told.
        editor.commit();
        callChangeListener(selectedValue);
        dialog.dismiss();
        // notifyChanged refreshes the preference's own view.
        notifyChanged();
    }
}
