/*
 * Holds process-wide state for a multi-timer app: the running timers, the current group, a
 * cumulative elapsed-time total, settings read from two SharedPreferences files, and caches that
 * link sound URIs, titles and validity. onCreate has to run first, because it sets up the
 * error-log directory, creates the maps and the timer list, opens configPrefs and statePrefs,
 * migrates old keys, and loads the elapsed total and the user-added sound URIs; later methods rely
 * on those fields being set. Running timers are saved as one joined id string under RUNNING_TIMERS
 * and rebuilt by recoverRunningTimers. The speech announcer, sound manager, icon provider and
 * alarm controller are only created when first requested.
 */
package org.mivinia.multitimer;

import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import app.debug.ErrorLog;
import app.debug.SpeechAnnouncer;
import app.debug.TimerLog;
import app.ui.NotificationIconProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class MultiTimerApplication extends MultiDexApplication {

    /**
     * Created on first use by getSoundManager; onCreate sets it back to null.
     */
    public AlarmSoundManager soundManager = null;

    public SpeechAnnouncer speechAnnouncer = null;

    /**
     * Static, so onCreate can compare the stored setting with the value held before and only open
     * or close the log files when it changes.
     */
    public static boolean loggingEnabled = false; // settings

    public boolean isServiceBound = false;
    public boolean isInitialized = false;

    public MultiTimerService timerService = null;

    public NotificationIconProvider iconProvider = null;
    public MultiTimerBase timerBase = null;
    public List<TimerWidget> timers = null; // running timers

    public boolean isTimerLoaded = false;
    /**
     * configPrefs holds settings and the elapsed total; statePrefs holds per-timer state, the
     * group list and the current group. Both are assigned in onCreate.
     */
    public SharedPreferences configPrefs = null;
    public SharedPreferences statePrefs = null;

    public static final Uri PREF_URI = Uri.parse("content://org.mivinia.multitimerfree.PREF");

    /**
     * Milliseconds, kept no higher than 359,999,999 by addElapsedTime.
     */
    public long totalElapsedTime = 0;

    public AlarmController alarmController = null;
    /** The ended timers of the ended-timers notice (id 998), shared by the activity and the background instance. */
    public ArrayList<MultiTimerBase.HistoryEntry> endedLogList = new ArrayList<MultiTimerBase.HistoryEntry>();
    public ArrayList<String> alarmFeed = new ArrayList<String>();

    public String currentGroupName = null;
    /**
     * Localized name that resolveGroupName uses in place of MultiTimerBase.DEFAULT_GROUP.
     */
    public String defaultGroupName = null;

    public boolean convertTimeEnabled = true; // settings

    public boolean convertHtml = false; // settings
    public boolean eventLoggingDisabled = false; // settings
    /**
     * Clamped to 0..20000 in onCreate and passed to AlarmController.maxEvents.
     */
    public int maxEventLogEntries = 1000; // settings

    /**
     * API 33 and later use the audio-media read permission; earlier releases use external storage
     * read.
     */
    public static final String READ_AUDIO_PERMISSION = Build.VERSION.SDK_INT >= 33 ?
            "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";

    /**
     * Saturating add. Example: 359,990,000 plus 20,000 gives 360,010,000, which is clamped to
     * 359,999,999 (99:59:59.999).
     */
    public final synchronized void addElapsedTime(long msec) {
        if(totalElapsedTime == 359999999L) {
            return; // already at the limit
        }
        totalElapsedTime += msec;

        if(totalElapsedTime > 359999999L) {
            totalElapsedTime = 359999999L; // capped just below 100 hours
        }
    }

    /**
     * The stored string holds the URIs joined by the literal separator "#  ,;&". That separator
     * has no regex metacharacters, so split cuts on it exactly as written.
     */
    public final void loadAddedUris() {
        String uriList = configPrefs.getString("rp2_added_uri_list", null);

        if(uriList == null) return;

        String uris[] = uriList.split("#  ,;&");

        if(uris.length > 0) {
            // Arrays.asList is fixed-size, so the entries are copied into an ArrayList that addUri
            // and removeAddedUri can resize.
            addedUriList = new ArrayList<>(Arrays.asList(uris));
            // Entries can only be checked when the audio read permission is granted
            if(isPermissionGranted()) removeInvalidUris();
        }
    }

    /**
     * Joins the entries with the same separator that loadAddedUris splits on, with none after the
     * last one. For example, ["a","b"] becomes "a#  ,;&b". An empty list leaves the string null,
     * and the key is removed.
     */
    public final void saveAddedUris() {
        if(addedUriList == null) return;

        String uriListStr = null;

        for(int i = 0; i < addedUriList.size(); i++) {
            if(uriListStr == null) {
                uriListStr = (String) addedUriList.get(i);
            }
            else {
                uriListStr = new StringBuilder(uriListStr).append((String) addedUriList.get(i)).toString();
            }
            if(i != addedUriList.size() - 1) {
                uriListStr += "#  ,;&";
            }
        }

        SharedPreferences.Editor ed = configPrefs.edit();

        if(uriListStr != null && uriListStr.length() > 0) {
            ed.putString("rp2_added_uri_list", uriListStr);
        }
        else { // == null or uriListStr.length() == 0
            ed.remove("rp2_added_uri_list");
        }
        ed.apply();
    }

    /**
     * Synchronized on the application, like the other state writers, so that concurrent saves do
     * not interleave.
     */
    public final synchronized void saveRunningTimers() {
        SharedPreferences.Editor ed = statePrefs.edit();

        String runningTimeId = new String();

        for(int i=0; i < timers.size(); i++) {
            TimerWidget tw = timers.get(i);
            if(tw.state == TimerWidget.TimerState.STARTED) {
                // Only STARTED timers are written. With none started an empty string is stored,
                // which recoverRunningTimers reads as "nothing to recover" rather than as an
                // absent key.
                runningTimeId += tw.getTimerId();
                if(i != timers.size() - 1) {
                    runningTimeId += MultiTimerBase.ID_SEPARATOR;
                }
            }
        }
        ed.putString("RUNNING_TIMERS", runningTimeId);
        ed.apply();
    }

    /**
     * dataChanged tells the backup service that the preference files registered by
     * MultiTimerBackupAgent have changed, so a backup gets scheduled.
     */
    public final synchronized void saveTotalElapsedTime() {
        SharedPreferences.Editor ed = configPrefs.edit();
        ed.putLong("total_elapsed_time", totalElapsedTime);
        ed.apply();

        BackupManager.dataChanged(this.getPackageName());
    }

    public final synchronized void loadTotalElapsedTime() {
        totalElapsedTime = configPrefs.getLong("total_elapsed_time", 0);
    }

    public final synchronized void resetTotalElapsedTime() {
        totalElapsedTime = 0;
    }

    public final synchronized void clearCurrentGroupName() {
        currentGroupName = null;
        SharedPreferences.Editor ed = statePrefs.edit();
        ed.remove("CUR_GNAME");
        ed.apply();
    }

    /**
     * A null name or the name already current is ignored, so repeated calls write nothing and
     * trigger no backup.
     */
    public final synchronized void setCurrentGroupName(String groupName) {

        if(groupName != null && !groupName.equals(currentGroupName)) {
            currentGroupName = groupName;

            SharedPreferences.Editor ed = statePrefs.edit();
            ed.putString("CUR_GNAME", groupName);
            ed.apply();

            BackupManager.dataChanged(this.getPackageName());
        }
    }

    /**
     * Log Files Directory Initialize
     *  */
    public final void initLogDirectory() {
        // Locks on TimerLog.class, as closeLogFiles does. Only the first call after the directory
        // was null sets it up. After closeLogFiles resets it, the next call does the setup again.
        String mdir = MultiTimerBase.getDataDirectory(this);
        synchronized (TimerLog.class) {
            if(TimerLog.logDirectory == null) {
                TimerLog.logDirectory = mdir;
                File file = new File(TimerLog.logDirectory);
                if(!file.exists()) {
                    file.mkdir();
                }
                if(TimerLog.timeFormat == null) {
                    TimerLog.timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS - ", Locale.ENGLISH);
                }
                if(TimerLog.timeFormatLong == null) {
                    TimerLog.timeFormatLong = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
                }
            }
        }
    }

    public final void pauseAlarms() {
        if(alarmController != null) {
            alarmController.reset();
        }
    }

    /**
     * The reference is dropped so that the next getAlarmController builds a new controller, which
     * trims and reloads its file again.
     */
    public final void releaseAlarms() {
        if(alarmController != null) {
            alarmController.closeWriter();
        }
        alarmController = null;
    }

    /**
     * Drops only entries whose status is INVALID. NO_PERMISSION entries stay so they can be
     * checked again. Statuses can come from the uriValidity cache, and the list is saved only when
     * its size changed.
     */
    public final void removeInvalidUris() {

        if(addedUriList == null || addedUriList.size() == 0) return;

        int num = addedUriList.size();
        Iterator iterator = addedUriList.iterator();
        while(iterator.hasNext()) {

            String uriStr = (String) iterator.next();

            UriStatus uStatus = this.getUriStatus(uriStr);

            if(uStatus == UriStatus.INVALID) {
                // Removing through the iterator keeps the loop from throwing
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        if(num != addedUriList.size()) {
            saveAddedUris();
        }
    }

    public final synchronized String getCurrentGroupName() {
        return currentGroupName;
    }

    /**
     * Other names pass through unchanged.
     */
    public final String resolveGroupName(String groupName) {
        return groupName.equals(MultiTimerBase.DEFAULT_GROUP) ? defaultGroupName : groupName;
    }

    /**
     * ==============================================================
     *                        MediaStore/Media.Cursor
     * ==============================================================
     */

    public enum UriStatus {
        /**
         * NO_PERMISSION means the media query threw SecurityException. checkUriStatus does not
         * cache it.
         */
        VALID, INVALID, NO_PERMISSION
    }

    /**
     * Raw list of URI strings. It stays null until loadAddedUris finds stored entries or addUri
     * adds the first one.
     */
    public ArrayList addedUriList = null;

    /**
     * Paired caches kept in step by the title lookups; created in onCreate.
     */
    public HashMap<String,Uri> titleToUri = null;
    public HashMap<Uri,String> uriToTitle = null;
    public HashMap<Uri,UriStatus> uriValidity = null;

    /**
     * Only INVALID is rejected, so a URI that cannot be read yet for lack of permission is still
     * stored.
     */
    public final void addUri(Uri uri) {

        if(addedUriList == null) addedUriList = new ArrayList();

        UriStatus uStatus = checkUriStatus(false, uri);

        if(uStatus == UriStatus.INVALID) return;

        addedUriList.add(uri.toString());
        saveAddedUris();
    }

    /**
     * Clears the URI from the validity and both title caches so that a later add queries the
     * provider again.
     */
    public final void removeAddedUri(String uriString) {
        if(uriString == null || addedUriList == null) return;

        Uri uri = Uri.parse(uriString);

        uriValidity.remove(uri);

        String title = uriToTitle.remove(uri);
        if(title != null) titleToUri.remove(title);

        if(addedUriList.remove(uriString)) saveAddedUris();
    }

    public final NotificationIconProvider getIconProvider() {
        if(iconProvider == null) {
            iconProvider = new NotificationIconProvider(this);
        }
        return iconProvider;
    }

    /**
     * The cache comes first. If the ringtone cannot be loaded, null is returned and nothing is
     * cached, so the next call tries again.
     */
    public final String loadRingtoneTitle(Uri uri) {

        String title = uriToTitle.get(uri);

        if(title != null) {
            return title;
        }
        Ringtone ringtone = null;
        try {
            ringtone = RingtoneManager.getRingtone(this, uri);
        }
        catch(SecurityException se) {
            // no read permission for the media provider
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        if(ringtone != null) {
            title = ringtone.getTitle(this);
            titleToUri.put(title, uri);
            uriToTitle.put(uri, title);
        }
        return title;
    }

    public final UriStatus getUriStatus(String uriString) {
        if(uriString == null) return UriStatus.INVALID;
        Uri uri = Uri.parse(uriString);
        return checkUriStatus(false, uri);
    }

    /**
     * With check true the cache is skipped. VALID needs a row whose DATA path exists on disk. A
     * missing row, a null path or a missing file, a null cursor, or a non-security exception all
     * give INVALID, and that result is cached.
     */
    public final UriStatus checkUriStatus(boolean check, Uri uri) {
        if(uri == null) return UriStatus.INVALID;

        if(!check && uriValidity.containsKey(uri)) {
            return uriValidity.get(uri);
        }

        UriStatus uStatus = UriStatus.INVALID;

        ContentResolver contentResolver = getContentResolver();
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE
        };

        try {
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            if(cursor != null) {
                UriStatus found = UriStatus.INVALID;
                if(cursor.moveToFirst()) {
                    String fileFullPath = cursor.getString(0);
                    String title = cursor.getString(1);

                    if(fileFullPath != null) {
                        File file = new File(fileFullPath);
                        if(file.exists()) {
                            found = UriStatus.VALID;
                        }
                    }

                    // A title already cached for this URI is kept, so the title that came first
                    // wins.
                    if(title != null && !uriToTitle.containsKey(uri)) {
                        uriToTitle.put(uri, title);
                        titleToUri.put(title, uri);
                    }
                }
                cursor.close();
                uStatus = found;
            }
        }
        catch(SecurityException se) {
            se.printStackTrace();

            ErrorLog.writeLine("MultiTimerApplication:isValidUri() " +Log.getStackTraceString(se));

            uStatus = UriStatus.NO_PERMISSION;
        }
        catch(Exception ex) {
            ex.printStackTrace();

            android.support.v4.media.StringHelpers.logError(ex, new StringBuilder("MultiTimerApplication:isValidUri() "));
        }

        // a missing permission is not cached, so the check is retried later
        if(uStatus != UriStatus.NO_PERMISSION) {
            uriValidity.put(uri, uStatus);
        }
        return uStatus;
    }

    public final String getRingtoneTitle(String uriStr) {

        try {
            // A null or empty string returns null before parsing.
            if(uriStr == null || uriStr.length() <= 0) return null;

            Uri uri = Uri.parse(uriStr);

            if(uri == null) return null;

            return loadRingtoneTitle(uri);
        }
        catch(Exception ex) {
            ex.printStackTrace();

            android.support.v4.media.StringHelpers.logError(ex, new StringBuilder("MultiTimerApplication:getRingtoneTitle() "));
        }
        return null;
    }

    /*
     * Updates titleToUri,uriToTitle
     */
    public final Uri findRingtoneUri(String title, boolean check) {
        // With check false a cached title returns at once. Otherwise only ringtone-type entries
        // are scanned, and the first exact title match gives the URI, which is stored in both
        // caches.
        if(!check) {
            Uri uriCached = titleToUri.get(title);
            if(uriCached != null) return uriCached;
        }

        String uriString = null;

        if(title != null) {
            try {
                RingtoneManager manager = new RingtoneManager(this);
                manager.setType(RingtoneManager.TYPE_RINGTONE);
                Cursor cursor = manager.getCursor();

                while(cursor.moveToNext()) {
                    // Guards the read of TITLE_COLUMN_INDEX on cursors with too few columns.
                    if(cursor.getColumnCount() > 2) {
                        String mTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                        if(mTitle != null && mTitle.equals(title)) {
                            uriString = manager.getRingtoneUri(cursor.getPosition()).toString();
                            break;
                        }
                    }
                }
                cursor.close();
            }
            catch(SecurityException se) {
                uriString = null;
            }
            catch(Exception ex) {
                ex.printStackTrace();

                android.support.v4.media.StringHelpers.logError(ex, new StringBuilder("MultiTimerApplication:getRingtoneUriString() "));
                uriString = null;
            }
        }

        if(uriString == null) return null;

        Uri uri = Uri.parse(uriString);

        if(uri != null) {
            titleToUri.put(title, uri);
            uriToTitle.put(uri, title);
        }

        return uri;
    }

    public static String getHelpUrl(Context context) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Only a Japanese locale keeps its own language code. Every other locale gets the English
        // pages.
        if(!language.equals("ja")) {
            language = "en";
        }
        return "https://help.example/android/MultiTimer/docs/help/ver_1/" + language + "/" ;
    }
    public static boolean isDeviceModel(String model) {
        // An empty model name never matches. Any other name must equal Build.MODEL exactly.
        if(model.length()==0) return false;
        try {
            if(Build.MODEL.equals(model)) return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * ==============================================================
     *                      Application Base
     * ==============================================================
     */
    @Override
    public final void onCreate() {

        super.onCreate();

        // Set up first so that ErrorLog writes made later in onCreate, such as those from
        // checkUriStatus via loadAddedUris, have a directory to write to.
        String errorLogDir = MultiTimerBase.getDataDirectory(this);
        synchronized (ErrorLog.class) {
            if(ErrorLog.logDirectory == null) {
                ErrorLog.logDirectory = errorLogDir;
                File file = new File(ErrorLog.logDirectory);
                if(!file.exists()) {
                    file.mkdir();
                }
                if(ErrorLog.timeFormat == null) {
                    ErrorLog.timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS - ", Locale.ENGLISH);
                }
                if(ErrorLog.timeFormatLong == null) {
                    ErrorLog.timeFormatLong = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
                }
            }
        }

        // Notification channels exist from API 26 on.
        if(Build.VERSION.SDK_INT >= 26) {
            SystemEventHandler.createNotificationChannels(this);
        }

        timers = new ArrayList<>();
        titleToUri = new HashMap<>();
        uriToTitle = new HashMap<>();
        uriValidity = new HashMap<>();
        soundManager = null;
        speechAnnouncer = null;

        configPrefs = getSharedPreferences("multitimer_config_data_001", MODE_PRIVATE);
        statePrefs = getSharedPreferences("multitimer_pref_001", MODE_PRIVATE);


        boolean wasLoggingEnabled = loggingEnabled;
        loggingEnabled = configPrefs.getBoolean("e_l", false);
        if(loggingEnabled != wasLoggingEnabled) {
            if(loggingEnabled) {
                initLogDirectory();
            }
            else {
                closeLogFiles();
            }
        }

        defaultGroupName = getString(R.string.default_group_name);

        eventLoggingDisabled = configPrefs.getBoolean("u_o_e_l", false);

        // Stored as a string. Text that is not a number becomes 0, and values are clamped: "50000"
        // becomes 20000 and "-5" becomes 0.
        String logEntry = configPrefs.getString("max_event_logging", "1000");
        int maxEntry;
        try {
            maxEntry = Integer.parseInt(logEntry);
        }
        catch(Exception ex) {
            Log.e("MultiTimerApplication", "Failed to get EVENT_LOGGING: ", ex);
            maxEntry = 0;
        }
        if(maxEntry < 0) {
            maxEntry = 0;
        }
        else if(maxEntry > 20000) {
            maxEntry = 20000;
        }
        maxEventLogEntries = maxEntry;


        String currentVersion = configPrefs.getString("CURRENT_VERSION", null);

        // A plain string comparison of version names, used to decide whether the pre-4.1.0 group
        // names need migrating.
        if(currentVersion != null && currentVersion.compareTo("4.1.0")  < 0) {
            MultiTimerBase.migrateGroupNames(statePrefs, defaultGroupName);
        }

        // Migrate old preference keys to their current ones
        if(configPrefs.contains("over_lock")) {

            // The legacy boolean maps to 2 when true and 1 when false. That number is converted
            // and stored as a string under show_o_l_m, and the old key is removed so this runs
            // only once.
            boolean over_lock = configPrefs.getBoolean("over_lock", true);
            SharedPreferences.Editor ed = configPrefs.edit();
            ed.remove("over_lock");
            int v = over_lock ? 2 : 1;

            ed.putString("show_o_l_m", String.valueOf(androidx.recyclerview.widget.EnumHelpers.ordinal(v)));
            ed.apply();
        }

        if(configPrefs.contains("no_confirm_allstopreset")) {
            // One legacy flag is split into two keys that both get its value.
            boolean cl = configPrefs.getBoolean("no_confirm_allstopreset", false);
            SharedPreferences.Editor ed = configPrefs.edit();
            ed.remove("no_confirm_allstopreset");
            ed.putBoolean("no_confirm_allstop", cl);
            ed.putBoolean("no_confirm_allreset", cl);
            ed.apply();
        }


        currentGroupName = statePrefs.getString("CUR_GNAME", null);

        if(TimerLog.isEnabled()) {
            TimerLog.log("main", "Recovered Current Group="+currentGroupName);
        }

        convertTimeEnabled = configPrefs.getBoolean("e_t_conv", true);
        convertHtml = configPrefs.getBoolean("e_t_html_c", false);

        loadTotalElapsedTime(); // overall timer value
        // Replaces the plain list made above with a synchronized wrapper.
        timers = Collections.synchronizedList(new ArrayList<TimerWidget>());

        // Comes last because it needs configPrefs, the URI maps and, through ErrorLog, the log
        // directory.
        loadAddedUris();

    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
    }

    /**
     * The map is cleared and the directory reset even if a close throws, so the next
     * initLogDirectory starts fresh.
     */
    public static void closeLogFiles() {
        synchronized (TimerLog.class) {
            try {
                for(Map.Entry<String, FileOutputStream> entry : TimerLog.streams.entrySet()) {
                    entry.getValue().close();
                }
            }
            catch(IOException ex) {
            }
            TimerLog.streams.clear();
            TimerLog.logDirectory = null;
        }
    }

    public final List<TimerWidget> getTimers() {
        return timers;
    }

    public final int getTimerCount() {
        return timers == null ? 0 : timers.size();
    }

    /**
     * Without force, a non-empty list is left as it is. A missing key triggers the legacy
     * migration. A non-empty id list is rebuilt with the STARTED timers of known groups. An empty
     * string recovers nothing and saves nothing.
     */
    public final void recoverRunningTimers(Context context, boolean force) {

        if (TimerLog.isEnabled())
            TimerLog.log("main", "recoverRunningTimers() - force=" + currentGroupName);

        if (timers != null && timers.size() > 0 && !force) {
            return;
        }
        timers.clear();

        String timerIdList = statePrefs.getString("RUNNING_TIMERS", null);
        boolean forcesave = false;

        if (timerIdList == null) {
            String versionNumber = configPrefs.getString("CURRENT_VERSION", null);

            if (versionNumber != null && versionNumber.compareTo("4.1.0") < 0) {

                timers.clear();

                String GNAME_KEY = "CUR_GNAME";
                // The legacy format kept one id list per group, so only the saved current group is
                // read, with the default group as the fallback.
                String gname = statePrefs.getString(GNAME_KEY, MultiTimerBase.DEFAULT_GROUP);

                String key = MultiTimerBase.groupPrefKey(gname);
                String groupTimerIds = statePrefs.getString(key, null);

                if(groupTimerIds != null && groupTimerIds.length() > 0) {
                    StringTokenizer tokenizer = new StringTokenizer(groupTimerIds, MultiTimerBase.ID_SEPARATOR);
                    while(tokenizer.hasMoreTokens()) {

                        String timerId = tokenizer.nextToken();
                        TimerWidget twidget = new AlarmTimerWidget(context, timerId, false);
                        twidget.recoverData(statePrefs, false);
                        // Timers loaded without the current group are saved with it.
                        if(twidget.group == null || !twidget.group.equals(gname))
                            twidget.saveGroup(statePrefs, gname);

                        // Add running timers which have some remaining time.
                        if(twidget.getState() == TimerWidget.TimerState.STARTED && twidget.getRemainingTime() > 0) {

                            timers.add(twidget);
                        }
                    }
                }
                // store the recovered list in the current format
                forcesave = true;
            }
            else {
                return;
            }
        }
        else if(timerIdList.length() > 0) {
            List<String> groups = new ArrayList<String>();
            // Group names are joined by '^'. When none are known the method returns without
            // saving.
            String gnames = statePrefs.getString("GNAME_LIST", null);

            if(gnames != null) {
                StringTokenizer tokenizer = new StringTokenizer(gnames, "^");
                while(tokenizer.hasMoreTokens()) {
                    groups.add(tokenizer.nextToken());
                }
            }
            if(groups.size()==0) return;

            boolean showElapsed = configPrefs.getBoolean("show_elapsed_time", false);

            StringTokenizer tokenizer = new StringTokenizer(timerIdList, MultiTimerBase.ID_SEPARATOR);
            while(tokenizer.hasMoreTokens()) {

                String timerId = tokenizer.nextToken();
                TimerWidget twidget = new AlarmTimerWidget(context, timerId, showElapsed);
                twidget.recoverData(statePrefs, false);

                // An id whose timer is not STARTED or whose group no longer exists is dropped.
                // forcesave then rewrites the stored list without it.
                if(twidget.state == TimerWidget.TimerState.STARTED && groups.contains(twidget.group)) {

                    timers.add(twidget);
                    twidget.getTimerId();

                    if(TimerLog.isEnabled()) {
                        String msg = new StringBuilder("recoverRunningTimers()").
                                append(" - Added To The List. id=").append(twidget.getTimerId()).toString();

                        TimerLog.log("main", msg);
                    }
                }
                else if(!forcesave) forcesave = true;
            }
        }
        if(forcesave) saveRunningTimers();
    }

    /**
     * ==============================================================
     *              TimerWidget Event Handling
     * ==============================================================
     */
    public final synchronized SpeechAnnouncer getSpeechAnnouncer(SpeechAnnouncer.ResultCallback controller) {
        if(speechAnnouncer == null) {
            speechAnnouncer = new SpeechAnnouncer(this);
            speechAnnouncer.initEngine(controller);
        }
        else {
            if(speechAnnouncer.requestState(controller)==1) {
                speechAnnouncer = new SpeechAnnouncer(this);
                speechAnnouncer.initEngine(controller);
            }
        }
        return speechAnnouncer;

    }

    public final synchronized AlarmSoundManager getSoundManager() {
        if(soundManager == null) {
            soundManager = new AlarmSoundManager(this);
        }
        return soundManager;
    }

    /**
     * Returns null while event logging is disabled. On first creation the limit is applied, and
     * the events are reloaded if trimFile reports true.
     */
    public final AlarmController getAlarmController() {

        if(eventLoggingDisabled) {
            return null;
        }

        if(alarmController == null) {
            alarmController = new AlarmController(this);
            alarmController.maxEvents = maxEventLogEntries;
            boolean trim = alarmController.trimFile();
            if(trim) alarmController.reloadEvents();
        }
        return alarmController;
    }


    /**
     * Opens the same file as configPrefs, looked up again on each call.
     */
    public final SharedPreferences getConfigPrefs() {
        return getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE);
    }

    /**
     * A failed query counts as ignored (true).
     */
    public final boolean isBatteryOptimizationIgnored() {
        PowerManager pmw = (PowerManager) getSystemService(POWER_SERVICE);
        boolean result = true;

        try {
            result = pmw.isIgnoringBatteryOptimizations(this.getPackageName());
        }
        catch(Exception ex) {
            result = true;
            ex.printStackTrace();
        }
        return result;
    }

    public final boolean isPermissionGranted() {

        try {
            // 0 is PackageManager.PERMISSION_GRANTED. Any exception counts as not granted.
            return ContextCompat.checkSelfPermission(this, READ_AUDIO_PERMISSION) == 0;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            android.support.v4.media.StringHelpers.logError(ex, new StringBuilder("MultiTimerBase:isPermissionGranted()"));
            return false;
        }
    }

}
