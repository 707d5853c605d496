/*
 * OK button of the title editor built by ShowTitleEditorClickListener. It copies the text typed
 * into the pop-up input field back into the creator dialog's title field.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.Editable;

import org.mivinia.multitimer.TimerCreatorDialog;

public final class SaveTitleClickListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog owner;

    public SaveTitleClickListener(TimerCreatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        Editable text = owner.inputEdit.getText();
        owner.titleEdit.setText(text);
    }
}
