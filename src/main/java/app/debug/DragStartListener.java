package app.debug;

import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.WeakHashMap;

import compat.ViewSupport;

/**
 * Long-press handler that hands its holder to the adapter's ItemTouchHelper so the row can be
 * dragged.
 */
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
        ItemListAdapter host = this.host;

        ItemTouchHelper touchHelper = host.touchHelper;
        RecyclerView recyclerView = touchHelper.mRecyclerView;
        WeakHashMap weakHashMap = ViewSupport.animators;
        ViewSupport.ViewApi.inspect(recyclerView);

        RecyclerView.ViewHolder viewHolder = this.holder;
        // The helper can only drag views that are direct children of its own RecyclerView, so any
        // other holder is logged and refused.
        if (viewHolder.itemView.getParent() != touchHelper.mRecyclerView) {
            Log.e("ItemTouchHelper",
                    "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
            return false;
        }

        // Any tracker left from an earlier gesture is recycled, so drag velocity is measured from
        // this press only.
        VelocityTracker velocityTracker = touchHelper.mVelocityTracker;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        touchHelper.mVelocityTracker = VelocityTracker.obtain();
        touchHelper.g = 0.0f;
        touchHelper.f = 0.0f;
        touchHelper.o(viewHolder, 2);
        return false;
    }
}
