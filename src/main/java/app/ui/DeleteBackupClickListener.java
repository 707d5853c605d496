package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

/**
 * Deletes the ended timer log backup file shown in the dialog. The backup viewer preference stays
 * enabled; it checks again that the file exists when it is clicked.
 */
public final class DeleteBackupClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final File file;

    public DeleteBackupClickListener(Activity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        file.delete();
    }
}
