/*
 * Turns the back key into web history navigation inside the full-screen web dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.mivinia.multitimer.FullScreenWebDialog;

public final class WebViewBackKeyListener implements DialogInterface.OnKeyListener {
	
	public final FullScreenWebDialog dialog;
	
    public WebViewBackKeyListener(FullScreenWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean intercept = false;
        // Only the key-up of back is handled. Key-down events, and back with no history, return
        // false and leave the dialog's own handling in place.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
            WebView webView = this.dialog.webView;
            if (webView != null && webView.canGoBack()) {
                this.dialog.webView.goBack();
                intercept = true;
            }
        }
        return intercept;
    }    

}
