package org.mivinia.multitimer;

/**
 * Applies a link choice to the owning creator dialog: it sets the mode, target, button text and
 * whether the link options are enabled.
 */
public final class LinkModeSelectionListener implements BatteryOptimizationHelper.LinkListener {

	public final LinkModeClickListener l;

	public LinkModeSelectionListener(LinkModeClickListener p_l) {
		l = p_l;
	}

	@Override
	public void onLinkSelected(MultiTimerBase.TimerNavigation p_mode, String p_extraValue) {

		// The mode is stored first and downgraded to NONE below when a timer link has no target or
		// a group link names an unknown group.
		l.owner.timerParams.linkMode = p_mode;

		if (p_mode == MultiTimerBase.TimerNavigation.SELECT_TIMER) {
			if (p_extraValue != null) {
				TimerWidget tw = l.owner.activity.findTimer(p_extraValue);
				// If the chosen timer can't be found, this returns with only the mode updated.
				if (tw == null) {
					return ;
				}

				String value;

				if (tw.group.equals(l.owner.application.getCurrentGroupName()) == true ) {
					value = tw.getTitleText(true);
				} else {
					StringBuilder buf = new StringBuilder();
					buf.append( tw.getTitleText(true) ).append(" [").append(l.owner.activity.app.resolveGroupName(tw.group) ).append("]");
					value = buf.toString();
				}
				l.owner.linkModeButton.setText(value);

				l.owner.timerParams.linkedTimerId = p_extraValue;
				l.owner.setLinkOptionsEnabled(true);
				return ;

			} else {
				l.owner.timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
			}
		} else if (p_mode == MultiTimerBase.TimerNavigation.SELECT_GROUP) {
			if (p_extraValue != null && l.owner.activity.groupNames.contains(p_extraValue) ) {
				StringBuilder buf = new StringBuilder();
				buf.append(l.owner.application.resolveGroupName(p_extraValue) ).append( l.owner.getContext().getString(R.string.group_link) );

				String value = buf.toString();
				l.owner.linkModeButton.setText(value);

				l.owner.timerParams.linkedTimerId = p_extraValue;
				l.owner.setLinkOptionsEnabled(true);
				return ;
			} else {
				l.owner.timerParams.linkMode = MultiTimerBase.TimerNavigation.NONE;
			}
		}

		l.owner.linkModeButton.setText( l.owner.activity.linkDialogs.getLinkModeLabel(l.owner.timerParams.linkMode) );

		if (l.owner.timerParams.linkMode == MultiTimerBase.TimerNavigation.NONE) {
			l.owner.setLinkOptionsEnabled(false);
		} else {
			l.owner.setLinkOptionsEnabled(true);
		}
	}

	@Override
	public void onLinkCancelled() {
	}

}
