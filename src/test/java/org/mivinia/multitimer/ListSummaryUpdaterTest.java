package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until MultiTimerApplication compiles
public class ListSummaryUpdaterTest {
    @Test
    public void choosingAListValueShowsItsEntryAsSummary() {
        ListPreference list = new ListPreference(RuntimeEnvironment.getApplication());
        list.setEntries(new CharSequence[] {"Left", "Center", "Right"});
        list.setEntryValues(new CharSequence[] {"1", "2", "3"});
        new ListSummaryUpdater().onPreferenceChange(list, "2");
        assertEquals("Center", list.getSummary());
    }
}
