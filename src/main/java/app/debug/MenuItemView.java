/*
 * A row view for the draggable list. It inflates the row layout into itself and keeps the radio
 * button, the title and the menu icon. It shows a ListItem's title when one is set.
 */
package app.debug;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.mivinia.multitimer.R;

public class MenuItemView extends LinearLayout {

    public RadioButton checkButton;
    public ItemListAdapter.ListItem item;
    public ImageView menuView;
    public TextView titleView;

    public MenuItemView(Context context) {
        super(context);
        checkButton = null;
        titleView   = null;
        menuView    = null;
        item        = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        View view = inflater.inflate(R.layout.draggable_list_item, this, true);
        this.checkButton = view.findViewById(R.id.menu_list_item_radio_button);
        this.titleView = view.findViewById(R.id.menu_list_item_title);
        menuView = view.findViewById(R.id.menu_list_item_menu);
        // The menu icon is tinted with the title's default text color, so the two match. SRC_IN
        // keeps the icon's shape and replaces its colors.
        menuView.getDrawable().setColorFilter(titleView.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);
        setBackgroundResource(R.drawable.draggable_item_selector);

    }

    public RadioButton getCheckButton() { return checkButton; }

    public ItemListAdapter.ListItem getItem() {
        return this.item;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Only the radio button changes; the held item is left as it is.
     */
    public void setChecked(boolean _bChecked) { checkButton.setChecked(_bChecked); }

    public void setItem(ItemListAdapter.ListItem item) {
        this.item = item;
        // The item must not be null, since its title is read right away. The text is replaced on
        // each call.
        this.titleView.setText(item.title);
    }

}
