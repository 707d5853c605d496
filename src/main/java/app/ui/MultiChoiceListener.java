/*
 * Writes each checkbox toggle of a multi-choice dialog into a boolean array that the caller reads
 * afterwards.
 */
package app.ui;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    /**
     * This is the caller's own array reference, so every write is visible to the caller.
     */
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] target) {
        checked = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
}
