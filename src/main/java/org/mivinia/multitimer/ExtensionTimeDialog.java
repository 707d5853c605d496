/*
 * Alert dialog that hosts an ExtensionTimeSelector inside a ScrollView and reads the two
 * value/unit pairs back from it. setParamsAndButtons loads a time span into the pickers and
 * attaches the OK and Cancel listeners.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ScrollView;

public final class ExtensionTimeDialog extends
		ExtensionTimeDialogBase {
	public ExtensionTimeSelector selector = null;

	@SuppressWarnings("deprecation")
	public ExtensionTimeDialog(MultiTimerBase activity) {
		super(activity);
		this.setIcon(0);
		selector = new ExtensionTimeSelector(activity);
		ScrollView topLayout = new ScrollView(activity);
		topLayout.addView(selector);
		setView(topLayout);
		// Keeps the soft keyboard hidden and the window unresized when the dialog opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	@Override
	public final TimerWidget.TimeSpan.TimeUnit getFirstUnit() {
		// selector is set in the constructor but is a public field. If it is cleared later, these
		// getters return null units and zero values.
		if (selector == null) {
			return null;
		}
		return selector.getExtentionUnit1();
	}

	@Override
	public final TimerWidget.TimeSpan.TimeUnit getSecondUnit() {
		if (selector == null) {
			return null;
		}
		return selector.getExtentionUnit2();
	}

	@Override
	public final int getFirstValue() {
		if (selector == null) {
			return 0;
		}
		return selector.getExtentionValue1();
	}

	@Override
	public final int getSecondValue() {
		if (selector == null) {
			return 0;
		}
		return selector.getExtentionValue2();
	}

	public final void setParamsAndButtons(TimerWidget.TimeSpan timeSpan,
			OnClickListener okListener, OnClickListener cancelListener) {

		// Without a selector, neither the span nor the buttons are set.
		if (selector == null) {
			return;
		}

		selector.setParams(timeSpan);

		setButton(DialogInterface.BUTTON_POSITIVE,
				this.getContext().getString(android.R.string.ok),
				okListener);

		setButton(DialogInterface.BUTTON_NEGATIVE,
				this.getContext().getString(android.R.string.cancel),
				cancelListener);
	}
}
