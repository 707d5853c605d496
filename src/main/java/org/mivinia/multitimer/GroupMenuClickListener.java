/*
 * Opens a popup menu built from the group selector menu resource, anchored to the tapped view, and
 * passes menu item clicks to a GroupMenuItemListener, which reaches the dialog through this
 * object.
 */
package org.mivinia.multitimer;

import android.view.View;
import android.widget.PopupMenu;

/**
 * グループ選択ダイアログでメニューボタンが押されたときに呼び出される
 */
public final class GroupMenuClickListener implements View.OnClickListener {
    public final TimerGroupDialog dialog;

    public GroupMenuClickListener(TimerGroupDialog groupDialog) {
        super();
        dialog = groupDialog;
    }

    @Override
    public void onClick(View view) {
        PopupMenu menu = new PopupMenu(dialog.getContext(), view);
        menu.inflate(R.menu.timer_group_selector_menu);

        menu.setOnMenuItemClickListener(new GroupMenuItemListener(this));
        menu.show();
    }
}
