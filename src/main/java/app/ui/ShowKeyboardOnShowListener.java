/*
 * Runs when the title editor dialog appears. It sets the window to keep the soft keyboard visible
 * and asks the input method manager to show it for the creator's input field.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import org.mivinia.multitimer.TimerCreatorDialog;

public final class ShowKeyboardOnShowListener implements DialogInterface.OnShowListener {
    public final TimerCreatorDialog owner;

    public ShowKeyboardOnShowListener(TimerCreatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        try {
            // The cast fails if the dialog is not an AlertDialog. That failure lands in the catch
            // below.
            AlertDialog dialog = (AlertDialog) dialogInterface;
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager) owner.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(owner.inputEdit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
