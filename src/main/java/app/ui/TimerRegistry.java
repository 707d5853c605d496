/*
 * Holds every known timer by ID and every group by name in two concurrent maps, tied to the
 * application. A group holds its timers either as loaded widgets or as unloaded records. Removal
 * updates whichever form the group is in.
 */
package app.ui;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mivinia.multitimer.MultiTimerApplication;
import org.mivinia.multitimer.TimerGroup;
import org.mivinia.multitimer.TimerWidget;

public final class TimerRegistry {
	
	public final MultiTimerApplication app;
	
	public ConcurrentHashMap<String, TimerWidget> timers = null;
	public ConcurrentHashMap<String, TimerGroup> groups = null;

	public TimerRegistry(Context context) {
		timers = new ConcurrentHashMap<String, TimerWidget>();
		groups = new ConcurrentHashMap<String, TimerGroup>();
		
		app = (MultiTimerApplication) context.getApplicationContext();
	}
	
    /**
     * Clears the ID map, then empties each group's timers, then drops the groups themselves.
     */
    public final void releaseAll() {
        timers.clear();
        for (Map.Entry<String, TimerGroup> entry : groups.entrySet()) {
            TimerGroup group = entry.getValue();
            if (group != null) {
                group.clearTimers();
            }
        }
        groups.clear();
    }
    
    public final TimerGroup getGroup(String group) {
    	return groups.get(group);
	}
    
	public final synchronized TimerWidget getTimer(String timerId) {
		return timers.get(timerId);
	}
    
    /**
     * Returns null for a null or unknown group name; otherwise the group decides loading and
     * copying from the two flags.
     */
    public final List<TimerWidget> getGroupTimers(String group, boolean load, boolean clone) {
        if (group == null)
            return null;
        
        TimerGroup timerGroup = groups.get(group);
        if (timerGroup == null)
            return null;
        
        return timerGroup.getOrLoadTimers(load, clone);
    }
	
	public final Collection<TimerWidget> getAllTimers() {
		// A live view of the map's values, not a copy.
		return timers.values();
	}
	
	public final void removeTimer(TimerWidget timer) {
        timers.remove(timer.timerId);
        if (timer.getGroup() != null) {
            TimerGroup timerGroup = groups.get(timer.group);
            if (timerGroup != null) {
            	// The group stays locked while its loaded state is checked and the timer is
            	// removed from records or timers. An unloaded group with null records is left
            	// unchanged.
            	synchronized (timerGroup) {
            		if (!timerGroup.isLoaded()) {
                        if (timerGroup.records != null)
                            timerGroup.removeRecord(timer.getTimerId());
                    } else {
                        timerGroup.timers.remove(timer);
                    }
				}
            }
        }
	}
	
}
