/*
 * Owns the dialogs that a MultiTimerBase activity opens for linking, colours, group selection and
 * system prompts. buildLinkModeDialog starts a chain in which a choice of mode can open a second
 * list of timers or groups, and every outcome is reported through a LinkListener. The colour and
 * group-selection dialogs are created on first use and cached. The exact-alarm and
 * battery-optimisation prompts replace any earlier instance and are skipped when the user opted
 * out through DoNotAskDialogBuilder. The last slot of linkModeKeysWithGroup is shared state,
 * rewritten on each build that has a current target.
 */
package org.mivinia.multitimer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.AlarmVolumeDialog;
import app.debug.DoNotAskDialogBuilder;
import app.debug.LinkClickMethod;

import java.util.ArrayList;

public final class BatteryOptimizationHelper {
    public AlarmVolumeDialog permissionDialogHelper = null;
    public ColorListDialog colorDialog = null;
    public AlertDialog exactAlarmDialog = null;
    public AlertDialog batteryDialog = null;
    /**
     * One label per link mode; getLinkModeLabel indexes it by TimerNavigation ordinal.
     */
    public String[] linkModeKeys = null;
    /**
     * Same labels plus one trailing slot that buildLinkModeDialog fills with the label of the
     * current link target.
     */
    public String[] linkModeKeysWithGroup = null;
    public TimerGroupDialog selectionDialog = null;
    public MultiTimerBase base = null;
    public boolean linkPending = false;

    public interface LinkListener {
        void onLinkSelected(MultiTimerBase.TimerNavigation navigation, String target);

        void onLinkCancelled();
    }

    public BatteryOptimizationHelper(MultiTimerBase multiTimerBase) {
        this.base = multiTimerBase;
        this.linkModeKeys = multiTimerBase.getResources().getStringArray(R.array.link_mode_keys);
        // The extra slot stays null until a build fills it, and it is shown only in that case.
        this.linkModeKeysWithGroup = new String[this.linkModeKeys.length + 1];
        System.arraycopy(this.linkModeKeys, 0, this.linkModeKeysWithGroup, 0, this.linkModeKeys.length);
    }

    /**
     * Picks the checked row from the current link. With no navigation, or a target that cannot be
     * resolved, row 0 is checked. A found timer or a known group goes into the extra last slot,
     * which is then checked; any other navigation checks its ordinal. Example: with 4 mode labels
     * the array has 5 slots, so a linked timer checks row 4.
     */
    public final AlertDialog buildLinkModeDialog(final String str, final MultiTimerBase.TimerNavigation timerNavigation, final String linkTarget, final LinkListener linkListener) {
        MultiTimerBase multiTimerBase = this.base;
        boolean withLinkTarget = false;
        int checkedItem;
        if (timerNavigation == null) {
            checkedItem = 0;
        } else if (timerNavigation == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
            checkedItem = 0;
            if (linkTarget != null) {
                TimerWidget linkedTimer = multiTimerBase.getOrLoadTimer(linkTarget);
                if (linkedTimer != null) {
                    String titleText = linkedTimer.getTitleText(true);
                    String group = linkedTimer.getGroup();
                    // A timer from another group than the current one gets that group's resolved
                    // name in brackets, so same-named timers can be told apart.
                    if (group != null && !group.equals(multiTimerBase.app.getCurrentGroupName())) {
                        titleText = androidx.recyclerview.widget.EnumHelpers.builder(titleText, "  [").append(multiTimerBase.app.resolveGroupName(group)).append("]").toString();
                    }
                    String[] keys = this.linkModeKeysWithGroup;
                    keys[keys.length - 1] = titleText;
                    checkedItem = keys.length - 1;
                    withLinkTarget = true;
                }
            }
        } else if (timerNavigation != MultiTimerBase.TimerNavigation.SELECT_GROUP) {
            checkedItem = timerNavigation.ordinal();
        } else if (linkTarget == null || !multiTimerBase.groupNames.contains(linkTarget)) {
            checkedItem = 0;
        } else {
            String groupLabel = multiTimerBase.app.resolveGroupName(linkTarget) + "  " + multiTimerBase.getString(R.string.group_link);
            String[] keys = this.linkModeKeysWithGroup;
            keys[keys.length - 1] = groupLabel;
            checkedItem = keys.length - 1;
            withLinkTarget = true;
        }
        // The extra last entry shows the currently linked timer or group
        String[] items = withLinkTarget ? this.linkModeKeysWithGroup : this.linkModeKeys;
        return new AlertDialog.Builder(multiTimerBase).setTitle(multiTimerBase.getResources().getString(R.string.dialog_link_mode_title)).setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (linkListener != null) {
                    // The extra row sits at index linkModeKeys.length, which this compares against
                    // the number of TimerNavigation values. Re-picking it keeps the existing
                    // target and reports it unchanged.
                    if (which == MultiTimerBase.TimerNavigation.values().length) {
                        if (timerNavigation == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
                            linkListener.onLinkSelected(MultiTimerBase.TimerNavigation.SELECT_TIMER, linkTarget);
                        } else if (timerNavigation == MultiTimerBase.TimerNavigation.SELECT_GROUP) {
                            linkListener.onLinkSelected(MultiTimerBase.TimerNavigation.SELECT_GROUP, linkTarget);
                        }
                    } else {
                        // The other rows map to TimerNavigation constants by position.
                        MultiTimerBase.TimerNavigation chosen = MultiTimerBase.TimerNavigation.values()[which];
                        String message = str;
                        BatteryOptimizationHelper helper = BatteryOptimizationHelper.this;
                        if (chosen == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
                            // The incoming message is passed on to the timer list only when the
                            // link was already a timer link; otherwise the sub-dialog listeners
                            // get null.
                            if (timerNavigation != MultiTimerBase.TimerNavigation.SELECT_TIMER) {
                                message = null;
                            }
                            ArrayList titles = new ArrayList<>();
                            ArrayList timerIds = new ArrayList<>();
                            MultiTimerBase owner = helper.base;
                            // Only enabled timers are offered. titles and timerIds are filled
                            // together, so the row index chosen in the list maps to the id at the
                            // same index.
                            for (TimerWidget timerWidget : owner.timers) {
                                if (!timerWidget.enabled) {
                                    continue;
                                }
                                titles.add(timerWidget.getTitleText(true));
                                timerIds.add(timerWidget.getTimerId());
                            }
                            int indexOf;
                            // Preselects the current target when it is still among the enabled
                            // timers, otherwise the first row.
                            if (linkTarget == null || (indexOf = timerIds.indexOf(linkTarget)) < 0) {
                                indexOf = 0;
                            }
                            new AlertDialog.Builder(owner)
                                    .setTitle(owner.getResources().getString(R.string.dialog_timer_link_select))
                                    .setSingleChoiceItems((CharSequence[]) titles.toArray(new String[0]), indexOf,
                                    new TimerSelectClickListener(linkListener, timerIds, message))
                                    .setNegativeButton(android.R.string.cancel, new ConfirmCallbackClickListener(linkListener))
                                    .setNeutralButton(R.string.select_from_all_groups, new ReopenDialogListener(message, linkListener, helper))
                                    .create().show();
                        } else if (chosen == MultiTimerBase.TimerNavigation.SELECT_GROUP) {
                            if (timerNavigation != MultiTimerBase.TimerNavigation.SELECT_TIMER) {
                                message = null;
                            }
                            MultiTimerBase owner = helper.base;
                            // Labels are built in groupNames order, so GroupLinkSelectListener can
                            // map a row index straight back to groupNames.
                            ArrayList groupLabels = new ArrayList<>(owner.groupNames.size());
                            for (String groupName : owner.groupNames) {
                                groupLabels.add(owner.app.resolveGroupName(groupName));
                            }
                            int indexOf;
                            // Falls back to the first row when there is no target or it is not a
                            // known group.
                            if (linkTarget == null || (indexOf = owner.groupNames.indexOf(linkTarget)) < 0) {
                                indexOf = 0;
                            }
                            AlertDialog groupDialog = new AlertDialog.Builder(owner)
                                    .setTitle(owner.getResources().getString(R.string.dialog_group_link_select))
                                    .setSingleChoiceItems((CharSequence[]) groupLabels.toArray(new String[0]), indexOf,
                                    new GroupLinkSelectListener(message, linkListener, helper))
                                    .setNegativeButton(android.R.string.cancel, new LinkCancelListener(linkListener))
                                    .create();
                            groupDialog.setOnShowListener(new GroupLinkExpListener(helper, groupDialog));
                            groupDialog.setOnDismissListener(new GroupLinkDismissListener(helper));
                            groupDialog.show();
                        } else {
                            // Modes other than timer or group links need no target, so null is
                            // reported.
                            linkListener.onLinkSelected(chosen, null);
                        }
                    }
                }
                // The mode dialog closes even when a sub-dialog was just opened, so only the
                // sub-dialog remains on screen.
                dialogInterface.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new CancelLinkListener(linkListener)).create();
    }

    /**
     * Created on first call with the activity's timerPrefs, then the same instance is returned.
     */
    public final ColorListDialog getColorDialog() {
        if (this.colorDialog == null) {
            this.colorDialog = new ColorListDialog(this.base, this.base.timerPrefs);
        }
        return this.colorDialog;
    }

    /**
     * A null navigation or an ordinal outside the label array falls back to the first label, so
     * this never indexes out of range.
     */
    public final String getLinkModeLabel(MultiTimerBase.TimerNavigation timerNavigation) {
        int ordinal = timerNavigation == null ? 0 : timerNavigation.ordinal();
        return (ordinal >= this.linkModeKeys.length || ordinal < 0) ? this.linkModeKeys[0] : this.linkModeKeys[ordinal];
    }

    /**
     * Created on first call. Later calls refresh its groups only while it is hidden, so an open
     * dialog's list is not changed under the user.
     */
    public final TimerGroupDialog getSelectionDialog() {
        Dialog dialog = this.selectionDialog;
        if (dialog == null) {
            this.selectionDialog = new TimerGroupDialog(this.base);
        } else {
            if (!dialog.isShowing()) {
                this.selectionDialog.refreshGroups();
            }
        }
        return this.selectionDialog;
    }

    public final void showExactAlarmDialog() {
        // Dismisses and drops any earlier prompt first, so at most one is held. Dismiss errors are
        // ignored because the field is cleared either way.
        Dialog dialog = this.exactAlarmDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            this.exactAlarmDialog = null;
        }
        DoNotAskDialogBuilder doNotAskDialogBuilder = new DoNotAskDialogBuilder(this.base, this.base.settingsPrefs, "alarm_permission_request");
        // A saved do-not-ask choice under "alarm_permission_request" skips the prompt; the old
        // instance is already gone by then.
        if (doNotAskDialogBuilder.isSuppressed()) {
            return;
        }
        doNotAskDialogBuilder.messageView.setText(R.string.alarm_permission_req1);
        this.exactAlarmDialog = doNotAskDialogBuilder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.go_to_setting_screen_msg, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Opens the system exact-alarm permission screen for this package, identified by a
                // "package:" URI.
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + BatteryOptimizationHelper.this.base.getPackageName()));
                BatteryOptimizationHelper.this.base.startActivity(intent);
            }
        }).create();
        this.exactAlarmDialog.show();
    }

    /**
     * Asks the user to exempt the app from battery optimization; prefKey is the preference key for
     * the do-not-ask choice and messageId the message resource.
     */
    public final void showBatteryDialog(String prefKey, int messageId) {
        // Same replace-then-check order as showExactAlarmDialog, but the do-not-ask key comes from
        // the caller.
        Dialog dialog = this.batteryDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            this.batteryDialog = null;
        }
        DoNotAskDialogBuilder doNotAskDialogBuilder = new DoNotAskDialogBuilder(this.base, this.base.settingsPrefs, prefKey);
        if (doNotAskDialogBuilder.isSuppressed()) {
            return;
        }
        // A fresh TextView replaces the builder's message view at position 0, so links in the
        // message go to LinkClickMethod and open the in-app help dialog instead of a browser.
        TextView textView = new TextView(this.base);
        textView.setText(messageId);
        LinkClickMethod linkClickMethod = new LinkClickMethod();
        linkClickMethod.urlListener = new LinkClickMethod.UrlClickListener() {
            @Override // app.debug.LinkClickMethod.UrlClickListener
            public final void onUrlClick(Uri uri) {
                BatteryOptimizationHelper.this.base.showHelpDialog(uri.toString(), "Title", false).show();
            }
        };
        textView.setMovementMethod(linkClickMethod);
        ViewGroup contentLayout = doNotAskDialogBuilder.layout;
        contentLayout.removeView(doNotAskDialogBuilder.messageView);
        contentLayout.addView(textView, 0);
        this.batteryDialog = doNotAskDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i2) {
                // On Android 12 and later, declining this prompt leads straight to the exact-alarm
                // prompt when exact alarms are not yet allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager) BatteryOptimizationHelper.this.base.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                    BatteryOptimizationHelper.this.showExactAlarmDialog();
                }
            }
        }).setPositiveButton(R.string.go_to_setting_screen_msg, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i2) {
                Intent intent = new Intent();
                // Opens the system list of battery-optimisation settings rather than a screen for
                // this app alone.
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                BatteryOptimizationHelper.this.base.startActivity(intent);
            }
        }).create();
        this.batteryDialog.show();
    }
}
