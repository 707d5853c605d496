/*
 * Supplies the GridItem texts of a QuickActionDialog to its GridView as single TextView cells.
 * Recycled cells are reused, and new ones are inflated from the owner's context.
 */
package app.debug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.mivinia.multitimer.R;

public final class GridItemAdapter extends BaseAdapter {

    public final QuickActionDialog owner;
    public final List<GridItem> items;

    public GridItemAdapter(QuickActionDialog owner, ArrayList<GridItem> items) {
        super();
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final int getCount() { return items.size(); }

    @Override
    public final Object getItem(int i) { return null; }

    @Override
    public final long getItemId(int i) { return i; }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Any recycled view is assumed to be a TextView made by this adapter.
        TextView textView = (TextView) convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(owner.context);
            // Passing the grid as the parent with attachToRoot false resolves the layout params
            // without adding the view, which the GridView does itself.
            textView = (TextView) inflater.inflate(R.layout.quick_action_grid_item, owner.gridView, false);
        }

        textView.setText(items.get(position).text);

        return textView;
    }
}
