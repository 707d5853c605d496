/*
 * Lists timer events from an AlarmController through a filtering TimerHistoryAdapter, with column
 * headers, a search box, an event-type filter button and a menu button. The adapter's filter holds
 * four conditions: timer id, group name, event-type set and search text. A change to any of them
 * takes effect only on the next filterHistory call. Two modes exist: all history, searchable and
 * optionally limited to the current group, or one timer's history with search hidden.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mivinia.util.MultiSelectListPreference;

import app.ui.MultiChoiceListener;

public final class TimerEventHistoryView extends LinearLayout {
    public final MultiTimerApplication app;

    public final AlarmController eventStore;

    public final TimerHistoryAdapter adapter;
    public final TextView historyTitleView;
    public final SearchView searchView;
    public final Button backButton;

    /**
     * eventTypeKeys are dialog labels and eventTypeValues the codes saved and filtered on;
     * eventTypeChecked holds one flag per value.
     */
    public CharSequence[] eventTypeKeys = null;
    public CharSequence[] eventTypeValues = null;
    public boolean[] eventTypeChecked = null;

    public TextView eventTimeFieldView = null;
    public TextView titleFieldView = null;
    public TextView groupFieldView = null;
    public TextView timerEventFieldView = null;
    public TextView remainingTimeFieldView = null;
    public TextView orgTimeFieldView = null;

    /**
     * True means no group condition, so events of all groups appear; persisted as "show_a_g_h".
     */
    public boolean showGroupType  = true; // show group/all history

    /**
     * Set by showTimerHistory and cleared by showAllHistory; selectedTimer is the shown timer,
     * from which the next-timer menu item starts.
     */
    public boolean individualMode = false;
    public TimerWidget selectedTimer = null;

    public SharedPreferences preferences = null;

    public TimerEventHistoryView(Context context, AlarmController store) {
        super(context);

        app = (MultiTimerApplication)context.getApplicationContext();
        eventStore = store;

        preferences = ((MultiTimerApplication) getContext().getApplicationContext()).getConfigPrefs();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.timer_event_history_view, this, true);

        historyTitleView = (TextView) findViewById(R.id.history_view_title);
        Button typeFilter = (Button) findViewById(R.id.event_type_filter);
        searchView = (SearchView) findViewById(R.id.search_view);
        ListView listView = (ListView) findViewById(R.id.list_view);
        ImageButton menuButton = (ImageButton) findViewById(R.id.history_menu);
        menuButton.setColorFilter(historyTitleView.getTextColors().getDefaultColor(),
                PorterDuff.Mode.SRC_IN);
        backButton = (Button) findViewById(R.id.back_button);

        remainingTimeFieldView = (TextView) findViewById(R.id.remaining_time_field_exp);
        orgTimeFieldView       = (TextView) findViewById(R.id.org_time_field_exp);
        titleFieldView         = (TextView) findViewById(R.id.title_field_exp);
        groupFieldView         = (TextView) findViewById(R.id.group_field_exp);
        eventTimeFieldView     = (TextView) findViewById(R.id.event_time_field_exp);
        timerEventFieldView    = (TextView) findViewById(R.id.timer_event_field_exp);

        adapter = new TimerHistoryAdapter(context);

        listView.setAdapter(adapter);
        showGroupType = preferences.getBoolean("show_a_g_h", true);

        typeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog edits a clone, so Cancel discards changes; EventFilterConfirmListener
                // copies it back on OK.
                final boolean[] checks = eventTypeChecked.clone();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder
                        .setTitle(R.string.event_filter)
                        .setMultiChoiceItems(eventTypeKeys, checks, new MultiChoiceListener(checks))
                        .setPositiveButton(android.R.string.ok,
                                new EventFilterConfirmListener(TimerEventHistoryView.this, checks))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change refilters asynchronously; returning false leaves default
                // handling to the SearchView.
                adapter.filter.filter(newText);
                return false;
            }
        });

        menuButton.setOnClickListener(new HistoryMenuClickListener(this));

        // set up the history filter
        eventTypeKeys = getContext().getResources().getStringArray(R.array.history_event_type_keys);
        eventTypeValues = getContext().getResources().getStringArray(R.array.history_event_type_values);

        if (eventTypeChecked==null) {
            // Sized by the values array; the dialog shows keys against these flags, so both arrays
            // pair by index.
            eventTypeChecked = new boolean[eventTypeValues.length];
        }

        String eventFilterValues = preferences.getString("hist_e_t", null);
        Set<String> defaultEventTypes;

        // Without a stored value, or when parsing yields null, types "0" to "4" start checked.
        if (eventFilterValues!=null) {
            defaultEventTypes = MultiSelectListPreference.parseValues(eventFilterValues);

        } else {
            defaultEventTypes = null;
        }

        if (defaultEventTypes==null) {
            defaultEventTypes = new HashSet<>(Arrays.asList(
                                                new String[]{"0", "1", "2", "3", "4"}));
        }

        for (int i=0; i<eventTypeValues.length; i++) {
            eventTypeChecked[i] = defaultEventTypes.contains(eventTypeValues[i]);
        }

        // Runs last, since it builds the event-type filter from eventTypeChecked.
        reloadHistory();
    }

    public final void showTimerHistory(TimerWidget timer) {
        individualMode = true;

        String title = String.format(getContext().getString(R.string.individial_timer_history_mode_title),
                timer.getTimerTitle());
        historyTitleView.setText(title);
        // INVISIBLE keeps the search box's space; its text is ignored in this mode.
        searchView.setVisibility(View.INVISIBLE);

        // Filters on the timer's id, and updateGroupFilter drops the group condition in individual
        // mode. The refilter runs synchronously, so rows are filtered when this returns.
        adapter.filter.titleFilter = timer.getTimerId();
        updateGroupFilter();
        filterHistory(true);

        adapter.showTitle = false;
        adapter.notifyDataSetChanged();

        titleFieldView.setVisibility(View.GONE);

        selectedTimer = timer;
    }

    public final void showAllHistory() {
        individualMode = false;

        historyTitleView.setText(R.string.timer_event_history);
        searchView.setVisibility(View.VISIBLE);

        // Clearing the title filter and refiltering brings back every timer, with the search text
        // applied again.
        adapter.filter.titleFilter = null;
        updateGroupFilter();
        filterHistory(true);

        adapter.showTitle = true;
        adapter.notifyDataSetChanged();

        titleFieldView.setVisibility(View.VISIBLE);
    }

    public final void filterHistory(boolean synchronous) {
        // Search text is ignored in individual mode, e.g. a leftover query "tea" does not hide
        // rows of the shown timer.
        final CharSequence searchText = individualMode ? null : searchView.getQuery();

        if (synchronous) {
            TimerHistoryAdapter.HistoryFilter filter = adapter.filter;

            // This path runs both filter steps on the calling thread under the filter's lock. The
            // other path uses Filter.filter, which filters on a worker thread and publishes the
            // results later.
            synchronized (filter) {
                filter.publishResults(searchText, filter.performFiltering(searchText));
            }

        } else {
            adapter.filter.filter(searchText);
        }
    }

    public final void reloadHistory() {
        ArrayList<AlarmController.Event> events;

        // load the stored history on first use
        synchronized (eventStore) {
            if (!eventStore.inMemory) {
                eventStore.reloadEvents();
            }
            events = eventStore.events;
        }

        // Filters are set before the synchronous refilter, so the new list shows up already
        // filtered.
        adapter.setEvents(events);
        adapter.filter.eventFilter = getEventTypeFilter();
        updateGroupFilter();
        filterHistory(true);
    }

    public final void updateGroupFilter() {
        // No group condition in individual mode or while all groups are shown; otherwise, e.g.
        // showGroupType false outside individual mode, rows are limited to the current group.
        String groupFilter = (individualMode || showGroupType) ? null : app.getCurrentGroupName();
        adapter.filter.groupFilter = groupFilter;
    }

    public HashSet<CharSequence> getEventTypeFilter() {
        HashSet<CharSequence> filter = new HashSet<>();

        // Collects the codes of checked types, e.g. values "0","1","2" with flags true,false,true
        // give {"0","2"}; with nothing checked the set is empty.
        for (int i=0; i<eventTypeChecked.length; i++) {
            if (eventTypeChecked[i]) {
                filter.add(eventTypeValues[i]);
            }
        }

        return filter;
    }

    public void setShowOrgTime(boolean show) {
        if (show) {
            orgTimeFieldView.setVisibility(VISIBLE);
        } else {
            orgTimeFieldView.setVisibility(GONE);
        }

        // Header column and adapter flag are kept in step; exportCSVFile reads the same flag to
        // decide whether to write this column.
        adapter.showOrgTime = show;
        adapter.notifyDataSetChanged();
    }

    public void setShowRemainingTime(boolean show) {
        if (show) {
            remainingTimeFieldView.setVisibility(VISIBLE);
        } else {
            remainingTimeFieldView.setVisibility(GONE);
        }

        adapter.showRemaining = show;
        adapter.notifyDataSetChanged();
    }

    public void setShowTimerGroup(boolean show) {
        if (show) {
            groupFieldView.setVisibility(VISIBLE);
        } else {
            groupFieldView.setVisibility(GONE);
        }

        // The same pairing holds for the group column; export then also resolves and writes group
        // names.
        adapter.showGroup = show;
        adapter.notifyDataSetChanged();
    }

    public void setTextSize(int size) {
        // Headers and rows get the same size; TextView.setTextSize(float) takes scaled pixels, and
        // the adapter gets the value for its rows.
        eventTimeFieldView.setTextSize(size);
        titleFieldView.setTextSize(size);
        groupFieldView.setTextSize(size);
        timerEventFieldView.setTextSize(size);

        remainingTimeFieldView.setTextSize(size);
        orgTimeFieldView.setTextSize(size);

        adapter.textSize = size;
        adapter.notifyDataSetChanged();
    }

}
