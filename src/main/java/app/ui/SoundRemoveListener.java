/*
 * On action 0 for an alarm sound entry, forgets the added URI, removes the row, and keeps the
 * checked row in line with the dialog's current sound.
 */
package app.ui;

import android.app.AlertDialog;

import app.debug.MenuItemAdapter;
import org.mivinia.multitimer.TimerCreatorDialog;

public final class SoundRemoveListener implements MenuItemAdapter.ItemActionListener {

	public final TimerCreatorDialog owner;
	public final AlertDialog dialog;
	
	public SoundRemoveListener(TimerCreatorDialog owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public final void onItemAction(MenuItemAdapter.ListEntry item, int action, MenuItemAdapter adapter) {

		if (action == 0) {
			owner.application.removeAddedUri((String) item.tag);
			// Remove from list
			int pos = adapter.getPosition(item);
			// Both positions are read before removal, because removal shifts later rows up; -1
			// means nothing is checked.
			int checkedPos = adapter.checkedItem == null ? -1 : adapter.getPosition(adapter.checkedItem);
			adapter.remove(item);
			// Update selection
			if (checkedPos == pos) {
				// Close player if the selected one was removed
				synchronized (owner) {
					if (owner.mediaPlayer != null) {
						// Wakes the preview stop thread so it stops and releases its player; the
						// null below sends a thread not yet waiting straight to the stop.
						owner.notifyAll();
					}
					owner.mediaPlayer = null;
				}
				owner.originalSoundUri = null;
				owner.alarmSoundButton.setText(owner.silentTitle);
				dialog.getListView().setItemChecked(0, true);
			} else if (owner.originalSoundUri != null) {
				String current = owner.originalSoundUri.toString();
				if (current != null) {
					int max = adapter.getCount();
					// Example: with rows silent, A, B, C and C checked, removing A moves C from 3
					// to 2; this scan finds C by tag and checks row 2.
					for (int i = 1; i < max; i++) {
						Object tag = ((MenuItemAdapter.ListEntry) adapter.getItem(i)).tag;
						if (tag != null && tag.equals(current)) {
							dialog.getListView().setItemChecked(i, true);
							break;
						}
					}
				}
			}
		}
	}

}
