/*
 * Tracks one named group of timers and answers count and remaining-time queries whether or not its
 * timers are loaded. When loaded, timers holds the live instances. When timers is null, answers
 * come from the application's timer list, from the stored id list, or from records, which are
 * lightweight snapshots that loadRecords reads from SharedPreferences. refreshTimers switches to
 * the loaded form and drops records, and delete returns the group to the unloaded form. The group
 * also accumulates total elapsed time, marked dirty until save or writeTotalElapsed writes it, and
 * remembers the last encoded id list so updateIdsAndNotify saves the group only when its
 * membership changes. Most of its methods synchronize on the instance.
 */
package org.mivinia.multitimer;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class TimerGroup
{

    /**
     * Starts unloaded, with zero elapsed time that is not yet marked for saving.
     */
    public TimerGroup(String name, MultiTimerApplication multitimerapplication)
    {
        totalElapsed = 0L;
        dirty = false;
        group = name;
        app = multitimerapplication;
    }

    /**
     * Counts the group's timers with time remaining; loaded timers must also be started.
     */
    public final int countRunning()
    {
        int i = 0;
        if(isLoaded())
        {
            for(Iterator it = timers.iterator(); it.hasNext();)
            {
                TimerWidget timer = (TimerWidget)it.next();
                if(timer.state == TimerWidget.TimerState.STARTED && timer.getRemainingTime() > 0L)
                    i++;
            }
        } else
        {
            // When unloaded, it scans the application's full timer list for timers tagged with
            // this group name, checking only remaining time and not state.
            for(Iterator it2 = app.timers.iterator(); it2.hasNext();)
            {
                TimerWidget timer = (TimerWidget)it2.next();
                if(timer.getGroup() != null && timer.getGroup().equals(group) && timer.getRemainingTime() > 0L)
                    i++;
            }
        }
        return i;
    }

    public final int countTimers()
    {
        int i = 0;
        if(!isLoaded())
		{
            // Without a timer base the count is 0; otherwise it is the length of the id list
            // stored for the group, or 0 when none is stored.
            if(app.timerBase == null)
                i = 0;
            else
            {
                List list = MultiTimerBase.getGroupTimerIds(app.timerBase.timerPrefs, group);
                if(list != null)
                    i = list.size();
            }
        } else
        {
            i = timers.size();
        }
        return i;
    }

    public final String getTimerIds()
    {
        String ids = null;
        if(app.timerBase == null)
            return null;
        // Unloaded groups return the stored id string as it is; loaded groups encode the current
        // in-memory list.
        if(timers == null)
            ids = app.timerBase.timerPrefs.getString(MultiTimerBase.groupPrefKey(group), null);
        else
            ids = MultiTimerBase.encodeTimerIds(timers);
        return ids;
    }

    public final synchronized List<TimerWidget> getOrLoadTimers(boolean load, boolean resume)
    {
        // With load false, an unloaded group returns null.
        if(!isLoaded() && load)
            refreshTimers(resume);
        // Can still be null after loading when there is no timer base, since refreshTimers then
        // returns early.
        return timers;
    }

    /**
     * Returns the group's timers, loading them if needed.
     */
    public final synchronized List getTimers()
    {
        return getOrLoadTimers(true, true);
    }

    public final String getTotalElapsedKey()
    {
        // Combines the group name with the suffix _total_elapsed_time, so each group keeps its own
        // total.
        return android.support.v4.media.StringHelpers.appendToString(new StringBuilder(), group, "_total_elapsed_time");
    }

	public final MultiTimerApplication app;

    /**
     * Sums the remaining time of the group's counted timers, in seconds.
     * @param withRepeats also count the remaining repetitions of stored timers
     */
    public final synchronized long getRemainingSeconds(boolean withRepeats)
    {
        long totalMillis = 0L;
        if(app.timerBase == null)
            return 0L;
        // Sort mode 1 reports no remaining time at all.
        if(app.timerBase.sortMode == 1)
            return 0L;
        // Sort mode 2 ignores load state and sums only the started timers of this group from the
        // application's timer list.
        if(app.timerBase.sortMode == 2)
        {
            Iterator _it = app.timers.iterator();
            do
            {
                if(!_it.hasNext())
                    break;
                TimerWidget timer = (TimerWidget)_it.next();
                if(timer.getGroup() != null && timer.getGroup().equals(group) && timer.state == TimerWidget.TimerState.STARTED)
                    totalMillis += timer.computeRemainingTime(withRepeats);
            } while(true);
        } else
        if(isLoaded())
        {
            Iterator _it1 = timers.iterator();
            do
            {
                if(!_it1.hasNext())
                    break;
                TimerWidget timer = (TimerWidget)_it1.next();
                // Disabled timers are skipped; in sort mode 3 only started or stopped timers
                // count.
                if(timer.enabled && (app.timerBase.sortMode != 3 || timer.getState() == TimerWidget.TimerState.STARTED || timer.getState() == TimerWidget.TimerState.STOPPED))
                    totalMillis += timer.computeRemainingTime(withRepeats);
            } while(true);
        } else
        {
            // Snapshots are read once and reused until refreshTimers, clearTimers or delete drops
            // them.
            if(records == null)
                loadRecords(group);
            if(records != null)
            {
                Iterator iterator1 = records.iterator();
                do
                {
                    if(!iterator1.hasNext())
                        break;
                    TimerSnapshot timersnapshot = (TimerSnapshot)iterator1.next();
                    if(timersnapshot.enabled)
                    {
                        TimerWidget liveTimer = app.timerBase.registry.getTimer(timersnapshot.timerId);
                        if(liveTimer != null)
                        {
                            if(app.timerBase.sortMode != 3 || liveTimer.getState() == TimerWidget.TimerState.STARTED || liveTimer.getState() == TimerWidget.TimerState.STOPPED)
                                totalMillis += liveTimer.computeRemainingTime(withRepeats);
                            // A live timer replaces its snapshot, so the snapshot's own figures
                            // are skipped and the timer is not counted twice.
                            continue;
                        }
                        if(app.timerBase.sortMode != 3 || timersnapshot.state == TimerWidget.TimerState.STARTED || timersnapshot.state == TimerWidget.TimerState.STOPPED)
                        {
                            long millis;
                            // A snapshot that is not started uses its saved lastTimerTime as its
                            // remaining time.
                            if(timersnapshot.state != TimerWidget.TimerState.STARTED)
                            {
                                millis = timersnapshot.lastTimerTime;
                            } else
                            {
                                // A started snapshot counts down to targetTime, clamped at 0 once
                                // that time has passed.
                                millis = timersnapshot.targetTime - System.currentTimeMillis();
                                if(millis < 0L)
                                    millis = 0L;
                            }
                            if(withRepeats)
                            {
                                // Adds the repetitions still to come. For example, with
                                // repeatCount 3 and currentCount 0, two more full
                                // durationMillis are added.
                                int i = timersnapshot.repeatCount - timersnapshot.currentCount;
                                if(i > 1)
                                    millis += (long)(i - 1) * timersnapshot.durationMillis;
                            }
                            totalMillis += millis;
                        }
                    }
                } while(true);
            }
        }
        // Converts milliseconds to seconds, rounding up any remainder of 10 ms or more: 1500 ms
        // gives 2490 / 1000 = 2, while 1009 ms gives 1999 / 1000 = 1.
        return (totalMillis + 990L) / 1000L;
    }

    /**
     * Returns true when the timer instances of the group are loaded.
     * @see TimerGroup#refreshTimers(boolean)
     */
    public final synchronized boolean isLoaded()
    {
        return timers != null;
    }

    public final void loadRecords(String groupName)
    {
        // records is set to an empty list first, so even with no timer base or no stored ids it is
        // non-null afterwards and getRemainingSeconds does not reload on every call.
        records = new ArrayList();
        if(app.timerBase == null)
            return;
        List list = MultiTimerBase.getGroupTimerIds(app.timerBase.timerPrefs, groupName);
        if(list == null || list.size() == 0)
            return;
        TimerSnapshot timersnapshot;
        // The loop's update step appends each snapshot only after its fields are filled.
        for(Iterator iterator = list.iterator(); iterator.hasNext(); records.add(timersnapshot))
        {
            String timerId = (String)iterator.next();
            timersnapshot = new TimerSnapshot(timerId);
            SharedPreferences sharedpreferences = app.timerBase.timerPrefs;
            if(sharedpreferences != null)
            {
                // State is stored as the enum ordinal; missing keys fall back to ordinal 0,
                // enabled, one repetition and a current count of 0.
                timersnapshot.state = TimerWidget.TimerState.values()[sharedpreferences.getInt(TimerWidget.PrefKeys.buildKey("STATE-", timerId), 0)];
                timersnapshot.lastTimerTime = sharedpreferences.getLong(TimerWidget.PrefKeys.buildKey("LAST_TIMER_TIME-", timerId), 0L);
                timersnapshot.enabled = sharedpreferences.getBoolean(TimerWidget.PrefKeys.buildKey("ENABLE-", timerId), true);
                timersnapshot.repeatCount = sharedpreferences.getInt(TimerWidget.PrefKeys.buildKey("REP_C-", timerId), 1);
                timersnapshot.currentCount = sharedpreferences.getInt(TimerWidget.PrefKeys.buildKey("CUR_C-", timerId), 0);
                // The target time is read only for started or finished timers; otherwise
                // targetTime keeps its default.
                if(timersnapshot.state == TimerWidget.TimerState.STARTED || timersnapshot.state == TimerWidget.TimerState.FINISHED)
                    timersnapshot.targetTime = sharedpreferences.getLong(TimerWidget.PrefKeys.buildKey("TARGET_TIME-", timerId), 0L);
                String time = sharedpreferences.getString(TimerWidget.PrefKeys.buildKey("TIME-", timerId), null);
                if(time != null && time.length() > 0)
                {
                    // Stored as [days:]hours:minutes:seconds.
                    StringTokenizer stringtokenizer = new StringTokenizer(time, ":");
                    try
                    {
                        int days = 0;
                        // Four tokens include days. With fewer than three tokens, durationMillis
                        // keeps its default.
                        if(stringtokenizer.countTokens() == 4)
                            days = Integer.parseInt(stringtokenizer.nextToken());
                        int hours = Integer.parseInt(stringtokenizer.nextToken());
                        if(stringtokenizer.hasMoreTokens())
                        {
                            int minutes = Integer.parseInt(stringtokenizer.nextToken());
                            if(stringtokenizer.hasMoreTokens())
                            {
                                int seconds = Integer.parseInt(stringtokenizer.nextToken());
                                // For "1:02:03:04" this is ((1*24+2)*60+3)*60+4 = 93784 seconds,
                                // or 93784000 ms; the seconds sum uses int arithmetic before the
                                // long multiply.
                                timersnapshot.durationMillis = (((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000L;
                            }
                        }
                    }
                    catch(NumberFormatException numberformatexception)
                    {
                        // Malformed time: keep the default.
                    }
                }
            }
        }

    }

    /**
     * Loads the timer instances of the group and assigns them to it.
     * @see TimerGroup#isLoaded()
     */
    public final synchronized void refreshTimers(boolean resume)
    {
        if(app.timerBase == null)
            return;
        if(records != null)
        {
            // Snapshots are dropped so later queries use the loaded timers.
            records.clear();
            records = null;
        }
        ArrayList arraylist = app.timerBase.loadTimers(group, resume);
        // Copies the base's list into a synchronized wrapper, so changes to timers do not touch
        // the list that loadTimers returned.
        timers = Collections.synchronizedList(new ArrayList(arraylist));
        if(timers != null && timers.size() != 0)
        {
            Iterator _it = timers.iterator();
            do
            {
                if(!_it.hasNext())
                    break;
                TimerWidget timer = (TimerWidget)_it.next();
                // Any loaded timer whose group field differs from this group is reassigned and
                // saved to the state preferences.
                if(timer.group == null || !timer.group.equals(group))
                {
                    timer.saveGroup(app.statePrefs, group);
                }
            } while(true);
        }
        // Stores the loaded id list as the baseline that updateIdsAndNotify compares against.
        lastIds = getTimerIds();
    }

    public final synchronized void loadTotalElapsed(SharedPreferences sharedpreferences)
    {
        // A missing key starts the total at 0; dirty is left unchanged.
        totalElapsed = sharedpreferences.getLong(getTotalElapsedKey(), 0L);
    }

    public final synchronized void clearTimers()
    {
        // Unloaded groups drop their snapshots; loaded groups empty the list but keep it, so
        // isLoaded stays true.
        if(!isLoaded())
        {
            if(records != null)
            {
                records.clear();
                records = null;
            }
        } else
        {
            timers.clear();
        }
    }

    public final synchronized void removeRecord(String timerId)
    {
        if(timerId == null || records == null)
            return;
        Iterator iterator = records.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            TimerSnapshot timersnapshot = (TimerSnapshot)iterator.next();
            // Only the first snapshot with that id is removed.
            if(timersnapshot.timerId.equals(timerId))
            {
                iterator.remove();
                break;
            }
        } while(true);
    }

    /**
     * Resets the total elapsed time and marks it for saving.
     */
    public final void reset()
    {
        totalElapsed = 0L;
        dirty = true;
    }

    public final synchronized void updateIdsAndNotify()
    {
        if(!isLoaded())
            return;
        if(app.timerBase == null)
            return;
        String ids = getTimerIds();
        // Null-safe inequality: the group is saved when exactly one side is null or the strings
        // differ, for example going from null to any id list.
        if(lastIds == null && ids != null || lastIds != null && (ids == null || !lastIds.equals(ids)))
        {
            app.timerBase.saveTimerGroup(group);
            lastIds = ids;
        }
    }

    public final synchronized void writeTotalElapsed(android.content.SharedPreferences.Editor editor)
    {
        // Only a changed total is written; the caller commits the editor.
        if(dirty)
            editor.putLong(getTotalElapsedKey(), totalElapsed);
    }

    /**
     * Saves the total elapsed time.
     */
    public final synchronized void save(SharedPreferences sharedpreferences)
    {
        if(sharedpreferences == null)
            return;
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        writeTotalElapsed(editor);
        MultiTimerBase.commitEditor(editor);
        return;
    }

    public final synchronized void addElapsed(long elapsed)
    {
        totalElapsed += elapsed;
        dirty = true;
    }

    /**
     * Unloads the group's timers and drops the cached state.
     */
    public final synchronized void delete()
    {
        if(app.timerBase == null)
            return;
        // The base unloads the group's timers first, then the local list is emptied and set to
        // null, which leaves the group unloaded.
        app.timerBase.unloadTimers(group);
        clearTimers();
        if(records != null)
        {
            records.clear();
            records = null;
        }
        timers = null;
    }

    /**
     * null means unloaded; see isLoaded.
     */
    public List<TimerWidget> timers;

    public String group;

    /**
     * Encoded id list at the last load or group save, compared by updateIdsAndNotify.
     */
    public String lastIds;

    public long totalElapsed;

    /**
     * Set whenever totalElapsed changes; writeTotalElapsed writes only while it is set.
     */
    public boolean dirty;

	/**
	 * Snapshots of stored timers, used only while the group is unloaded.
	 */
	public ArrayList	records;
}
