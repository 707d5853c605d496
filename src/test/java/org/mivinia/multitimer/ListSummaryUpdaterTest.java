/*
 * Checks that ListSummaryUpdater, given a list preference and a new value, sets the summary to
 * that value's entry.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListSummaryUpdaterTest {
    @Test
    public void choosingAListValueShowsItsEntryAsSummary() {
        ListPreference list = new ListPreference(RuntimeEnvironment.getApplication());
        list.setEntries(new CharSequence[] {"Left", "Center", "Right"});
        list.setEntryValues(new CharSequence[] {"1", "2", "3"});
        // Value "2" is at index 1 of the entry values, so index 1 of the entries, Center, becomes
        // the summary.
        new ListSummaryUpdater().onPreferenceChange(list, "2");
        assertEquals("Center", list.getSummary());
    }
}
