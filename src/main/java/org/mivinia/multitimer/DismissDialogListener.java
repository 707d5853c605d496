/*
 * Dismisses the clicked dialog whichever button fired; ShowTextFileDialogListener uses it for its
 * OK button.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class DismissDialogListener
	implements DialogInterface.OnClickListener
{
	public final void
	onClick(
		final DialogInterface dialog,
		final int which
		)
	{
		dialog.dismiss();
	}
}
