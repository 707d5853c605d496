/*
 * Opens a pop-up editor for the creator dialog's title. The AlertDialog and its EditText are built
 * lazily on the first click and stored on the owner for reuse. On every click the editor is
 * preloaded with the current title before the dialog is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerCreatorDialog;

public final class ShowTitleEditorClickListener implements View.OnClickListener {
    public final TimerCreatorDialog owner;

    public ShowTitleEditorClickListener(TimerCreatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Nothing is shown when the creator dialog has no base activity.
        if (owner.activity == null) {
            return;
        }

        // The editor and dialog are built together once. Later clicks reuse both, since
        // alertDialog and inputEdit are set as a pair.
        if (owner.alertDialog == null) {
            owner.inputEdit = new EditText(owner.getContext());
            owner.inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            owner.inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            owner.inputEdit.setMinLines(1);
            owner.inputEdit.setMaxLines(8);
            owner.alertDialog = new AlertDialog.Builder(owner.getContext())
                .setTitle(R.string.timer_title_title)
                .setView(owner.inputEdit)
                .setPositiveButton(R.string.ok_string, new SaveTitleClickListener(owner))
                .setNegativeButton(R.string.cancel_string, null)
                .create();
            // Touching outside does not close the editor; only OK or Cancel does.
            owner.alertDialog.setCanceledOnTouchOutside(false);
            owner.alertDialog.setOnShowListener(new ShowKeyboardOnShowListener(owner));
        }

        CharSequence chars = owner.titleEdit.getText();
        // The editor is refilled on every click, so text left from an earlier cancelled edit is
        // discarded.
        owner.inputEdit.setText(chars);

        if (chars != null) {
            // This puts the cursor at the end. For a title of "Tea", the selection is set to 3.
            owner.inputEdit.setSelection(chars.length());
        }

        owner.alertDialog.show();
    }
}
