/*
 * Saves the text typed into the widget's cached note field, storing null for empty input, then
 * marks the data as changed and refreshes the title.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class NoteOkListener implements
		DialogInterface.OnClickListener {
	public final TimerWidget widget;

	public NoteOkListener(TimerWidget timer) {
		widget = timer;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		CharSequence value = widget.nameEditText.getText();
		if (value == null || value.length() == 0) {
			widget.params.note = null;
		} else {
			widget.params.note = value.toString();
		}
		widget.dataChanged = true;
		widget.updateTitleText();
	}
}
