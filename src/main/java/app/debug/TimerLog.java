/*
 * Keeps one timestamped text log per group name under logDirectory. Setting that directory enables
 * logging, and while it is null most methods return at once. openStream opens streams lazily and
 * caches them by group in the streams map, where they stay until closeStream, clearLog or
 * rotateLog removes them. When a stream is opened on a log over about five megabytes, the log is
 * first copied to a .back file. A new or empty log starts with a device-info block. Most methods
 * are synchronized on the class, so the map and the files change under one lock.
 */
package app.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class TimerLog {

    public static final HashMap<String, FileOutputStream> streams = new HashMap<>();

    public static String logDirectory = null;

    public static SimpleDateFormat timeFormat = null;

    public static SimpleDateFormat timeFormatLong = null;

    public static synchronized void closeStream(String _groupName) {
        if (logDirectory == null) {
            return;
        }
        // The stream leaves the map before closing, so a failed close leaves no stale entry
        // behind.
        FileOutputStream stream = streams.remove(_groupName);
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized boolean hasLog(String _groupName) {
        if (logDirectory == null) {
            return false;
        }
        // Returns true if either the live log or the backup has content. A missing file has length
        // 0, so it counts as no log.
        if (new File(getLogPath(_groupName, false)).length() > 0) {
            return true;
        }
        if (new File(getLogPath(_groupName, true)).length() > 0) {
            return true;
        }
        return false;
    }

    public static String deviceInfo() {
        // Lines end with CRLF like logged entries, with each field indented by four spaces.
        return "Device-info - \r\n    OS API Level: " + Build.VERSION.SDK_INT + "\r\n    Device: " + Build.DEVICE + "\r\n    Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")\r\n    RELEASE: " + Build.VERSION.RELEASE + "\r\n    HARDWARE: " + Build.HARDWARE + "\r\n    Build ID: " + Build.ID + "\r\n    MANUFACTURER: " + Build.MANUFACTURER + "\r\n";
    }

    public static String getLogPath(String _groupName, boolean _isBackup) {
        if (_isBackup) {
            return logDirectory + "/" + _groupName + "_log.back";
        }
        return logDirectory + "/" + _groupName + "_log.txt";
    }

    /**
     * Reads the whole live log into one TextView inside a ScrollView. A missing file or read error
     * returns null rather than an empty view.
     */
    public static ScrollView readLogView(Context _context, String _groupName) {
        ScrollView scrollView;
        synchronized (TimerLog.class) {
            if (logDirectory == null) {
                return null;
            }
            try {
                TextView textView = new TextView(_context);
                FileReader fileReader = new FileReader(getLogPath(_groupName, false));
                char[] buffer = new char[2048];
                StringBuffer stringBuffer = new StringBuffer();
                while (true) {
                    int read = fileReader.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    stringBuffer.append(buffer, 0, read);
                }
                textView.setText(stringBuffer.toString());
                scrollView = new ScrollView(_context);
                scrollView.addView(textView);
                fileReader.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return scrollView;
    }

    // Opens the group's log for appending; a new log starts with the device info
    public static synchronized FileOutputStream openStream(String _groupName) throws IOException {
        FileOutputStream fileOutputStream;
        synchronized (TimerLog.class) {
            fileOutputStream = streams.get(_groupName);
            if (fileOutputStream == null) {
                String path = getLogPath(_groupName, false);
                File f = new File(path);
                // For example, a 6,000,000-byte log is copied to .back and deleted here, so the
                // stream is then opened on a new empty file.
                if (f.length() > 5120000) {
                    rotateLog(_groupName);
                }
                fileOutputStream = new FileOutputStream(path, true);
                streams.put(_groupName, fileOutputStream);
                // length() queries the file again, so it is 0 after rotation or for a new file,
                // and the device info heads the log.
                if (f.length() == 0) {
                    fileOutputStream.write(TimerLog.deviceInfo().getBytes());
                    fileOutputStream.flush();
                }
            }
        }
        return fileOutputStream;
    }

    public static synchronized void log(String _groupName, String _message) {
        // Shorthand for logLine without the extra flush request.
        logLine(_groupName, _message, false);
    }

    public static synchronized void logLine(String _groupName, String _message, boolean _flushNow) {
        if (logDirectory == null) {
            return;
        }
        if (_message == null || _message.length() == 0) {
            return;
        }
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS - ", Locale.ENGLISH);
        }
        try {
            FileOutputStream openStream = openStream(_groupName);
            // Each entry gets the "MM/dd HH:mm:ss.SSS - " prefix and ends with CRLF, and is
            // flushed at once.
            openStream.write((timeFormat.format(Calendar.getInstance().getTime()) + _message + "\r\n").getBytes());
            openStream.flush();
            if (_flushNow) {
                openStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void logMemoryUsage(Context _context) {
        if (_context == null) {
            return;
        }
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) _context.getSystemService("activity")).getMemoryInfo(memoryInfo);
            // Both figures are megabytes, from whole-number division of bytes by 1048576. For
            // example, 3,221,225,472 bytes total gives 3072.
            float total = memoryInfo.totalMem / 1048576L;
            float avail = memoryInfo.availMem / 1048576L;
            String str = "\nMemory Usage: Available Percent=" + String.format("%.2f", Float.valueOf(avail / total * 100.0f)) + "% (Total=" + total + " Free=" + avail + " IsLow=" + memoryInfo.lowMemory + ")";
            // Registering a null receiver returns the last sticky battery broadcast. level / scale
            // * 100 then gives, for example, 45.00% for 45 of 100.
            Intent batteryStatus = _context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            // Memory and battery figures go to the "main" group's log.
            log("main", str + "\nBattery Level: " + String.format("%.2f", Float.valueOf((float) batteryStatus.getIntExtra("level", -1) / batteryStatus.getIntExtra("scale", -1) * 100.0f)) + "%");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isEnabled() {
        return logDirectory != null;
    }

    public static String formatTime(long _timestamp) {
        // Same pattern as the entry prefix but without the trailing " - ", created on first use.
        if (timeFormatLong == null) {
            timeFormatLong = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
        }
        return timeFormatLong.format(new Date(_timestamp));
    }

    public static synchronized void clearLog(String _groupName) {
        if (logDirectory == null) {
            return;
        }
        closeStream(_groupName);
        File file = new File(getLogPath(_groupName, false));
        if (file.exists()) {
            file.delete();
        }
    }

    public static synchronized void rotateLog(String _groupName) throws IOException {
        if (logDirectory == null) {
            return;
        }
        // The stream is removed and closed before copying, so the copy includes everything written
        // and clearLog can delete the file.
        FileOutputStream fileOutputStream = streams.remove(_groupName);
        if (fileOutputStream != null) {
            fileOutputStream.close();
        }
        // The copy truncates any earlier backup, so only the latest rotated log is kept; clearLog
        // then deletes the live file.
        FileUtils.copyFile(getLogPath(_groupName, false), getLogPath(_groupName, true));
        clearLog(_groupName);
    }

    public static synchronized void syncLog(String _groupName) {
        if (logDirectory == null) {
            return;
        }
        FileOutputStream fileOutputStream = streams.get(_groupName);
        if (fileOutputStream != null) {
            try {
                // sync pushes the written bytes down to the storage device. Groups with no open
                // stream are left as they are.
                fileOutputStream.getFD().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
