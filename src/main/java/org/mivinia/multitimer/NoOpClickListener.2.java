package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * A dialog button listener that does nothing, so the dialog simply closes.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
