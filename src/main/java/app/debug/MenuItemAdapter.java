/*
 * Binds ListEntry rows to MenuListItemView rows and tracks the checked entry through each row's
 * ItemCheckedListener. For an entry with labels, a tap on the menu icon builds a PopupMenu of
 * those labels. The picked label is mapped back through the entry's parallel ids list and reported
 * to ItemActionListener with the entry and this adapter.
 */
package app.debug;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter that shows each ListEntry as a MenuListItemView row. Rows whose entry has labels get a menu
 * icon that opens a popup built from those labels.
 */
public final class MenuItemAdapter extends ArrayAdapter<MenuItemAdapter.ListEntry> {

    /**
     * If this is null when a popup opens, no item handler is attached to that popup.
     */
    public ItemActionListener listener = null;
    /**
     * Written only by MenuListItemView.setChecked: it is set to a row's entry when checked, and
     * cleared only when the unchecked row holds this same entry.
     */
    public ListEntry checkedItem = null;

    private static final class ItemMenuClickListener implements View.OnClickListener {

        private final MenuItemAdapter adapter;
        final ListEntry entry;

        private final class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (adapter.listener != null) {
                    CharSequence title = item.getTitle();
                    // The title is matched by equals, so labels and ids must be parallel lists in
                    // the same order. With duplicate labels the first index wins, and a title
                    // missing from labels gives -1, making get throw.
                    int index = entry.labels.indexOf(title);
                    int id = entry.ids.get(index);
                    adapter.listener.onItemAction(entry, id, adapter);
                }
                return true;
            }
        }

        private ItemMenuClickListener(MenuItemAdapter adapter, ListEntry entry) {
            this.adapter = adapter;
            this.entry = entry;
        }

        @Override
        public final void onClick(View view) {
            // A new popup anchored to the tapped icon is built on every click.
            PopupMenu popup = new PopupMenu(adapter.getContext(), view);

            Iterator<String> iter = entry.labels.iterator();
            String label;
            while (iter.hasNext()) {
                label = iter.next();
                popup.getMenu().add(label);
            }

            popup.show();
            if (adapter.listener != null) {
                // Attached after show(); item clicks arrive later as UI events, so this handler
                // still receives them.
                popup.setOnMenuItemClickListener(new PopupItemClickListener());
            }
        }
    }

    public interface ItemActionListener {
        void onItemAction(ListEntry entry, int id, MenuItemAdapter adapter);
    }

    // Lets a row view update the checked entry of its adapter
    static final class ItemCheckedListener implements MenuListItemView.CheckedListener {

        /**
         * MenuListItemView.setChecked casts its listener to this class to reach this adapter.
         */
        final MenuItemAdapter adapter;

        ItemCheckedListener(MenuItemAdapter adapter) {
            this.adapter = adapter;
        }
    }

    public MenuItemAdapter(Context context, ArrayList<ListEntry> list) {
        // Resource id 0 is never inflated, because getView builds its own rows.
        super(context, 0, list);
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        final ListEntry entry = getItem(position);
        // A recycled view must be a MenuListItemView made by this adapter, or the cast throws.
        MenuListItemView menuItemView = (MenuListItemView) view;
        if (menuItemView == null) {
            menuItemView = new MenuListItemView(getContext());
            // Only new rows get a checked listener; a recycled row keeps the one it was created
            // with.
            menuItemView.setOnCheckedListener(new ItemCheckedListener(this));
        }
        menuItemView.setItem(entry);

        final List<String> labels = entry.labels;
        ImageView menuSelector = menuItemView.menuIcon;
        if (labels == null) {
            // INVISIBLE keeps the icon's space, so titles line up across rows with and without
            // menus.
            menuSelector.setVisibility(View.INVISIBLE);
        }
        else {
            menuSelector.setVisibility(View.VISIBLE);
            // A fresh click listener on each bind ties the icon to the row's current entry, since
            // rows are recycled.
            menuSelector.setOnClickListener(new ItemMenuClickListener(this, entry));
        }

        return menuItemView;
    }

    public static final class ListEntry {

        public String title = null;
        public List<String> labels = null;
        public List<Integer> ids = null;
        public Object tag = null;

        /**
         * Builds a plain row with no labels, so getView hides its menu icon.
         */
        public ListEntry(String title) {
            this.title = title;
            this.labels = null;
            this.ids = null;
        }

        /**
         * labels and ids must have the same length and order, and curValue is kept only as tag.
         */
        public ListEntry(String title, List<String> labels, List<Integer> ids, String curValue) {
            this.title = title;
            this.labels = labels;
            this.ids = ids;
            this.tag = curValue;
        }
    }
}
