/*
 * Stand-in for the net.margaritov colour picker dialog (the library is not served), with the members this
 * app calls: the colour view, the hex field (shown by showHexField(), hexShown), its length filter
 * updateHexFilter() and text setHexText(int), the "None" button and the listener. OK hands the chosen
 * colour to the listener as a(color, true), "None" hands a(0, false); both close the dialog.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ColorPickerDialog extends Dialog implements View.OnClickListener {
    /** Receives the chosen colour; custom is false for "None" (colour 0). */
    public interface OnColorChangedListener {
        void onColorChanged(int color, boolean custom);
    }

    public final ColorPickerView colorView;
    public final EditText hexField;
    public final Button noneButton;
    public final Button cancelButton;
    public final Button okButton;
    /** True once the hex field is shown. */
    public boolean hexShown;
    public OnColorChangedListener listener;
    private boolean settingHex;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        colorView = new ColorPickerView(context, initialColor);
        colorView.changeListener = new Runnable() {
            @Override
            public void run() {
                if (hexShown) {
                    setHexText(colorView.getColor());
                }
            }
        };

        hexField = new EditText(context);
        hexField.setSingleLine();
        hexField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexField.setVisibility(View.GONE);
        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!settingHex && text.length() == hexLength()) {
                    try {
                        int color = (int) Long.parseLong(text.toString(), 16);
                        if (!colorView.alphaSliderVisible) {
                            color = (colorView.alpha << 24) | (color & 0xffffff);
                        }
                        colorView.setColor(color);
                    } catch (NumberFormatException e) {
                        // not a hex number yet: keep the colour
                    }
                }
            }
        });

        noneButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        noneButton.setText(org.mivinia.multitimer.R.string.color_list_default_color_title);
        noneButton.setVisibility(View.GONE);
        cancelButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        cancelButton.setText(android.R.string.cancel);
        okButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        okButton.setText(android.R.string.ok);
        noneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(noneButton);
        buttons.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        buttons.addView(cancelButton);
        buttons.addView(okButton);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(colorView);
        int margin = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams hexParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hexParams.setMargins(margin, margin / 2, margin, 0);
        content.addView(hexField, hexParams);
        content.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        setContentView(scroll);
    }

    private int hexLength() {
        return colorView.alphaSliderVisible ? 8 : 6;
    }

    /** Shows the hex field with the current colour. */
    public void showHexField() {
        hexShown = true;
        hexField.setVisibility(View.VISIBLE);
        updateHexFilter();
        setHexText(colorView.getColor());
    }

    /** Lets the hex field hold 8 digits with the alpha slider shown, else 6. */
    public void updateHexFilter() {
        hexField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(hexLength())});
    }

    /** Writes the colour into the hex field. */
    public void setHexText(int color) {
        settingHex = true;
        hexField.setText(colorView.alphaSliderVisible
                ? String.format("%08X", color)
                : String.format("%06X", color & 0xffffff));
        settingHex = false;
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            if (listener != null) {
                listener.onColorChanged(colorView.getColor(), true);
            }
        } else if (view == noneButton) {
            if (listener != null) {
                listener.onColorChanged(0, false);
            }
        }
        dismiss();
    }
}
