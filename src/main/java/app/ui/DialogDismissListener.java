/*
 * When the full-screen web dialog is dismissed, removes the window flags that let it dismiss and
 * show over the lock screen, then detaches itself as the dismiss listener. Any exception is only
 * printed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.WindowManager;

import org.mivinia.multitimer.FullScreenWebDialog;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	
    public final FullScreenWebDialog dialog;
    
    public DialogDismissListener(FullScreenWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        try {
            // 画面制御を戻す
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            dialog.setOnDismissListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }        
    
}
