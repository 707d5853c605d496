package org.mivinia.multitimer;

import android.view.View;
import android.widget.PopupMenu;

/**
 * Builds a new popup on every click; its item listener reaches the timers through this object's
 * multiTimer.
 */
public final class SelectActionMenuClickListener implements View.OnClickListener {
    public final MultiTimerBase multiTimer;

    public SelectActionMenuClickListener(MultiTimerBase multiTimer) {
        this.multiTimer =multiTimer;
    }

    @Override
    public final void onClick(View view) {
        // Create a PopupMenu anchored to the multi-select menu button
        PopupMenu popup = new PopupMenu(multiTimer.context, multiTimer.multiselectMenuButton);

        // Inflate our menu resource into the PopupMenu's Menu
        popup.inflate(R.menu.multi_select_actionbar_menu);

        // Set a listener so we are notified if a menu item is clicked
        popup.setOnMenuItemClickListener(new SelectMenuItemClickListener(this));

        // Finally show the PopupMenu
        popup.show();
    }
}
