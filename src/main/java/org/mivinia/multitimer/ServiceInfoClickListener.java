package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;

import app.debug.TimerLog;

/**
 * When a preference is clicked and a "service" TimerLog exists, shows that log's view in an alert
 * dialog whose OK button dismisses it.
 */
public final class ServiceInfoClickListener implements Preference.OnPreferenceClickListener {
  public ServiceInfoClickListener() {
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    Context context = preference.getContext();
    // Without a "service" log nothing is shown, but the click is still reported as handled by
    // returning true.
    if (TimerLog.hasLog("service")) {
      View logView = TimerLog.readLogView(context, "service");
      AlertDialog.Builder adb = new AlertDialog.Builder(preference.getContext());
      adb.setView(logView);
      adb.setPositiveButton(android.R.string.ok, new ServiceInfoDismissListener());
      adb.show();
    }

    return true;
  }
}
