/*
 * On a dialog button click, closes every TimerLog stream, empties the stream map and deletes the
 * plain files in the log directory.
 */
package org.mivinia.multitimer;

import android.content.DialogInterface;

import app.debug.TimerLog;

import java.io.File;
import java.io.FileOutputStream;

public final class ClearCacheClickListener implements DialogInterface.OnClickListener
{

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Holding the TimerLog class lock keeps other code that locks the same class from using the
    // streams during the clear.
    synchronized(TimerLog.class)
    {
      if (TimerLog.logDirectory != null)
      {
        // close the open log streams before deleting their files
        try
        {
          if (TimerLog.streams.size() > 0)
          {
            for(FileOutputStream out : TimerLog.streams.values())
              out.close();
          }
        } catch (Exception e)
        {
          // A failing close skips the remaining streams, but the map is still cleared and the
          // files are still deleted.
          e.printStackTrace();
        }
  
        TimerLog.streams.clear();
        // Only non-directory entries are deleted, so subdirectories stay.
        for (File file : new File(TimerLog.logDirectory).listFiles())
          if(!file.isDirectory()) file.delete();
      }
    }
  }
}
