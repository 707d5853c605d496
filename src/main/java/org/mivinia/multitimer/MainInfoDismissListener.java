/*
 * Closes the dialog whose button was pressed, and serves as the OK action of the log dialog in
 * MainInfoClickListener.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

public final class MainInfoDismissListener implements DialogInterface.OnClickListener
{
  public MainInfoDismissListener()
  {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
