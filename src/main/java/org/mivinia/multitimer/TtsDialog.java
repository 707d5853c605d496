/*
 * Lets the user type speech text, hear a test of it, and open the system text-to-speech settings.
 * The test fills placeholders with fixed preview values and speaks through the application's
 * SpeechAnnouncer on the base's alarm stream. Going to settings sets openedTtsSettings. When the
 * dialog regains focus afterwards, it shows a spinner and restarts the engine, and on success it
 * checks locale support on the UI thread via TtsReadyRunnable. Gaining focus marks the base busy,
 * and onStop clears it.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.debug.SpeechAnnouncer;
import app.ui.CancelClickListener;

import java.util.HashMap;

public final class TtsDialog extends AlertDialog {
    public MultiTimerBase base;
    public boolean openedTtsSettings;
    public ProgressDialog progressDialog;
    public final SpeechAnnouncer speechManager;
    /**
     * ttsTimerId and ttsTimerName are null unless a caller sets them. They feed the placeholder
     * replacement in the test.
     */
    public String ttsTimerId;
    public String ttsTimerName;
    public final EditText textInput;

    public TtsDialog(MultiTimerBase timerBase, String title) {
        super(timerBase);
        base = null;
        ttsTimerId = null;
        ttsTimerName = null;
        progressDialog = null;
        openedTtsSettings = false;
        base = timerBase;
        setTitle(title);
        speechManager = ((MultiTimerApplication) getContext().getApplicationContext()).getSpeechAnnouncer(null);
        View layoutView = ((LayoutInflater) new ContextThemeWrapper(timerBase, R.style.CustomDialogTheme1).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tts_layout, null);
        textInput = (EditText) layoutView.findViewById(R.id.tts_text);
        ((Button) layoutView.findViewById(R.id.tts_test_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TimerWidget.SpeechParams params;
                TtsDialog dialog = TtsDialog.this;
                String text = dialog.textInput.getText().toString();
                // Empty input yields no params, so nothing is spoken.
                if (text == null || text.length() == 0) {
                    params = null;
                } else {
                    params = new TimerWidget.SpeechParams(text);
                }
                if (params != null) {
                    // Counters are fixed at 0 and the group is the current group's resolved name.
                    // This lets the test speak text that uses these placeholders without a running
                    // timer.
                    HashMap placeholders = new HashMap<>(3);
                    placeholders.put("$ecount", "0");
                    placeholders.put("$rep", "0");
                    placeholders.put("$crep", "0");
                    MultiTimerApplication application = (MultiTimerApplication) dialog.getContext().getApplicationContext();
                    placeholders.put("$group", application.resolveGroupName(application.getCurrentGroupName()));
                    Context context = dialog.getContext();
                    String readOutText;
                    if (params.text != null && params.text.length() != 0) {
                        readOutText = TimerWidget.SpeechParams.replacePlaceholders(context, params.text, dialog.ttsTimerId, dialog.ttsTimerName, null, null, null, placeholders, false);
                    } else {
                        readOutText = params.text;
                    }
                    if (readOutText != null && readOutText.length() != 0) {
                        // A stalled earlier request is cancelled before speaking. speak runs under
                        // the announcer's lock, which also guards the engine restart below.
                        dialog.speechManager.cancelIfStalled();
                        SpeechAnnouncer announcer = dialog.speechManager;
                        int streamType = dialog.base.alarmStreamType;
                        synchronized (announcer) {
                            announcer.speak(readOutText, streamType);
                        }
                    }
                }
            }
        });
        ((Button) layoutView.findViewById(R.id.tts_setting_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TtsDialog.this.openedTtsSettings = true;
                Intent intent = new Intent();
                // The settings screen is opened by its action string. FLAG_ACTIVITY_NEW_TASK lets
                // the dialog's context start it.
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        setView(layoutView);
        openedTtsSettings = false;
    }

    @Override
    public final void onStop()
    {
        // Leaving the dialog stops any test speech still playing and hands the volume keys back on
        // the base.
        if (speechManager != null && speechManager.running) {
            speechManager.immobilize(false);
        }
        if (base != null) {
            base.setBusy(false);
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain after the settings button acts here. The flag is cleared at
        // the end, so later focus changes skip the restart.
        if (hasFocus && openedTtsSettings) {
            // The spinner is built once and reused on later returns from settings.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this.getContext());
                progressDialog.setTitle(R.string.tts_init_title);
                progressDialog.setMessage(getContext().getString(R.string.tts_init_msg));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button_title), new CancelClickListener());
            }
            progressDialog.show();
            TtsDialog dialog = TtsDialog.this;
            SpeechAnnouncer tmpSpeechManager = dialog.speechManager;
            SpeechAnnouncer.ResultCallback callBack = new SpeechAnnouncer.ResultCallback() {
                @Override
                public final void onResult(int result) {
                    TtsDialog dialog = TtsDialog.this;
                    Dialog tmpProgressDialog = dialog.progressDialog;
                    if (tmpProgressDialog != null && tmpProgressDialog.isShowing()) {
                        dialog.progressDialog.dismiss();
                    }
                    // Any result other than 1 only dismisses the spinner.
                    if (result == 1) {
                        dialog.base.runOnUiThread(new TtsReadyRunnable(dialog));
                    }
                }
            };
            // Re-initialise the engine after returning from the TTS settings screen
            synchronized (tmpSpeechManager) {
                tmpSpeechManager.shutdown();
                tmpSpeechManager.initEngine(callBack);
            }
            openedTtsSettings = false;
        }
        // Every focus gain marks the base busy again; onStop is where it is cleared.
        if (hasFocus) {
            this.base.setBusy(true);
        }
    }
}
