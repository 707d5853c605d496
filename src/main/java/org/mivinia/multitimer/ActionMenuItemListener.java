/*
 * Sends a chosen action-menu item to the owning timer widget. Some items reuse the widget's button
 * listeners, while others open shared dialogs from the activity's linkDialogs, edit widget fields
 * directly or reset counters. Returning true marks the item as handled, and ids not listed fall
 * through to false.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.mivinia.util.ColorListAdapter;

public final class ActionMenuItemListener implements
        PopupMenu.OnMenuItemClickListener {
    public final ActionMenuClickListener clickListener;

    public ActionMenuItemListener(ActionMenuClickListener listener) {
        clickListener = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_edit:
            // Edit, copy, delete and link call the same listeners as the widget's buttons, so the
            // menu and the buttons act alike.
            clickListener.widget.editButtonListener.onButtonClick(clickListener.widget,
                    clickListener.widget.editButton);
            return true;
        case R.id.menu_copy:
            clickListener.widget.copyButtonListener.onButtonClick(clickListener.widget,
                    clickListener.widget.editButton);
            return true;
        case R.id.menu_move: {
            TimerWidget widget = clickListener.widget;
            // The selection dialog is shared, so its copy checkbox, confirm button and callback
            // are set again before each showing. MoveTimerListener then decides between a move and
            // a copy.
            TimerGroupDialog dialog = widget.multiTimer.linkDialogs.getSelectionDialog();
            dialog.copyCheckBox.setVisibility(View.VISIBLE);
            dialog.confirmButton.setVisibility(View.VISIBLE);
            dialog.callback = new MoveTimerListener(widget);
            dialog.show();
            return true;
        }
        case R.id.menu_delete:
            clickListener.widget.deleteButtonListener.onButtonClick(clickListener.widget,
                    clickListener.widget.editButton);
            return true;
        case R.id.menu_link:
            clickListener.widget.linkButtonListener.onButtonClick(clickListener.widget,
                    clickListener.widget.editButton);
            return true;
        case R.id.menu_history:
            clickListener.widget.multiTimer.showHistory(clickListener.widget);
            return true;
        case R.id.menu_note: {
            TimerWidget widget = clickListener.widget;
            if (widget.multiTimer != null) {
                // The note dialog and its EditText are built once and cached on the widget. Later
                // openings only reload the text, so input left from a cancelled opening is
                // replaced by the stored note.
                if (widget.alertDialog == null) {
                    widget.nameEditText = new EditText(widget.getContext());
                    widget.nameEditText.setMinLines(1);
                    widget.nameEditText.setMaxLines(8);
                    widget.alertDialog = new AlertDialog.Builder(widget.multiTimer)
                            .setTitle(R.string.note).setView(widget.nameEditText)
                            .setPositiveButton(R.string.ok_string, new NoteOkListener(widget))
                            .setNegativeButton(R.string.cancel_string, null).create();
                }
                // params.note may be null, because NoteOkListener stores null for empty input, and
                // the field then shows empty.
                widget.nameEditText.setText(widget.params.note);
                widget.alertDialog.show();
            }
            return true;
        }
        case R.id.menu_color: {
            TimerWidget widget = clickListener.widget;
            MultiTimerBase multiTimer = widget.multiTimer;
            if (multiTimer != null) {
                // The colour dialog is also shared. Each time it preselects the current
                // background, replaces the chosen-colour listener, and applies the activity
                // theme's background and text colours to the list.
                ColorListDialog dialog = multiTimer.linkDialogs.getColorDialog();
                dialog.selectColor(widget.params.backColor);
                dialog.colorChosenListener = new ColorPickedListener(widget);
                dialog.colorListView.setBackgroundColor(widget.multiTimer.theme.backgroundColor);
                ((ColorListAdapter) dialog.colorListView.getAdapter()).textColor = widget.multiTimer.theme.textColor;
                dialog.show();
            }
            return true;
        }
        case R.id.menu_force_complete:
            clickListener.widget.confirmComplete();
            return true;
        case R.id.menu_reset_ended_count: {
            TimerWidget widget = clickListener.widget;
            // Clearing the count also sets stateChanged. The text is refreshed only under the
            // condition below.
            widget.endCount = 0L;
            widget.stateChanged = true;
            MultiTimerBase multiTimer = widget.multiTimer;
            // The count display is refreshed only when showEndedCount is set, the same condition under
            // which this item is shown.
            if (multiTimer != null && multiTimer.showEndedCount) {
                widget.updateCounterText();
            }
            return true;
        }
        case R.id.menu_reset_triggered_count:
            clickListener.widget.resetLinkCount();
            return true;
        }
        return false;
    }
}
