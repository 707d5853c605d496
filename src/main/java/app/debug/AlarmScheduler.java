package app.debug;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

/**
 * Schedules exact alarms in a manner that is compatible with a wide range of
 * versions of Android.
 */
public final class AlarmScheduler {
    @SuppressLint("NewApi")
    public static void setExactAlarm(AlarmManager manager, long time, PendingIntent intent) {

        // A null manager is ignored silently and no alarm is set.
        if (manager == null) {
            return;
        }

        // From API 23 the call goes through AlarmManagerCompat. Below that, ELAPSED_REALTIME_WAKEUP means
        // time counts from boot, not wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(manager, AlarmManager.ELAPSED_REALTIME_WAKEUP, time, intent);
        } else {
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, intent);
        }
    }
}
