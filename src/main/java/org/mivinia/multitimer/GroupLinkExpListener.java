/*
 * Shows a one-time hint when the dialog appears: a balloon anchored to the dialog window if the
 * base has a balloon tooltip, otherwise a toast. It then records in the settings preferences that
 * the hint was shown, so later dialogs skip it.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

public final class GroupLinkExpListener implements android.content.DialogInterface.OnShowListener {
	public final AlertDialog dialog;
	public final BatteryOptimizationHelper owner;

	public GroupLinkExpListener (final BatteryOptimizationHelper aOwner, final AlertDialog aDialog) {
		super ();
		owner = aOwner;
		dialog = aDialog;
	}

	@Override
	public final void onShow (final DialogInterface aDialog) {
		if (owner.linkPending) return;
		final MultiTimerBase base = owner.base;
		owner.linkPending = owner.base.settingsPrefs.getBoolean ("group_link_exp_done", false);
		if (owner.linkPending) return;
		// Set before the hint is shown, so later onShow calls on this owner return at the first
		// check without reading preferences.
		owner.linkPending = true;
		if (owner.base.balloonTooltip != null) {
			final View view = dialog.getWindow ().getDecorView ();
			owner.base.balloonTooltip.showBalloonAt (view, R.string.group_link_exp, 30, 10);
		}
		else {
			owner.base.showToast (R.string.group_link_exp, "GROUP_SELECT_FOR_LINK");
		}
		//set prefs
		final SharedPreferences.Editor editor = base.settingsPrefs.edit ();
		editor.putBoolean ("group_link_exp_done", true);
		MultiTimerBase.commitEditor(editor);
	}
}
