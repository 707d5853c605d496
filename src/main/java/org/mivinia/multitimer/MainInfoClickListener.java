/*
 * When a preference is clicked and a "main" TimerLog exists, shows that log's view in an alert
 * dialog whose OK button dismisses it.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;

import app.debug.TimerLog;

public final class MainInfoClickListener implements Preference.OnPreferenceClickListener
{
  public MainInfoClickListener()
  {
  }

  @Override
  public final boolean onPreferenceClick(Preference preference)
  {
    Context context = preference.getContext();
    // Without a "main" log nothing is shown, but the click is still reported as handled by
    // returning true.
    if(TimerLog.hasLog("main"))
    {
      View logView = TimerLog.readLogView(context, "main");
      AlertDialog.Builder adb = new AlertDialog.Builder(preference.getContext());
      adb.setView(logView);
      adb.setPositiveButton(android.R.string.ok, new MainInfoDismissListener());
      adb.show();
    }
    
    return true;
  }
}
