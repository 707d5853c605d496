/*
 * Opens the link-mode chooser with the edited timer's id and its current link mode and target,
 * after taking focus off the title field.
 */
package org.mivinia.multitimer;

import android.view.View;

public final class LinkModeClickListener implements View.OnClickListener {
	public final TimerCreatorDialog owner;

	public LinkModeClickListener(TimerCreatorDialog p_owner) {
		owner = p_owner;
	}

	@Override
	public void onClick(View v) {
		owner.titleEdit.clearFocus();

		owner.activity.linkDialogs.buildLinkModeDialog(owner.editTimerId, owner.timerParams.linkMode, owner.timerParams.linkedTimerId, new LinkModeSelectionListener(this) ).show();
	}
}
