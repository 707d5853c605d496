/*
 * When the user confirms, removes the given group item from the dialog's list and deletes that
 * group by title through the activity. Afterwards it either rebuilds the group list or restyles
 * the items and reselects the current group.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import org.mivinia.multitimer.TimerGroupDialog;

import app.debug.ItemListAdapter;

public final class DeleteItemClickListener implements DialogInterface.OnClickListener {
    public final TimerGroupDialog dialog;
    public final ItemListAdapter.ListItem item;

    public DeleteItemClickListener(TimerGroupDialog dialog, ItemListAdapter.ListItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        ItemListAdapter.ListItem selectedItem = item;

        if (selectedItem != null) {
            RecyclerView recyclerView = dialog.groupList;

            TimerListAdapter adapter = (TimerListAdapter) recyclerView.getAdapter();
            // The count is read before the removal. A count of 1 therefore means the list is now
            // empty, and a full refresh is done instead of restyling.
            int itemCount = recyclerView.getAdapter().getItemCount();
            int itemIndex = adapter.indexOfItem(selectedItem);
            // An item not found in the adapter, for example one that was already removed, makes
            // the click do nothing.
            if (itemIndex >= 0) {
                // The title is captured before removal so that deleteGroup still receives it.
                String deletedTitle = selectedItem.title;
                adapter.items.remove(selectedItem);
                adapter.notifyDataSetChanged();
                dialog.activity.deleteGroup(deletedTitle);

                if (itemCount == 1) {
                    dialog.refreshGroups();
                } else {
                    dialog.updateItemStyles();
                    dialog.selectGroup(dialog.app.getCurrentGroupName());
                }
            }
        }
    }
}
