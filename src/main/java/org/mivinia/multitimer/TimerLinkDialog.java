/*
 * Dialog that lists the timers of every known group in an expandable list so that one can be
 * chosen as a link target. For each group it collects the timer ids, keeps only enabled timers,
 * and pairs each with a title taken from live widgets for loaded groups or from saved preferences
 * otherwise. A child click goes to TimerLinkChildClickListener, which reports the choice to
 * linkListener, and Cancel is handled by GroupReloadClickListener.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import app.ui.TimerSelectorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * リンク先タイマー選択ダイアログ
 */
public final class TimerLinkDialog extends AlertDialog {

    public final MultiTimerBase multiTimer;
    public final BatteryOptimizationHelper.LinkListener linkListener;

    public final TimerSelectorAdapter adapter;
    public final ExpandableListView listView;

    @SuppressWarnings("deprecation")
    public TimerLinkDialog(MultiTimerBase timer, String group, BatteryOptimizationHelper.LinkListener callback) {
        super(timer);

        setIcon(0);

        linkListener = callback;
        MultiTimerApplication application = (MultiTimerApplication) timer.getApplicationContext();
        // Lookups use the application's timerBase, not the activity passed in; the passed activity
        // serves only as the UI context.
        multiTimer = application.timerBase;

        LinearLayout top = new LinearLayout(timer);
        top.setOrientation(LinearLayout.VERTICAL);
        // The container and the list share one params object that fills the width and wraps the
        // height. FILL_PARENT is the deprecated constant covered by the suppression.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        top.setLayoutParams(params);

        listView = new ExpandableListView(timer);
        listView.setLayoutParams(params);
        top.addView(listView);

        // タイマーセレクタアダプタ
        ArrayList<String> groups = new ArrayList<String>();
        HashMap<String, List<String>> timers = new HashMap<String, List<String>>();
        HashMap<String, String> fromLabels = new HashMap<String, String>();
        // Groups are visited in groupNames order, which sets their order in the list.
        for (String name : multiTimer.groupNames) {
            TimerGroup otherGroup = multiTimer.registry.getGroup(name);
            groups.add(otherGroup.group);
            List<String> timerIds = MultiTimerBase.getGroupTimerIds(
                    otherGroup.app.timerBase.timerPrefs, otherGroup.group);
            // Labels are matched to ids by position i, so buildTimerLabels must return titles in
            // the same order and number as the stored id list.
            List<String> fromLabel = buildTimerLabels(otherGroup);
            List<String> enabledTimers = new ArrayList<String>();
            for (int i = 0; timerIds != null && i < timerIds.size(); i++) {
                String timerId = timerIds.get(i);
                boolean enabled;
                TimerWidget liveTimer = multiTimer.registry.getTimer(timerId);
                if (liveTimer != null) {
                    // タイマーが存在する場合は実際のタイマーの状態を反映
                    enabled = liveTimer.enabled;
                } else {
                    // With no stored ENABLE- value the timer counts as enabled, because the
                    // default here is true.
                    enabled = multiTimer.timerPrefs.getBoolean(
                            TimerWidget.PrefKeys.buildKey("ENABLE-", timerId), true);
                }
                // Disabled timers are left out of both the child list and the label map.
                if (enabled) {
                    String label = fromLabel.get(i);
                    enabledTimers.add(timerId);
                    fromLabels.put(timerId, label);
                }
            }
            // A group with no enabled timers still gets an empty list, so it appears with no
            // children.
            timers.put(name, enabledTimers);
        }
        adapter = new TimerSelectorAdapter(timer, groups, timers, fromLabels);
        listView.setAdapter(adapter);

        setTitle(timer.getResources().getString(R.string.dialog_timer_link_select));

        setButton(DialogInterface.BUTTON_NEGATIVE,
                timer.getString(android.R.string.cancel),
                new GroupReloadClickListener(this));

        TimerLinkChildClickListener listener = new TimerLinkChildClickListener(
                this, group);
        listView.setOnChildClickListener(listener);

        setView(top);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    }

    /**
     * Returns the display titles of a group's timers. Loaded groups use each live widget's raw
     * title in the group's timer order; other groups read TITLE- keys from the state preferences
     * in stored id order, and a missing title becomes an empty string. Returns null when the group
     * is not loaded and has no stored id list.
     */
    private List<String> buildTimerLabels(TimerGroup otherGroup) {
        List<String> titles = null;
        if (otherGroup.isLoaded()) {
            titles = new ArrayList<String>();
            for (TimerWidget timer : otherGroup.timers) {
                titles.add(timer.timerTitleInfo.rawTitle);
            }
        } else {
            // まだロードされていないグループの場合は
            // プリファレンスから直接読み込む
            MultiTimerApplication application = otherGroup.app;
            MultiTimerBase multiTimer = application.timerBase;
            List<String> timers = MultiTimerBase.getGroupTimerIds(multiTimer.timerPrefs, otherGroup.group);
            // This null occurs only when there is no id list, and the caller's loop over ids then
            // does not run, so the null list is never indexed.
            if (timers == null) {
                return null;
            }
            titles = new ArrayList<String>();
            for (String timerId : timers) {
                String key = TimerWidget.PrefKeys.buildKey("TITLE-", timerId);
                String name = application.statePrefs.getString(key, null);
                if (name == null) {
                    // タイマーの状態保存キーがない場合は復旧しようがないので
                    // 空文字列をセット
                    name = "";
                }
                titles.add(name);
            }
        }
        return titles;
    }
}
