/*
 * Applies a colour picked in the colour list dialog as the timer's background, marks the timer
 * data as changed and redraws the background at once.
 */
package org.mivinia.multitimer;

import org.mivinia.util.ColorListAdapter;

public final class ColorPickedListener implements
		ColorListDialog.OnColorChosenListener {

	public final TimerWidget widget;

	public ColorPickedListener(TimerWidget timer) {
		widget = timer;
	}

	@Override
	public final void onColorChosen(ColorListAdapter.ColorItem item) {
		widget.dataChanged = true;
		widget.params.backColor = item.color;
		widget.updateBackground();
	}
}
