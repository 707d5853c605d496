/*
 * On a dialog button click, empties the base's ended log list and alarm feed, then cancels the
 * NOTIFICATION_ENDED notification through SystemEventHandler.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class ResetTimersClickListener implements DialogInterface.OnClickListener
{
  public final MultiTimerBase base;
  
  public ResetTimersClickListener(MultiTimerBase base)
  {
    this.base = base;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.base.endedLogList.clear();
    this.base.alarmFeed.clear();
    SystemEventHandler.cancelNotification(this.base, MultiTimerBase.NOTIFICATION_ENDED);
  }
}
