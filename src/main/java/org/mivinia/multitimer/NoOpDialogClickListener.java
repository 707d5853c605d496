/*
 * Ignores every click, serving dialog buttons that need a listener but take no action of their
 * own.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class NoOpDialogClickListener
	implements DialogInterface.OnClickListener
{
	public NoOpDialogClickListener()
	{
	}

	public final void
	onClick(
		final DialogInterface dialog,
		final int which
		)
	{
	}

}

// end of file //
