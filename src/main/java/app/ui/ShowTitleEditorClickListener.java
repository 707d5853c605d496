package app.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.mivinia.multitimer.R;
import org.mivinia.multitimer.TimerCreatorDialog;

/**
 * Opens a second dialog for editing the timer title, filled with the current title text.
 */
public final class ShowTitleEditorClickListener implements View.OnClickListener {
    public final TimerCreatorDialog dialogFragment;

    public ShowTitleEditorClickListener(TimerCreatorDialog fragment) {
        dialogFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Nothing is shown when the fragment has no base activity.
        if (dialogFragment.activity == null) {
            return;
        }

        // The editor dialog and its EditText are built on the first click only. Later clicks reuse
        // them and refresh only the text.
        if (dialogFragment.alertDialog == null) {
            dialogFragment.inputEdit = new EditText(dialogFragment.getContext());
            dialogFragment.inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            dialogFragment.inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            dialogFragment.inputEdit.setMinLines(1);
            dialogFragment.inputEdit.setMaxLines(8);
            dialogFragment.alertDialog = new AlertDialog.Builder(dialogFragment.getContext())
                .setTitle(R.string.timer_title_title)
                .setView(dialogFragment.inputEdit)
                .setPositiveButton(R.string.ok_string, new SaveTitleClickListener(dialogFragment))
                .setNegativeButton(R.string.cancel_string, null)
                .create();
            // Outside touches don't close the editor, so only OK or Cancel end it.
            dialogFragment.alertDialog.setCanceledOnTouchOutside(false);
            dialogFragment.alertDialog.setOnShowListener(new ShowKeyboardOnShowListener(dialogFragment));
        }

        CharSequence chars = dialogFragment.titleEdit.getText();
        dialogFragment.inputEdit.setText(chars);

        // Puts the cursor after the copied title. This is skipped when getText returns null.
        if (chars != null) {
            dialogFragment.inputEdit.setSelection(chars.length());
        }

        dialogFragment.alertDialog.show();
    }
}
