/*
 * Turns a long press on a list row into a drag: the adapter's touch helper starts dragging the
 * holder given at construction, and the press is returned as unconsumed.
 */
package app.debug;

import android.view.View;

public final class DragStartListener implements View.OnLongClickListener {

    public final ItemListAdapter host;
    public final ItemListAdapter.ItemViewHolder holder;

    public DragStartListener(ItemListAdapter host, ItemListAdapter.ItemViewHolder holder) {
        this.host = host;
        this.holder = holder;
    }

    // Starts dragging the long-pressed item through the adapter's touch helper
    @Override
    public final boolean onLongClick(View view) {
        host.touchHelper.startDrag(holder);
        return false;
    }
}
