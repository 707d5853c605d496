/*
 * Reacts to the multi-select popup menu by checking or unchecking every timer widget of the
 * multi-timer. The widgets are reached through the SelectActionMenuClickListener that created this
 * listener.
 */
package org.mivinia.multitimer;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class SelectMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final SelectActionMenuClickListener selectActionMenu;

    public SelectMenuItemClickListener(SelectActionMenuClickListener selectActionMenuClickListener) {
        selectActionMenu=selectActionMenuClickListener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_select_all:
                // With no timers list, nothing changes, but the item still counts as handled and
                // true is returned.
                if(selectActionMenu.multiTimer.timers!=null) {
                    for (org.mivinia.multitimer.TimerWidget timer : selectActionMenu.multiTimer.timers) {
                        timer.setChecked(true);
                    }
                }
                return true;
            case R.id.menu_unselect_all:
                if(selectActionMenu.multiTimer.timers!=null) {
                    for (org.mivinia.multitimer.TimerWidget timer : selectActionMenu.multiTimer.timers) {
                        timer.setChecked(false);
                    }
                }
                return true;
            default:
                // Any other id returns false, reporting that this listener did not handle the
                // item.
                return false;
        }
    }
}
