/*
 * Expandable list adapter for choosing a timer. groups orders the group keys, children maps each
 * key to its child keys, titles maps each child key to its shown text, and app.resolveGroupName
 * turns a group key into its header. The lists and maps are kept as the references passed in, so
 * edits made by the caller appear after the list is notified. Ids are plain positions, and
 * hasStableIds reports false to match.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mivinia.multitimer.MultiTimerApplication;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;

public final class TimerSelectorAdapter extends BaseExpandableListAdapter {
    public final MultiTimerApplication app;
    public final Context context;
    public final List<String> groups;
    public final HashMap<String, List<String>> children;
    public final HashMap<String, String> titles;

    /**
     * Raw types, so the assignments to the typed fields are unchecked; wrong element types surface
     * only as ClassCastException on later reads.
     */
    public TimerSelectorAdapter(MultiTimerBase timerBase, ArrayList groupList, HashMap itemList, HashMap itemTitles) {
        this.context = timerBase;
        this.app = (MultiTimerApplication) timerBase.getApplicationContext();
        groups = groupList;
        children = itemList;
        titles = itemTitles;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // A group key missing from children gives a NullPointerException here; bad indexes throw
        // from the lists.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A child key without a title yields null, which TextView shows as empty text.
        String childTitle = titles.get(getChild(groupPosition, childPosition));
        if (convertView == null) {
            // Inflated only when no recycled view is passed in, with a null parent.
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timer_selector_list_item, null);
        }
        
        ((TextView)convertView.findViewById(R.id.item_title)).setText(childTitle);
        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = app.resolveGroupName((String)getGroup(groupPosition));

        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timer_selector_list_group, null);
        }

        TextView textView = convertView.findViewById(R.id.group_title);
        // Bold is set on every bind because recycled views come back with their earlier state.
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(groupTitle);
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks.
        return true;
    }
}
