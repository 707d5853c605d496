/*
 * Appends timestamped lines to a single error log under logDirectory; writing, closing, rotating
 * and deleting do nothing while that directory is null. One output stream is opened lazily and
 * kept in a static field for later writes. When the stream is opened and the log is over about
 * five megabytes, the log is first copied to a backup file and deleted. The methods are
 * synchronized on the class, so writes, rotation and deletion do not interleave.
 */
package app.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ErrorLog {
    public static String logDirectory = null;
    public static FileOutputStream stream = null;
    public static SimpleDateFormat timeFormat = null;
    public static SimpleDateFormat timeFormatLong = null;

    public static synchronized void closeStream() {
        if (logDirectory == null) {
            return;
        }
        FileOutputStream fileOutputStream = stream;
        if (fileOutputStream == null) {
            return;
        }
        try {
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the field makes the next openStream open a fresh stream instead of returning
        // the closed one.
        stream = null;
    }

    public static String getLogPath(boolean _isBackup) {
        if (_isBackup) {
            return logDirectory + "/error_log.back";
        }
        return logDirectory + "/error_log.txt";
    }

    // Opens the log for appending, rotating it first when it has grown too large
    public static synchronized FileOutputStream openStream() throws IOException {
        FileOutputStream openedStream;
        synchronized (ErrorLog.class) {
            if (stream == null) {
                String logPath = getLogPath(false);
                // The size is checked only when a stream is opened. For example, a 6,000,000-byte
                // log is moved to error_log.back first, and appending then starts on a new empty
                // file.
                if (new File(logPath).length() > 5120000) {
                    rotateLog();
                }
                stream = new FileOutputStream(logPath, true);
            }
            openedStream = stream;
        }
        return openedStream;
    }

    public static synchronized void writeLine(String str) {
        if (logDirectory == null) {
            return;
        }
        if (str == null || str.length() == 0) {
            return;
        }
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS - ", Locale.ENGLISH);
        }
        try {
            FileOutputStream openStream = openStream();
            if (openStream != null) {
                // Each entry is one line: the "MM/dd HH:mm:ss.SSS - " prefix, the text, then CRLF.
                // The flush hands it to the file straight away.
                openStream.write((timeFormat.format(Calendar.getInstance().getTime()) + str + "\r\n").getBytes());
                openStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void deleteLogs(boolean _isBackup) {
        if (logDirectory == null) {
            return;
        }
        if (!_isBackup) {
            closeStream();
            File file = new File(getLogPath(false));
            if (file.exists()) {
                file.delete();
            }
        } else {
            File backupFile = new File(getLogPath(true));
            if (backupFile.exists()) {
                backupFile.delete();
            }
        }
    }

    public static synchronized void rotateLog() throws IOException {
        if (logDirectory == null) {
            return;
        }
        closeStream();
        // The copy truncates any earlier backup, so only one generation is kept. deleteLogs(false)
        // then closes and removes the live file.
        FileUtils.copyFile(getLogPath(false), getLogPath(true));
        deleteLogs(false);
    }
}
