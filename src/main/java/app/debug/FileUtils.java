/*
 * Packs files into zip archives, copies streams and files, and hands files to other apps through
 * platform intents. emailLogs chains these helpers: it zips one log into a tmp folder in the app
 * cache, then sendEmail attaches that zip through a FileProvider uri and grants read access to
 * mail apps. Both mail methods are synchronized on the class and catch any exception, printing its
 * stack trace instead of rethrowing.
 */
package app.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        new HashMap<String, ExportTarget>() {
            {
                put("GoogleDrive", new ExportTarget("com.google.android.apps.docs", false));
                put("Email", new ExportTarget("com.android.email", false));
                put("Gmail", new ExportTarget("com.google.android.gm", false));
                put("Dropbox", new ExportTarget("com.dropbox.", true));
                put("Skydrive", new ExportTarget("microsoft.skydrive", true));
            }
        };
    }

    /**
     * A plain file becomes one entry named after its file name. A directory is walked by
     * zipDirectory, with entry names cut after its parent path so they start with the directory's
     * own name.
     */
    public static void zipFile(String sourcePath, String zipPath) throws IOException {
        File file = new File(sourcePath);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipPath));
        if (!file.isDirectory()) {
            byte[] buffer = new byte[2048];
            FileInputStream fileInputStream = new FileInputStream(sourcePath);
            zipOutputStream.putNextEntry(new ZipEntry(new File(sourcePath).getName()));
            while (true) {
                int read = fileInputStream.read(buffer, 0, 2048);
                if (read == -1) {
                    break;
                }
                zipOutputStream.write(buffer, 0, read);
            }
            fileInputStream.close();
        } else {
            // Passing the parent path's length trims the start of each entry name. For example,
            // zipping /data/logs gives base length 5 for "/data", so /data/logs/a.txt becomes the
            // entry logs/a.txt.
            zipDirectory(zipOutputStream, file, file.getParent().length());
        }
        zipOutputStream.close();
    }

    // Adds every file below the directory, named relative to the parent path
    public static void zipDirectory(ZipOutputStream zipOutputStream, File file, int basePathLength) throws IOException {
        String entryName;
        File[] listFiles = file.listFiles();
        // Subdirectories recurse with the same base length, so nested files keep their full
        // relative path. Empty directories produce no entry.
        for (File child : listFiles) {
            if (!child.isDirectory()) {
                byte[] buffer = new byte[2048];
                String path = child.getPath();
                // The +1 skips the separator that follows the base path.
                entryName = path.substring(basePathLength + 1);
                FileInputStream fileInputStream = new FileInputStream(path);
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                while (true) {
                    int read = fileInputStream.read(buffer, 0, 2048);
                    if (read == -1) {
                        break;
                    }
                    zipOutputStream.write(buffer, 0, read);
                }
                fileInputStream.close();
            } else {
                zipDirectory(zipOutputStream, child, basePathLength);
            }
        }
    }

    /**
     * Copies 1024-byte blocks until read returns -1. Neither stream is closed here, so the caller
     * keeps ownership of both.
     */
    public static void copyStream(InputStream inputStream, FileOutputStream fileOutputStream) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return;
            }
            fileOutputStream.write(buffer, 0, read);
        }
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        // Both channels are closed, also when the source is missing or the transfer fails.
        try (FileChannel outChannel = new FileOutputStream(target).getChannel();
             FileChannel inChannel = new FileInputStream(source).getChannel()) {
            // The whole source size is transferred from offset 0. The target was truncated when
            // opened, so an older file at that path is replaced.
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        }
    }

    /**
     * Sends the uri through a chooser, with a read grant for the receiving app. A null title falls
     * back to "Export File". The type is set to text/xml whatever the content is.
     */
    public static void shareFile(Activity activity, Uri uri, String title) {
        if (title == null) {
            title = "Export File";
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.setType("text/xml");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Asks for any openable file, narrowed to mimeTypes when they are given. The result comes back
     * to the activity's onActivityResult with requestCode.
     */
    public static void importFile(Activity activity, int requestCode, String[] mimeTypes) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        if (mimeTypes != null) {
            intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
        }
        activity.startActivityForResult(Intent.createChooser(intent, "Import"), requestCode);
    }

    public static synchronized void emailLogs(Context context, String address, String subject, String text, String logPath) {
        synchronized (FileUtils.class) {
            try {
                // A missing log leaves nothing to send, so no mail is started.
                if (!new File(logPath).exists()) {
                    return;
                }
                String tmpDirPath = context.getCacheDir() + "/tmp";
                File file = new File(tmpDirPath);
                // The tmp folder is created when needed, and zipFile truncates any zip left there
                // by an earlier call.
                if (!file.exists()) {
                    file.mkdir();
                }
                String zipPath = tmpDirPath + "/MultiTimerLogs.zip";
                zipFile(logPath, zipPath);
                sendEmail(context, address, subject, text, zipPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void sendEmail(Context context, String address, String subject, String text, String attachmentPath) {
        synchronized (FileUtils.class) {
            try {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{address});
                intent.putExtra("android.intent.extra.SUBJECT", subject);
                intent.putExtra("android.intent.extra.TEXT", text);
                intent.setType("text/plain");
                if (attachmentPath != null) {
                    File file = new File(attachmentPath);
                    // The authority comes from the first provider that the app's package declares.
                    // This works only while that provider is the FileProvider serving this file.
                    String authority = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers[0].authority;
                    // setReadable(true, false) makes the zip readable by every user at file level,
                    // not only its owner.
                    file.setReadable(true, false);
                    Uri uri = FileProvider.getUriForFile(context, authority, file);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Let every mail app be able to read the attachment
                    Intent emailIntent = new Intent("android.intent.action.SEND");
                    emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{address});
                    emailIntent.setType("text/plain");
                    // The query uses a second intent carrying only the address and type. Each
                    // matching default activity is granted read access to the uri, while the flag
                    // on the sent intent covers the app actually chosen.
                    for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // With a null attachmentPath, the mail is sent with text only.
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final class ExportTarget {
        public ExportTarget(String packageName, boolean startsWith) {
        }

    }
}
