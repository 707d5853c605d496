/*
 * Applies the event-type filter dialog's choices on confirm. It copies the dialog's working checks
 * into the history view and saves the chosen type values under "hist_e_t". It then hands the set
 * to the adapter's filter and refilters the list asynchronously.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.mivinia.util.MultiSelectListPreference;

public final class EventFilterConfirmListener implements DialogInterface.OnClickListener {
    public final TimerEventHistoryView historyView;
    public final boolean[] checkedCopy;

    public EventFilterConfirmListener(TimerEventHistoryView view, boolean[] checkedCopy) {
        historyView = view;
        this.checkedCopy = checkedCopy;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog edited a clone of the view's flags, so they change only here; both arrays
        // have the same length.
        System.arraycopy(checkedCopy, 0,
                historyView.eventTypeChecked,  0, checkedCopy.length);

        HashSet<CharSequence> filter = historyView.getEventTypeFilter();
        String filterValues = MultiSelectListPreference.joinValues(filter);

        SharedPreferences.Editor editor = historyView.preferences.edit();
        editor.putString("hist_e_t", filterValues);
        editor.apply();

        historyView.adapter.filter.eventFilter = filter;
        historyView.filterHistory(false);
    }
}
