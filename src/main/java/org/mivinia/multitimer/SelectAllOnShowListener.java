/*
 * Adds a select-all action to a multi-choice dialog's neutral button once the dialog is shown. The
 * null check covers getButton returning null when the dialog has no neutral button.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

public final class SelectAllOnShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public SelectAllOnShowListener(AlertDialog dialog) {
        this.dialog=dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        View neutral=((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL);
        if(neutral!=null) {
            // The neutral button checks every item of the list
            neutral.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public final void onClick(View view) {
                    ListView list=dialog.getListView();
                    int count=list.getCount();
                    for(int i = 0; i < count; i++) {
                        list.setItemChecked(i, true);
                    }
                }
            });
        }
    }
}
