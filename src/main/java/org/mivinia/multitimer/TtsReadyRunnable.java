/*
 * After a successful engine restart, asks the base on the UI thread to check locale support for
 * the dialog's announcer.
 */
package org.mivinia.multitimer;

public final class TtsReadyRunnable implements Runnable {
	public final TtsDialog dialog;

	public TtsReadyRunnable(TtsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.base.checkTTSLocaleSupport(dialog.getContext(), dialog.speechManager);
	}
}
