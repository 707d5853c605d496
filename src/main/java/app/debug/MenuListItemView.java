/*
 * Row view holding a radio button, a title and a tinted menu icon, inflated into this
 * LinearLayout. Its checked state lives in the radio button. Each setChecked call also updates the
 * owning MenuItemAdapter's checkedItem through the attached listener, so the adapter knows which
 * entry is selected.
 */
package app.debug;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.mivinia.multitimer.R;

public final class MenuListItemView extends LinearLayout implements Checkable {

    /**
     * This interface has no methods, and setChecked casts it to
     * MenuItemAdapter.ItemCheckedListener, so any other implementation throws there.
     */
    public interface CheckedListener {}

    public RadioButton checkButton = null;
    public TextView titleView = null;
    public ImageView menuIcon = null;

    public CheckedListener checkedListener = null;
    public MenuItemAdapter.ListEntry item = null;

    public MenuListItemView(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated children are added to this view and this view
        // itself is returned.
        View itemView = layoutInflater.inflate(R.layout.menu_list_item, this, true);

        checkButton = itemView.findViewById(R.id.menu_list_item_radio_button);

        titleView = itemView.findViewById(R.id.menu_list_item_title);

        // Tint the menu icon with the title's text color
        menuIcon = itemView.findViewById(R.id.menu_list_item_menu);
        Drawable drawable = menuIcon.getDrawable();
        int color = titleView.getTextColors().getDefaultColor();
        // SRC_IN keeps the icon's shape but fills it with the title's default text color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public RadioButton getCheckButton() { return checkButton; }
    public TextView getTitleView() { return titleView; }

    @Override
    public final boolean isChecked() { return checkButton.isChecked(); }

    @Override
    public void setChecked(boolean checked) {
        checkButton.setChecked(checked);

        if (checkedListener != null) {
            MenuItemAdapter.ListEntry entry = this.item;
            MenuItemAdapter.ItemCheckedListener listener = (MenuItemAdapter.ItemCheckedListener) checkedListener;
            // Unchecking clears checkedItem only when this row's entry is the checked one, so
            // unchecking a recycled row does not wipe another row's selection.
            if (!checked) {
                if (listener.adapter.checkedItem == entry) {
                    listener.adapter.checkedItem = null;
                }
            }
            else {
                listener.adapter.checkedItem = entry;
            }
        }
    }

    @Override
    public final void toggle() { checkButton.toggle(); }

    public void setItem(MenuItemAdapter.ListEntry item) {
        // The entry is kept so that setChecked can report it to the adapter.
        this.item = item;

        titleView.setText(item.title);
    }

    public void setOnCheckedListener(CheckedListener listener) {
        checkedListener = listener;
    }

}
