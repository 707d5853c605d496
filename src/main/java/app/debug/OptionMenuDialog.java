/*
 * Custom options menu shown as a dialog at the bottom center of the screen. Items become TextViews
 * in a vertical layout, separated by dividers, with a text size based on the screen's shorter
 * side. Tapping an item either calls the activity's onOptionsItemSelected or, for a non-empty
 * submenu, opens an AlertDialog whose rows are built by the same method; the dialog holding the
 * tapped row is then dismissed. The menu key closes these dialogs, and volume keys can be
 * forwarded to an OptionMenuKeyHandler's owner.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.mivinia.multitimer.MultiTimerBase.OptionMenuKeyHandler;
import org.mivinia.multitimer.R;

public final class OptionMenuDialog extends Dialog {

    /**
     * Has no methods; it only types the keyHandler field.
     */
    public interface OptionsKeyHandler {}

    public final Activity activity;
    public final LinearLayout  menuLayout;
    public final LayoutInflater inflater;

    public final View contentView;

    /**
     * Always 16 or 18, which TextView.setTextSize applies as sp.
     */
    public final int textSize;
    public OptionsKeyHandler keyHandler = null;

    public OptionMenuDialog(Context context, Activity activity) {
        super(context, R.style.MyOptionsMenuTheme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        final Display display = wm.getDefaultDisplay();
        // Dividing pixels by scaledDensity gives a scaled size, for example 1080 px at 2.625 gives
        // 411.
        final int displayHeight = (int) (display.getHeight() / metrics.scaledDensity);
        final int displayWidth = (int) (display.getWidth() / metrics.scaledDensity);

        this.activity = activity;
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater = inflater;

        contentView = inflater.inflate(R.layout.myoption_menu_layout, null);
        menuLayout = contentView.findViewById(R.id.my_optionmenu_layout);

        // Scale the text size with the shorter screen side, even and within 16..18
        int size = (int) Math.floor(16 * ((displayHeight >= displayWidth) ? displayWidth : displayHeight) / 411.0);
        if(size % 2 != 0) {
            size += 1;
        }
        if(size < 16) size = 16;
        if(size > 18)
            size = 18;
        this.textSize = size;
    }

    /**
     * dialog is the dialog dismissed after a tap, and useAltBackground chooses the colored divider
     * layout.
     */
    public final void addMenuItem(LinearLayout parent, MenuItem item, final Dialog dialog, boolean useAltBackground) {

        // A divider goes before every item except the first, so n items get n-1 dividers.
        if(parent.getChildCount() > 0) {
            View divider;

            if (useAltBackground) {
                divider = inflater.inflate(R.layout.menu_item_divider, null);
            } else {
                divider = inflater.inflate(R.layout.menu_item_divider_nocolor, null);
            }
            // The height of 1 is one raw pixel, not scaled by density.
            parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        TextView text = (TextView) inflater.inflate(R.layout.menu_item_view, null);
        text.setText(item.getTitle());
        text.setTextSize(textSize);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items with a submenu never reach onOptionsItemSelected, and a null or empty
                // submenu only closes the dialog.
                if (item.hasSubMenu()) {
                    SubMenu subMenu = item.getSubMenu();
                    if (subMenu != null && subMenu.size() != 0) {
                        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
                        for (int i = 0; i < subMenu.size(); i++) {
                            labels.add(subMenu.getItem(i).getTitle());
                        }

                        // A fresh layout is built on each tap, so the submenu dialog shares no
                        // views with this one.
                        View contentView = inflater.inflate(R.layout.myoption_menu_layout, null);
                        LinearLayout layout = contentView.findViewById(R.id.my_optionmenu_layout);

                        AlertDialog.Builder subDialog = new AlertDialog.Builder(getContext());
                        // SubMenu.getItem() returns the item that opened the submenu, so the
                        // dialog is titled with the tapped entry.
                        subDialog.setTitle(subMenu.getItem().getTitle());
                        subDialog.setView(contentView);
                        // This local shadows the dialog parameter, so submenu rows dismiss the new
                        // AlertDialog. The dismiss after this block still closes the dialog passed
                        // in.
                        AlertDialog dialog = subDialog.create();
                        dialog.setCancelable(true);
                        dialog.setOnKeyListener(new MenuKeyListener());

                        for (int i = 0; i < subMenu.size(); i++) {
                            // false selects the uncolored dividers, and because each submenu row
                            // gets the same click handling, nested submenus open further dialogs.
                            addMenuItem(layout, subMenu.getItem(i), dialog, false);
                        }

                        dialog.show();
                    }
                } else {
                    activity.onOptionsItemSelected(item);
                }

                dialog.dismiss();
            }
        });

        parent.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the view built in the constructor, which contains menuLayout.
        setContentView(contentView);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // Wraps the window to its content width so the menu is only as wide as its items.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.horizontalMargin = 0;
        layoutParams.verticalMargin = 0;

        getWindow().setAttributes(layoutParams);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Replaces any earlier key listener, so the menu key's down event always closes this
        // dialog.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyHandler != null) {

            // A non-null keyHandler must be an OptionMenuKeyHandler, or this cast throws.
            OptionMenuKeyHandler handler = (OptionMenuKeyHandler) keyHandler;
            // Volume keys are passed on to the owner
            boolean isVolumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            if (isVolumeKey) {
                // The key skips the default handling only when the owner consumes it; otherwise it
                // falls through to Dialog.onKeyDown.
                ret = handler.owner.onKeyDown(keyCode, event);
            }
            if (ret) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
