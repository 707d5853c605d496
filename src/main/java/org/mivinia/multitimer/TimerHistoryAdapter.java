/*
 * Feeds the timer event history list by keeping a master list of events and a separate displayed
 * list, and binding each displayed event to a recycled row of six text columns. setEvents fills
 * both lists. The filter builds a new displayed list from the master list on a worker thread and
 * swaps it in when results are published. The display flags and text size are read at bind time,
 * so a change to them shows on the next notifyDataSetChanged.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class TimerHistoryAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown; getCount, getItem and getView all read this list. After a filter pass
     * it is the list the filter built, not the list that setEvents filled.
     */
    public ArrayList<AlarmController.Event> events = null;
    /**
     * Unfiltered master list; every filter pass starts from it, so clearing a criterion and
     * filtering again brings back rows that were hidden.
     */
    public ArrayList<AlarmController.Event> allEvents = null;
    public HistoryFilter filter = null;
    public MultiTimerBase base = null;

    public boolean showRemaining = true;
    public boolean showOrgTime = false;
    public boolean showTitle = true;
    public boolean showGroup = true;
    public int textSize = 14;

    public Context context = null;


    public TimerHistoryAdapter(Context context) {
        this.context = context;
        events = new ArrayList<>();
        allEvents = new ArrayList<>();
        this.filter = new HistoryFilter();
        // Used in getView only as a null check: when it is null, group values are shown raw
        // instead of going through resolveGroupName.
        this.base  = ((MultiTimerApplication) context.getApplicationContext()).timerBase;
    }

    /**
     * Locks the same adapter object as performFiltering, so a filter pass never iterates allEvents
     * while it is cleared and refilled. An active filter is not re-run here, so the whole new set
     * is shown until filter() is called again.
     */
    public synchronized void setEvents(ArrayList<AlarmController.Event> events){
        this.events.clear(); //filterで消えているかもしれない
        allEvents.clear();
        if(events != null && events.size() > 0) {
            this.events.addAll(events);
            allEvents.addAll(events);
        }
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return this.events.size();
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    @Override
    public synchronized Object getItem(int position) {
        return this.events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever the shown list is filtered or replaced.
        return position;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        RowHolder rowHolder;
        final AlarmController.Event event;

        event = this.events.get(position);
        if(event != null){
            if(rowView == null){
                rowView = LayoutInflater.from(this.context).inflate(R.layout.timer_event_history_row, parent, false);
                rowHolder = new RowHolder();
                rowHolder.titleView = (TextView) rowView.findViewById(R.id.title_column);
                rowHolder.groupView = (TextView) rowView.findViewById(R.id.group_column);
                rowHolder.timeView = (TextView) rowView.findViewById(R.id.time_column);
                rowHolder.eventView = (TextView) rowView.findViewById(R.id.event_column);
                rowHolder.remainingView = (TextView) rowView.findViewById(R.id.remaining_time_column);
                rowHolder.orgTimeView = (TextView) rowView.findViewById(R.id.org_time_column);
                rowView.setTag(rowHolder);
            }else{
                rowHolder = (RowHolder) rowView.getTag();
            }

            // Size and visibility are set again on every bind because a recycled row keeps
            // whatever the previous event left on it.
            rowHolder.titleView.setTextSize(textSize);
            rowHolder.groupView.setTextSize(textSize);
            rowHolder.eventView.setTextSize(textSize);
            rowHolder.timeView.setTextSize(textSize);
            rowHolder.remainingView.setTextSize(textSize);
            rowHolder.orgTimeView.setTextSize(textSize);

            rowHolder.titleView.setText(event.timerTitle);
            rowHolder.groupView.setText(base != null ? ((MultiTimerApplication) context.getApplicationContext()).resolveGroupName(event.group.toString()) : event.group);
            rowHolder.eventView.setText(event.describe(context));
            rowHolder.timeView.setText(MultiTimerBase.formatTimestamp(event.timestamp, context, true));
            rowHolder.remainingView.setText(AlarmController.formatDuration(event.remainingSec));
            rowHolder.orgTimeView.setText(AlarmController.formatDuration(event.elapsedSec));

            if(showOrgTime) rowHolder.orgTimeView.setVisibility(View.VISIBLE);
            else rowHolder.orgTimeView.setVisibility(View.GONE);

            if(showRemaining) rowHolder.remainingView.setVisibility(View.VISIBLE);
            else rowHolder.remainingView.setVisibility(View.GONE);

            if(showTitle) rowHolder.titleView.setVisibility(View.VISIBLE);
            else rowHolder.titleView.setVisibility(View.GONE);

            if(showGroup) rowHolder.groupView.setVisibility(View.VISIBLE);
            else rowHolder.groupView.setVisibility(View.GONE);
        }
        return rowView;
    }

    public final class RowHolder{
        public TextView timeView;
        public TextView titleView;
        public TextView groupView;
        public TextView eventView;
        public TextView remainingView;
        public TextView orgTimeView;
    }

    /**
     * Criteria are joined with AND: an event is kept only if it passes every criterion that is
     * set, and a null criterion or an empty constraint restricts nothing.
     */
    public final class HistoryFilter extends Filter {

        public HashSet<CharSequence> eventFilter = null;
        public String groupFilter = null;
        public CharSequence titleFilter = null;

        @Override
        public final FilterResults performFiltering(CharSequence constraint) {
            synchronized (TimerHistoryAdapter.this) {
                FilterResults results = new FilterResults();

                final ArrayList<AlarmController.Event> result = new ArrayList<AlarmController.Event>();

                for(int i = 0; i < allEvents.size(); i++){
                    final AlarmController.Event event = allEvents.get(i);
                    boolean filteredOut = false;

                    // The title match is a case-sensitive substring test, so the constraint "Tea"
                    // keeps a timer titled "Green Tea" but drops "green tea".
                    if(constraint != null && constraint.length() > 0 && ! event.timerTitle.toString().contains(constraint.toString())) {
                        filteredOut = true;
                    }

                    if(eventFilter != null && ! eventFilter.contains(event.type)) {
                        filteredOut = true;
                    }

                    if(groupFilter != null && ! groupFilter.equals(event.group)) {
                        filteredOut = true;
                    }

                    // titleFilter is compared with the timer id, not the title text, so it keeps
                    // the events of a single timer.
                    if(titleFilter != null && ! titleFilter.equals(event.timerId)) {
                        filteredOut = true;
                    }


                    // Each kept event is copied into a new Event, so the displayed list shares no
                    // Event instances with allEvents.
                    if(! filteredOut) result.add(new AlarmController.Event(event.timerId, event.timerTitle, event.group, event.type, event.value, event.timestamp, event.remainingSec, event.elapsedSec));
                }

                results.count = result.size();
                results.values = result;

                return results;
            }
        }

        @Override
        public final void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results on the UI thread, and the assignment happens there without
            // the adapter lock. The list is replaced as a whole rather than edited, so a
            // concurrent filter pass that reads only allEvents is not disturbed.
            events = (ArrayList<AlarmController.Event>) results.values;
            notifyDataSetChanged();
        }
    }
}
