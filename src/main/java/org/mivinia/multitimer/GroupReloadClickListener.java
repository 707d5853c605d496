/*
 * When a dialog button is pressed, rebuilds the group list of the selection dialog reached through
 * the owner's multiTimer link dialogs.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

/**
 * クリック時にグループリストを更新する
 */
public final class GroupReloadClickListener implements DialogInterface.OnClickListener {
    public final TimerLinkDialog owner;

    public GroupReloadClickListener(TimerLinkDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.multiTimer.linkDialogs.getSelectionDialog().refreshGroups();
    }
}
