/*
 * Carries the MultiTimerBase and context that HelpWebViewClient uses to run link commands, after
 * casting the dialog's linkListener.
 */
package org.mivinia.multitimer;

import android.content.Context;

public final class UrlActionHandler implements FullScreenWebDialog.UrlActionListener {
    public final MultiTimerBase base;
    public final Context context;

    public UrlActionHandler(MultiTimerBase timerBase, Context context) {
        this.base = timerBase;
        this.context = context;
    }
}
