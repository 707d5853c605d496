/*
 * When the dialog's button is pressed, collects the names of the checked rows in list order and
 * hands them to the listener. With a null listener, nothing is collected.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A DialogInterface.OnClickListener that passes the checked items
 * of a MultiChoiceItems list to a GroupSelectListener.
 */
public final class MultiChoiceClickListener implements DialogInterface.OnClickListener {

    public final MultiTimerBase.GroupSelectListener listener;
    public final ArrayList<String> names;
    public MultiChoiceClickListener(MultiTimerBase.GroupSelectListener listener, ArrayList<String> names) {
        this.listener=listener;
        this.names=names;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(listener!=null) {
            ArrayList<String> timers = new ArrayList<>();
            ListView list = ((AlertDialog) dialog).getListView();
            // Row i maps to names.get(i), so names must have at least as many entries as the list
            // has rows. An empty selection still calls the listener, with an empty list.
            for (int i = 0; i < list.getCount(); i++) {
                if (list.isItemChecked(i)) {
                    timers.add(names.get(i));
                }
            }
            listener.onGroupsSelected(timers);
        }
    }
}
