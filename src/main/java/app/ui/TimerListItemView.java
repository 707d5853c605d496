/*
 * List row for a timer group. It sets the title to the resolved group name and, when the base
 * exists, colors it by group state and can append timer and running counts. Alarming timers come
 * from the sound manager's active player IDs when the group's timers are not loaded, and from each
 * loaded timer otherwise. Color precedence is alarming, then running, then normal.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.debug.ItemListAdapter;
import app.debug.MenuItemView;
import org.mivinia.multitimer.AlarmSoundManager;
import org.mivinia.multitimer.MultiTimerApplication;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerGroup;
import org.mivinia.multitimer.TimerWidget;

public final class TimerListItemView extends MenuItemView {


	/**
	 * Taken from the first title view shown and reused for every row; 0 means it is not yet
	 * captured.
	 */
	public static int normalTitleColor = 0;
	private static final int liveTitleColor = Color.parseColor("#FFFFB6C1");

	public TimerListItemView(Context context) {
		super(context);
	}
	
	@Override
	public void setItem(ItemListAdapter.ListItem item) {
		
		super.setItem(item);
		

			TextView textView = getTitleView();
			if (normalTitleColor == 0) {
				normalTitleColor = textView.getCurrentTextColor();
			}

			MultiTimerApplication app = (MultiTimerApplication) getContext().getApplicationContext();
			String name = app.resolveGroupName(item.title);

			// Show group info on group bar
			MultiTimerBase base = app.timerBase;
			if (base != null) {

				// Looked up by the raw item title, while the displayed name comes from
				// resolveGroupName.
				TimerGroup group = base.registry.getGroup(item.title);
				
				int alarmingCount = 0;
				int runningCount = 0;
				
				if (group != null) {
					group.countTimers();
					runningCount = group.countRunning();
					
					// Count alarming timers in this group
					if (!group.isLoaded()) {
						if (group.app.timerBase != null) {
							// Get alarm sound player IDs
							AlarmSoundManager helper = group.app.getSoundManager();
							List<String> alarmingTimers;
							synchronized (helper.mediaPlayers) {
								if (helper.mediaPlayerIds.size() == 0) {
									alarmingTimers = null;
								} else {
									// The ID list is copied under the players lock, so timers can
									// be loaded below without holding it.
									alarmingTimers = (ArrayList<String>) helper.mediaPlayerIds.clone();
								}
							}
							// Compare each player id with this group
							if (alarmingTimers != null) {
								for (String timerId : alarmingTimers) {
									// Increment count if timer runs under this group
									TimerWidget timer = group.app.timerBase.getOrLoadTimer(timerId);
									if (timer != null) {
										String timerGroup = timer.group;
										if (timerGroup != null && timerGroup.equals(group.group)) {
											alarmingCount++;
										}
									}
								}
							}
						}
					} else {
						for (TimerWidget timer : group.timers) {
							if (timer.isAlarmPlaying()) {
								alarmingCount++;
							}
						}
					}
					
					
					if (base.groupBarVisible) {
						name += "   " + String.format(getContext().getString(R.string.group_info_string), group.countTimers(), group.countRunning());
					} 
					
					if (base.groupStateColor) {
						// Example: a group with 1 alarming and 3 running timers gets the alarm
						// color, because the alarming test comes first.
						if (alarmingCount > 0) {
							textView.setTextColor(liveTitleColor);
						} else if (runningCount > 0) {
							textView.setTextColor(Color.GREEN);
						} else {
							textView.setTextColor(normalTitleColor);
						}
					} else {
						textView.setTextColor(normalTitleColor);
					}
				}
				
			}

			textView.setText(name);                                
            
	}

}
