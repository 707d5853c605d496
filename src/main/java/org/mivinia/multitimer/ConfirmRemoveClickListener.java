package org.mivinia.multitimer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A DialogInterface.OnClickListener that passes the group name to
 * removeGroupBeforeImport, imports the group under its own name and then
 * continues with the next group in the list.
 */
public final class ConfirmRemoveClickListener implements DialogInterface.OnClickListener {

    public final MultiTimerBase multiTimer;
    public final String name;
    public final SharedPreferences preferences;
    public final ArrayList list;
    public final HashMap map;
    public final ArrayList nextList;
    public final int index;

    public ConfirmRemoveClickListener(int index, SharedPreferences preferences, String name, ArrayList list, ArrayList nextList, HashMap map, MultiTimerBase multiTimer) {
        this.multiTimer = multiTimer;
        this.name = name;
        this.preferences = preferences;
        this.list = list;
        this.map = map;
        this.nextList = nextList;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        multiTimer.removeGroupBeforeImport(name);
        multiTimer.importGroup(preferences, name, name, list, map);
        multiTimer.processImportGroups(nextList, (index+1), preferences, list, map);
    }
}
