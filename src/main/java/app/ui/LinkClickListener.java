/*
 * Handles a link tapped in NumberPickerDialog's message by opening the help dialog of the
 * application's timerBase on the link's address, with the fixed title "Title".
 */
package app.ui;

import android.net.Uri;

import app.debug.LinkClickMethod.UrlClickListener;

import org.mivinia.multitimer.MultiTimerApplication;

public final class LinkClickListener implements UrlClickListener {
    public final NumberPickerDialog owner;

    public LinkClickListener(NumberPickerDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onUrlClick(Uri uri) {
        ((MultiTimerApplication) owner.getContext().getApplicationContext())
                .timerBase.showHelpDialog(uri.toString(), "Title", false).show();
    }
}
