/*
 * Clears all event history once the user confirms: resets the event store, then empties both the
 * adapter's filtered and full lists and redraws, reaching both through the menu listener chain.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
    public final HistoryMenuItemClickListener itemListener;

    public ClearHistoryConfirmListener(HistoryMenuItemClickListener listener) {
        itemListener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        itemListener.clickListener.historyView.eventStore.reset();

        TimerHistoryAdapter adapter = itemListener.clickListener.historyView.adapter;

        // Both lists are emptied and the change published inside one lock on the adapter, so any
        // holder of the same lock sees them both full or both empty.
        synchronized (adapter) {
            adapter.events.clear();
            adapter.allEvents.clear();

            adapter.notifyDataSetChanged();
        }
    }
}
