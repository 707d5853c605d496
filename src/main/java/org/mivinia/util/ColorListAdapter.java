/*
 * Adapter that binds each ColorItem in items to a reused or new ColorListItemView, attaching a
 * per-row ColorSelectionHandler to the swatch and, when selectionListener is set, a menu button
 * for items that carry menuNames. The menu built by showItemMenu either opens the dialog's color
 * picker for that item or deletes the item. Deleting changes the adapter's shared state: items and
 * the dialog's customColors lose the item, and selectedColor and selectedColorPosition are reset
 * when they pointed at it.
 */
package org.mivinia.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import java.util.ArrayList;

import app.debug.ColorListItemView;
import app.ui.ColorChangeListener;

import org.mivinia.multitimer.ColorListDialog;

/**
 * Rows of a ColorListView: a swatch, a title and, for custom colors, a menu to change or delete
 * the color. The row checked by the list becomes selectedColor through the swatch's handler.
 */
public class ColorListAdapter extends BaseAdapter {

    public interface ColorSelectionListener {
        void onColorChanged(int color, boolean custom);
    }

    public static class ColorItem {
        public int color;
        public String title;
        // Row menu labels; null for colors that have no menu (default and preset colors).
        public ArrayList<CharSequence> menuNames = null;

        /**
         * Keeps the title as a String, and a null title stays null; items made here have no
         * menuNames and so never show a row menu.
         */
        public ColorItem(int color, CharSequence title) {
            this.color = color;
            this.title = title == null ? null : title.toString();
        }

        public ColorItem(int color, String title, ArrayList<CharSequence> menuNames) {
            this.color = color;
            this.title = title;
            this.menuNames = menuNames;
        }
    }

    /**
     * Holds the adapter and the item of one binding; getView makes a new one each time so the
     * swatch refers to the item the row currently shows.
     */
    public static class ColorSelectionHandler implements ColorListSwatch.OnColorSelectedListener {
        public ColorListAdapter adapter;
        public ColorItem item;

        public ColorSelectionHandler(ColorListAdapter adapter, ColorItem item) {
            this.adapter = adapter;
            this.item = item;
        }
    }

    public final Context context;
    public ArrayList<ColorItem> items = new ArrayList<>();
    public ColorItem selectedColor = null;
    /**
     * -1 means nothing is selected, the same value indexOfColor returns when a color is not found.
     */
    public int selectedColorPosition = -1;
    // 0 keeps the row layout's own text color.
    public int textColor = 0;
    /**
     * The dialog that owns the custom colors; while it is null no row shows a menu, because the
     * menu actions call into it.
     */
    public ColorListDialog selectionListener = null;

    public ColorListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Linear search on the exact color int that returns the first match, so with colors [A, B, A]
     * looking up A gives 0, and an empty list gives -1.
     */
    public int indexOfColor(int color) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).color == color) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids of later rows shift by one after a deletion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView of any other type is not reused, and a new row is built instead.
        ColorListItemView view = convertView instanceof ColorListItemView
                ? (ColorListItemView) convertView : new ColorListItemView(context);
        final ColorItem item = items.get(position);

        // The list sets the checked state after this; unchecking first makes a recycled row report
        // its new item when it is checked.
        view.swatch.setOnColorSelectedListener(null);
        view.swatch.setChecked(false);
        view.swatch.setColor(item.color);
        // Replaces the handler left from the previous item this recycled row displayed.
        view.swatch.setOnColorSelectedListener(new ColorSelectionHandler(this, item));
        view.title.setText(item.title);
        if (textColor != 0) {
            view.title.setTextColor(textColor);
        }

        // Both checks are needed: menuNames supplies the entries and selectionListener is the
        // dialog the entries act on.
        if (item.menuNames != null && selectionListener != null) {
            view.menuView.setVisibility(View.VISIBLE);
            view.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, item);
                }
            });
        } else {
            // Rows are recycled, so a row that last showed a custom color must lose both its menu
            // button and its click listener here.
            view.menuView.setVisibility(View.GONE);
            view.menuView.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Menu entry 0 edits the custom color in the color picker, entry 1 deletes it.
     */
    public final void showItemMenu(View anchor, final ColorItem item) {
        // The dialog is captured now, so the actions use it even if selectionListener changes
        // while the menu is open.
        final ColorListDialog dialog = selectionListener;
        PopupMenu menu = new PopupMenu(context, anchor);
        for (int i = 0; i < item.menuNames.size(); i++) {
            // Each entry's id and order are its index in menuNames; only ids 0 and 1 have actions,
            // and any further label just closes the menu.
            menu.getMenu().add(Menu.NONE, i, i, item.menuNames.get(i));
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == 0) {
                    dialog.showColorPicker(item.color, false, new ColorChangeListener(dialog, item));
                } else if (menuItem.getItemId() == 1) {
                    // ColorItem does not override equals, so both removals match this exact object
                    // and not another item with the same color.
                    dialog.customColors.remove(item);
                    items.remove(item);
                    if (selectedColor == item) {
                        selectedColor = null;
                        selectedColorPosition = -1;
                    }
                    notifyDataSetChanged();
                    dialog.saveCustomColors();
                }
                // True for every entry marks the click as handled.
                return true;
            }
        });
        menu.show();
    }
}
