/*
 * Carries out the history popup's commands against the view reached through clickListener. The
 * group toggle and timer jumps change the view's filter state and refilter. Export writes the
 * filtered rows as CSV into the cache directory and shares the file through a content URI.
 * Clearing waits for a confirm dialog whose listener does the work. Every branch returns false.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.debug.FileUtils;

public final class HistoryMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final HistoryMenuClickListener clickListener;

    public HistoryMenuItemClickListener(HistoryMenuClickListener listener) {
        clickListener = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.show_group_type: {
                // Flips the flag, then recomputes the group filter before refiltering so the new
                // state applies. The choice is saved under "show_a_g_h", the key the view reads at
                // construction.
                clickListener.historyView.showGroupType = !clickListener.historyView.showGroupType;
                clickListener.historyView.updateGroupFilter();
                clickListener.historyView.filterHistory(false);

                SharedPreferences.Editor editor = clickListener.historyView.preferences.edit();
                editor.putBoolean("show_a_g_h", clickListener.historyView.showGroupType);
                editor.apply();
            }
            break;

            case R.id.show_next_timer_history:
                // Acts only in individual mode with a shown timer; when no next running timer is
                // found, the view stays on the current one.
                if (clickListener.historyView.individualMode && clickListener.historyView.selectedTimer!=null) {
                    MultiTimerBase base = ((MultiTimerApplication) clickListener.historyView.getContext().getApplicationContext()).timerBase;

                    TimerWidget next = base.findNextRunningTimer(
                            base.app.getCurrentGroupName(),
                            clickListener.historyView.selectedTimer,
                            true);

                    if (next!=null) {
                        clickListener.historyView.showTimerHistory(next);
                    }
                }
                break;

            case R.id.show_all_timer_history:
                clickListener.historyView.showAllHistory();
                break;

            case R.id.menu_history_export:
                exportCSVFile();
                break;

            case R.id.menu_clear_history: {
                AlertDialog.Builder dialog = new AlertDialog.Builder(clickListener.historyView.getContext());
                dialog.setMessage(R.string.clear_history_confirmation);
                // The clear waits for OK; the listener reaches the store and adapter through this
                // object.
                dialog.setPositiveButton(R.string.ok_string, new ClearHistoryConfirmListener(this));
                dialog.setNegativeButton(R.string.cancel_string, null);
                dialog.show();
            }
            break;

            case R.id.history_settings:
                clickListener.historyView.app.timerBase.openPreference("history_related", true);
                break;
        }

        return false;
    }

    /**
     * Writes the currently filtered rows (adapter.events) as CSV to a "documents" folder in the cache
     * directory. The encoding comes from "hist_exp_enc" (default UTF-8). The file is then shared
     * through a FileProvider URI. Any failure is only logged.
     */
    private void exportCSVFile() {
        TimerHistoryAdapter adapter = clickListener.historyView.adapter;

        // The name carries only month and day, so a second export on the same day overwrites the
        // file, since FileOutputStream truncates an existing one.
        String exportDate = new SimpleDateFormat("MM-dd").format(new Date());
        String exportFile = String.format("mt_event_history_%s.csv", exportDate);

        // An encoding name Java does not support throws when the writer is built and ends in the
        // log below.
        String encoding = clickListener.historyView.preferences.getString("hist_exp_enc", "UTF-8");

        try {
            String path = clickListener.historyView.getContext().getCacheDir()+"/documents";

            File private_dir = new File(path);

            if (!private_dir.exists()) {
                // mkdir creates this one folder level inside the cache directory.
                private_dir.mkdir();
            }
            path += "/" + exportFile;
            PrintWriter csvFile = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(path), encoding));

            // Header columns use the same adapter flags, in the same order, as the row fields
            // below, so the columns line up.
            csvFile.printf("%s,%s",
                    clickListener.historyView.getContext().getString(R.string.event_time_field_exp),
                    clickListener.historyView.getContext().getString(R.string.timer_title_field_exp));

            if (adapter.showGroup) {
                csvFile.printf(",%s", clickListener.historyView.getContext().getString(R.string.timer_group_field_exp));
            }

            csvFile.printf(",%s", clickListener.historyView.getContext().getString(R.string.timer_event_field_exp));

            if (adapter.showRemaining) {
                csvFile.printf(",%s", clickListener.historyView.getContext().getString(R.string.remaining_time_field_exp));
            }

            if (adapter.showOrgTime) {
                csvFile.printf(",%s", clickListener.historyView.getContext().getString(R.string.org_time_field_exp));
            }

            csvFile.println();

            String eventTime;

            for (AlarmController.Event e: adapter.events) {
                // Commas are stripped from the timestamp since it is written without quoting.
                eventTime = MultiTimerBase.formatTimestamp(e.timestamp, clickListener.historyView.getContext(), true).replaceAll(",","");

                csvFile.printf("%s,%s", eventTime, csvField(e.timerTitle));

                if (adapter.showGroup) {
                    // The group column shows the resolved group name, not the raw stored group.
                    csvFile.printf(",%s", csvField(((MultiTimerApplication)clickListener.historyView.getContext().getApplicationContext()).resolveGroupName(e.group.toString())));
                }

                csvFile.printf(",%s", csvField(e.describe(clickListener.historyView.getContext())));

                if (adapter.showRemaining) {
                    csvFile.printf(",%s", AlarmController.formatDuration(e.remainingSec));
                }

                if (adapter.showOrgTime) {
                    csvFile.printf(",%s", AlarmController.formatDuration(e.elapsedSec));
                }

                csvFile.println();
            }

            // Closing flushes the data; it must come before sharing so the receiver gets the whole
            // file.
            csvFile.close();

            // share exported file
            File share = new File(path);
            // Makes the file readable by everyone, not only the owner.
            share.setReadable(true, false);
            Uri contentUri;

            String packageName = clickListener.historyView.getContext().getPackageName();
            PackageInfo info = clickListener.historyView.getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            // Uses the authority of the first provider the package declares for FileProvider.
            String authority = info.providers[0].authority;
            contentUri = FileProvider.getUriForFile(clickListener.historyView.getContext(), authority, share);

            // The share goes out through the app's timer base with the export title string.
            FileUtils.shareFile(((MultiTimerApplication) clickListener.historyView.getContext().getApplicationContext())
                            .timerBase,
                    contentUri,
                    clickListener.historyView.getContext().getString(R.string.history_export));

        } catch (Exception e) {
            Log.e("TimerEventHistoryView", "exportCSVFile()", e);
        }
    }

    /** A field with a comma, quote or line break goes in quotes, its quotes doubled. */
    private static String csvField(CharSequence field) {
        // String.valueOf turns a null field into "null". Example: He said "hi", ok becomes "He
        // said ""hi"", ok" with surrounding quotes.
        String s = String.valueOf(field);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
