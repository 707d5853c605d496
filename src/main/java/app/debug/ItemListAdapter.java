/*
 * A RecyclerView adapter over its own copy of ListItem objects that binds TimerListItemView rows,
 * tracks one selected item and supports drag-to-reorder through touchHelper. A tap sets
 * selectedItem and, with a choose listener attached, is routed to a TimerGroupDialog that may
 * dismiss itself and report the chosen title. Rows are then rebound so only the selected item
 * shows checked. Dragging swaps items and flags the dialog, and when the drag ends clearView saves
 * the new group order through the dialog's activity and refreshes it.
 */
package app.debug;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.ui.TimerListAdapter;
import app.ui.TimerListItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerGroupDialog;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The listener interfaces declare no methods; the code casts the listener fields to
     * TimerGroupDialog types to use them.
     */
    public interface ItemChosenCallback {
    }

    public interface ItemClickCallback {
    }

    public interface OrderChangeListener {
    }

    public interface ItemActionCallback {
    }

    public Context context = null;
    /**
     * Raw list; each element is cast to ListItem when bound.
     */
    public ArrayList items = null;
    public ItemClickCallback itemClickListener = null;
    public ItemChosenCallback chooseListener = null;
    public ItemActionCallback actionListener = null;
    public OrderChangeListener orderListener = null;
    /**
     * Single selection. ListItem does not override equals, so matching is by identity.
     */
    public ListItem selectedItem = null;

    public static final class ListItem {
        public String title = null;
        public List<String> labels = null;
        public List<Integer> values = null;

        public ListItem(String title, ArrayList<String> labels, ArrayList<Integer> values) {
            this.title = title;
            this.labels = labels;
            this.values = values;
        }
    }

    public final class ItemClickListener implements View.OnClickListener {
        public MenuItemView itemView = null;

        public ItemClickListener(TimerListItemView view) {
            itemView = view;
        }

        @Override
        public final void onClick(View view) {
            if (itemView == null) {
                return;
            }

            // Get the previous checked state
            final boolean alreadyChecked = itemView.checkButton.isChecked();

            ListItem item = itemView.getItem();
            selectedItem = item;
            if (chooseListener != null) {
                indexOfItem(item);
                TimerGroupDialog dialog = ((TimerGroupDialog.GroupChosenCallback) chooseListener).dialog;
                // With the confirm button hidden, a tap both closes the dialog and reports the
                // choice. With it visible, the tap only selects.
                if (dialog.confirmButton.getVisibility() != View.VISIBLE) {
                    dialog.dismiss();
                    if (dialog.callback != null) {
                        TimerListAdapter listAdapter = (TimerListAdapter) dialog.groupList.getAdapter();
                        // The title is read from the selectedItem of the adapter attached to the
                        // dialog's group list.
                        dialog.callback.onSelect(dialog, listAdapter.selectedItem.title);
                    }
                }
            }
            if (!alreadyChecked) {
                // Rebinding every row unchecks the old selection and checks the new one.
                notifyDataSetChanged();
            }
        }
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(TimerListItemView view) {
            super(view);
        }
    }

    public ItemListAdapter(Context context, ArrayList items) {
        this.context = context;

        // Copying means later changes to the caller's list are not seen here, and reorders here
        // leave the caller's list as it was.
        this.items = new ArrayList();
        this.items.addAll(items);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        ListItem item = (ListItem)items.get(position);

        MenuItemView itemView = (MenuItemView)holder.itemView;
        itemView.setItem(item);

        // The checked state is set both ways on every bind because recycled views keep the state
        // of their previous item.
        if (selectedItem != null && selectedItem.equals(item)) {
            itemView.setChecked(true);
        } else {
            itemView.setChecked(false);
        }

        // A long press on the title hands this holder to DragStartListener.
        itemView.titleView.setOnLongClickListener(new DragStartListener(this, holder));

        List<String> labels = item.labels;
        ImageView menuView = itemView.menuView;
        // Rows without labels hide the menu icon but keep its space, since INVISIBLE still takes
        // up layout room.
        if (labels == null) {
            menuView.setVisibility(View.INVISIBLE);
        } else {
            menuView.setVisibility(View.VISIBLE);
            menuView.setOnClickListener(new MenuClickListener(this, item));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TimerListItemView itemView = new TimerListItemView(context);
        View.OnClickListener clickListener = new ItemClickListener(itemView);

        // The handler is bound to the thread running onCreateViewHolder. Title taps are posted
        // through it.
        Handler clickHandler = new Handler();
        itemView.setOnClickListener(clickListener);
        View.OnClickListener pressListener = new PressFeedbackClickListener(itemView, clickHandler);
        // Title taps go through PressFeedbackClickListener, which shows the pressed state and then
        // clicks the whole row.
        itemView.titleView.setOnClickListener(pressListener);

        RecyclerView.LayoutParams layoutParams
                = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);

        return new ItemViewHolder(itemView);
    }

    public final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only vertical dragging is allowed. Swipe flags are 0, so onSwiped is never reached.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        // Moves the row and marks the dialog so clearView commits the new order.
        @Override
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Adjacent swaps applied on each move step add up to the full move. For example,
            // dragging from 0 to 2 swaps 0 with 1, then 1 with 2.
            Collections.swap(items, from.getAdapterPosition(), to.getAdapterPosition());
            notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            if (orderListener != null) {
                ((TimerGroupDialog) orderListener).pendingUpdate = true;
            }
            return true;
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            View view = viewHolder.itemView;
            // ItemTouchHelper saves the row's elevation under this tag while dragging. It is
            // restored here, and translation and background are reset.
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag instanceof Float) {
                ViewCompat.setElevation(view, (Float) tag);
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
            view.setBackgroundColor(Color.TRANSPARENT);

            if (orderListener != null) {
                TimerGroupDialog dialog = (TimerGroupDialog)orderListener;

                // The order is only saved if a move happened during this drag. The flag is cleared
                // in every case, so the next drag starts unflagged.
                if (dialog.pendingUpdate) {
                    ArrayList<String> groupNames = dialog.groupNames();
                    dialog.activity.setGroups(groupNames);

                    dialog.refreshGroups();
                }

                dialog.pendingUpdate = false;
            }
        }
    });

    // Returns the position of the item, or -1 if it is null or not in the list.
    public final int indexOfItem(ListItem target) {
        if (target == null) {
            return -1;
        }

        // indexOf compares with equals, which for ListItem means the same instance.
        return items.indexOf(target);
    }
}
