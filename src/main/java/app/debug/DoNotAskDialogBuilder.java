/*
 * An AlertDialog builder whose content carries a "do not ask again" checkbox backed by a boolean
 * SharedPreferences entry. The constructor wraps the inflated layout in a ScrollView as the dialog
 * view. The checkbox writes its state to the prefixed key on every change, and show() reads that
 * key to decide whether to display. setMessage and setView are redirected into the inner layout
 * instead of the base builder.
 */
package app.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.mivinia.multitimer.R;

public final class DoNotAskDialogBuilder extends AlertDialog.Builder {
    public static final int NO_FLAGS = 0;

    public LinearLayout layout = null;
    public TextView messageView = null;
    public SharedPreferences prefs = null;
    public String prefsKey = null;

    public DoNotAskDialogBuilder(Context context, SharedPreferences prefs, String prefsKey) {
        super(context);

        this.prefs = prefs;
        // The stored preference key is the given key prefixed with 'DNS-'.
        this.prefsKey = "DNS-".concat(prefsKey);

        // Now we inflate our layout with the various do not ask... views
        LayoutInflater inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.do_not_ask_dialog_layout, null);
        this.layout = layout;

        CheckBox checkBox = layout.findViewById(R.id.do_not_ask_again_checkbox);

        messageView = layout.findViewById(R.id.do_not_ask_again_default_textview);

        // Gives the message the platform's default text appearance.
        messageView.setTextAppearance(context, android.R.style.TextAppearance);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
                DoNotAskDialogBuilder builder = DoNotAskDialogBuilder.this;
                // Every change is stored at once, so ticking the box and then closing the dialog
                // already suppresses later shows.
                builder.prefs.edit().putBoolean(builder.prefsKey, isChecked).apply();
            }
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        // super.setView is called because this class overrides setView to insert into the inner
        // layout instead.
        super.setView(scrollView);
    }

    public final boolean isSuppressed() {
        return prefs.getBoolean(prefsKey, false);
    }

    @Override
    public final AlertDialog.Builder setMessage(int resourceId) {
        messageView.setText(resourceId);
        return this;
    }

    @Override
    public final AlertDialog.Builder setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    @Override
    public final AlertDialog.Builder setView(View view) {
        // The given view replaces the message text view at the top of the layout, and the checkbox
        // stays below it.
        layout.removeView(messageView);
        layout.addView(view, 0);
        return this;
    }

    @Override
    public final AlertDialog show() {
        // A missing key reads as false, so dialogs show by default. When suppressed, create()
        // still returns a dialog without displaying it, so callers never get null.
        if (prefs.getBoolean(prefsKey, false)) {
            // Dialog suppressed, do not show
            return create();
        }

        return super.show();
    }
}
