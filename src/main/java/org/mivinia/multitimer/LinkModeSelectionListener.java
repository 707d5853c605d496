/*
 * Applies a choice from the link-mode chooser to the creator dialog's timerParams, then updates
 * the link button label and the link timing and trigger-limit controls. A timer link needs a timer
 * that still exists, and a group link needs a known group name. A timer link with no id, or a
 * group link to an unknown group, falls back to NONE. Every case except the successful links ends
 * by showing the generic label for the mode that remains.
 */
package org.mivinia.multitimer;

public final class LinkModeSelectionListener implements BatteryOptimizationHelper.LinkListener {

	public final LinkModeClickListener clickListener;

	public LinkModeSelectionListener(LinkModeClickListener p_l) {
		clickListener = p_l;
	}

	@Override
	public void onLinkSelected(MultiTimerBase.TimerNavigation p_mode, String p_extraValue) {

		// The mode is stored first so that the generic label at the end describes whichever mode
		// survives the checks below.
		clickListener.owner.timerParams.linkMode = p_mode;

		if (p_mode == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
			if (p_extraValue != null) {
				TimerWidget tw = clickListener.owner.activity.findTimer(p_extraValue);
				if (tw == null) {
					// An id whose timer no longer exists returns here. The new mode stays stored,
					// but the label, linkedTimerId and link options are left as they were.
					return ;
				}

				String value;

				if (tw.group.equals(clickListener.owner.application.getCurrentGroupName()) == true ) {
					value = tw.getTitleText(true);
				} else {
					StringBuilder buf = new StringBuilder();
					buf.append( tw.getTitleText(true) ).append(" [").append(clickListener.owner.activity.app.resolveGroupName(tw.group) ).append("]");
					value = buf.toString();
				}
				clickListener.owner.linkModeButton.setText(value);

				clickListener.owner.timerParams.linkedTimerId = p_extraValue;
				clickListener.owner.setLinkOptionsEnabled(true);
				return ;

			} else {
				clickListener.owner.timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
			}
		} else if (p_mode == MultiTimerBase.TimerNavigation.SELECT_GROUP) {
			if (p_extraValue != null && clickListener.owner.activity.groupNames.contains(p_extraValue) ) {
				StringBuilder buf = new StringBuilder();
				buf.append(clickListener.owner.application.resolveGroupName(p_extraValue) ).append( clickListener.owner.getContext().getString(R.string.group_link) );

				String value = buf.toString();
				clickListener.owner.linkModeButton.setText(value);

				clickListener.owner.timerParams.linkedTimerId = p_extraValue;
				clickListener.owner.setLinkOptionsEnabled(true);
				return ;
			} else {
				clickListener.owner.timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
			}
		}

		clickListener.owner.linkModeButton.setText( clickListener.owner.activity.linkDialogs.getLinkModeLabel(clickListener.owner.timerParams.linkMode) );

		if (clickListener.owner.timerParams.linkMode == MultiTimerBase.TimerNavigation.NONE) {
			clickListener.owner.setLinkOptionsEnabled(false);
		} else {
			clickListener.owner.setLinkOptionsEnabled(true);
		}
	}

	@Override
	public void onLinkCancelled() {
	}

}
