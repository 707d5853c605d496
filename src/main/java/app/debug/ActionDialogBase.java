package app.debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Popup window base of the quick action grids. Items are bound to the grid on the next showAt
 * after itemsChanged is set; callback tells the subclass which timer a chosen item applies to.
 */
public class ActionDialogBase extends PopupWindow {

    public interface ActionListener {
    }

    public static int popupMode = 0;

    public Context context;
    public ActionListener callback = null;
    public ArrayList<GridItem> items = new ArrayList<>();
    public boolean itemsChanged = false;
    public boolean dismissOnSelect = false;

    public ActionDialogBase(Context context) {
        super(context);
        this.context = context;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so that back and a touch outside close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * With a modal popup, touches outside go to the popup (and close it) instead of the views
     * below.
     */
    public void setMenuWidget(boolean modal) {
        setTouchModal(modal);
    }

    /**
     * Called by showAt when the items changed since the last showing.
     */
    public void onItemsChanged() {
    }

    public void showAt(View anchor) {
        if (itemsChanged) {
            onItemsChanged();
            itemsChanged = false;
        }
        showAsDropDown(anchor);
    }
}
