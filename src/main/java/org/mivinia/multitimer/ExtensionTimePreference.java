/*
 * Dialog preference storing an extension time as the serialized string of a TimerWidget.TimeSpan.
 * onSetInitialValue sets extensionTime, and onBindDialogView shows it in the dialog's
 * ExtensionTimeSelector. A confirmed dialog reads the selector back, serializes the result and
 * persists it when the change listener accepts it.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class ExtensionTimePreference extends DialogPreference {

    /**
     * Null until onSetInitialValue runs or a confirmed dialog sets it.
     */
    public TimerWidget.TimeSpan extensionTime = null;
    public ExtensionTimeSelector extensionView;

    public ExtensionTimePreference(Context context) {
        this(context, null);
    }

    public ExtensionTimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public ExtensionTimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        extensionView = new ExtensionTimeSelector(context);
    }

    @Override
    public View onCreateDialogView() {
        return new ExtensionTimeSelector(getContext());
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Later reads in onDialogClosed use the selector shown in this dialog.
        extensionView = (ExtensionTimeSelector)view;
        if (extensionTime != null) {
            extensionView.setParams(extensionTime);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TimerWidget.TimeSpan time = extensionView.getExtensionTime();
            String value = time.serialize();
            if (callChangeListener(value)) {
                extensionTime = time;
                persistString(value);
            }
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring falls back in order: the persisted string, then the XML default, then an
            // empty TimeSpan.
            String timeStr = getPersistedString(null);
            if (timeStr != null) {
                extensionTime = TimerWidget.TimeSpan.parse(timeStr);
            } else {
                if (defaultValue != null) {
                    extensionTime = TimerWidget.TimeSpan.parse((String)defaultValue);
                } else {
                    // exceptional
                    extensionTime = new TimerWidget.TimeSpan();
                }
            }
        } else {
            // Without restoring, a default both sets extensionTime and is persisted as the
            // unparsed string.
            if (defaultValue != null) {
                extensionTime = TimerWidget.TimeSpan.parse((String)defaultValue);
                persistString((String)defaultValue);
            }
        }
        // Keeps the selector created in the constructor, or the last bound one, in step with the
        // new value.
        if (extensionView != null) {
            extensionView.setParams(extensionTime);
        }
    }
}
