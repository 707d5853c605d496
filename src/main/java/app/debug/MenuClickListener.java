/*
 * Shows the per-row popup menu of a group list item and carries out the picked action. Menu titles
 * come from the item's labels. A picked title is mapped through the parallel values list to an
 * action number, then through EnumHelpers to a choice from 0 to 4. Choices 0 and 1 open the group
 * name dialog, 2 confirms a delete, and 3 and 4 move the item up or down. The host's
 * itemClickListener is cast to TimerGroupDialog on every pick. Moves reorder the dialog's
 * TimerListAdapter items and push the new group order to the activity.
 */
package app.debug;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerGroupDialog;

import app.ui.DeleteItemClickListener;
import app.ui.TimerListAdapter;

public final class MenuClickListener implements View.OnClickListener {

    public final ItemListAdapter.ListItem item;
    public final ItemListAdapter host;

    public MenuClickListener(ItemListAdapter host, ItemListAdapter.ListItem listItem) {
        this.host = host;
        this.item = listItem;
    }

    @Override
    public final void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(host.context, view);
        // Labels are added in list order, so a title's index in labels is also the index of its
        // entry in values.
        Iterator labelIterator = item.labels.iterator();
        while (labelIterator.hasNext()) {
            popupMenu.getMenu().add((CharSequence) labelIterator.next());
        }
        popupMenu.show();
        // Without a listener, the menu still appears but no listener is attached, so picks do
        // nothing.
        if (host.itemClickListener == null) {
            return;
        }

        // Register click event
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                if (host.itemClickListener != null) {
                    ItemListAdapter.ListItem listItem = item;
                    // The item is matched by title, so if two labels share a title, indexOf finds
                    // the first and that label's value is used.
                    int action = listItem.values.get(listItem.labels.indexOf(menuItem.getTitle())).intValue();
                    TimerGroupDialog dialog = (TimerGroupDialog) host.itemClickListener;
                    // Actions outside the checked range are skipped, and the pick is still
                    // reported as handled.
                    if (listItem != null && action >= 0 && action <= androidx.recyclerview.widget.EnumHelpers.values(5).length) {
                        // Map the menu value to the chosen action
                        int choice = androidx.recyclerview.widget.EnumHelpers.ordinal(androidx.recyclerview.widget.EnumHelpers.values(5)[action]);
                        if (choice == 0) {
                            dialog.showGroupNameDialog(listItem, false);
                        } else {
                            MultiTimerBase activity = dialog.activity;
                            if (choice == 1) {
                                // At 30 or more groups, a message naming the limit of 30 is shown
                                // instead of the name dialog.
                                if (activity.groupNames.size() >= 30) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(String.format(dialog.getContext()
                                                    .getString(R.string.max_groups_message), Integer.valueOf(30)))
                                            .setPositiveButton(android.R.string.ok, null).show();
                                } else {
                                    dialog.showGroupNameDialog(listItem, true);
                                }
                            } else if (choice == 2) {
                                // Items without a title cannot be deleted. OK hands the item to
                                // DeleteItemClickListener, while cancel just closes the dialog.
                                if (listItem.title != null) {
                                    new AlertDialog.Builder(dialog.getContext())
                                            .setMessage(String.format(dialog.getContext().getString(R.string.delete_one),
                                                    activity.app.resolveGroupName(listItem.title)))
                                            .setPositiveButton(android.R.string.ok, new DeleteItemClickListener(dialog, listItem))
                                            .setNegativeButton(R.string.cancel_string, null).create().show();
                                }
                            } else if (choice == 3) {
                                // Move the item one place up
                                RecyclerView recyclerView = dialog.groupList;
                                TimerListAdapter adapter = (TimerListAdapter) recyclerView.getAdapter();
                                int position = adapter.indexOfItem(listItem);
                                // The first row has no place above it. For example, items A,B,C
                                // with C at 2: removing C and inserting it at 1 gives A,C,B.
                                if (position >= 1) {
                                    ArrayList items = adapter.items;
                                    items.remove(listItem);
                                    adapter.notifyDataSetChanged();
                                    items.add(position - 1, listItem);
                                    adapter.notifyDataSetChanged();
                                    // After the move, row styles are refreshed and the activity
                                    // receives the group names in their new order.
                                    dialog.updateItemStyles();
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    activity.setGroups(dialog.groupNames());
                                }
                            } else if (choice == 4) {
                                // Move the item one place down
                                RecyclerView recyclerView = dialog.groupList;
                                TimerListAdapter adapter = (TimerListAdapter) recyclerView.getAdapter();
                                int position = adapter.indexOfItem(listItem);
                                // The last row cannot move down. For example, items A,B,C,D with B
                                // at 1: removing B and reinserting it at 2 gives A,C,B,D.
                                if (position < recyclerView.getAdapter().getItemCount() - 1) {
                                    ArrayList items = adapter.items;
                                    items.remove(listItem);
                                    adapter.notifyDataSetChanged();
                                    items.add(position + 1, listItem);
                                    adapter.notifyDataSetChanged();
                                    dialog.updateItemStyles();
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    activity.setGroups(dialog.groupNames());
                                }
                            }
                        }
                    }
                }
                // Returning true marks the menu pick as handled even when no action ran.
                return true;
            }
        });
    }
}
