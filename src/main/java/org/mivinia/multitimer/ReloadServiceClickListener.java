/*
 * On a dialog button click, calls ErrorLog.deleteLogs twice, first with false and then with true.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

import app.debug.ErrorLog;

public final class ReloadServiceClickListener implements DialogInterface.OnClickListener
{

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    ErrorLog.deleteLogs(false);
    ErrorLog.deleteLogs(true);
  }
}
