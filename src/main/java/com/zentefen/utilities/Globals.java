/*
 * Gathers app-wide static helpers behind a private constructor. init resolves the storage root and
 * caches the tablet flag and display density; after that, getDir hands out the fixed
 * subdirectories and copyDirectories can copy their files to external storage. Other helpers
 * escape and unescape HTML entities, strip characters from names, and format durations. Others
 * build a user-agent string and a GUID, report the version and IP address, and drive the vibrator,
 * notification sound and a shared wake lock. Several helpers take their Context from MainManager
 * rather than from a parameter, so that context must be set before they are called.
 */
package com.zentefen.utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zentefen.gui.R;
import com.zentefen.model.MainManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * All state is static and shared across the process; the cached fields stay null, false or zero
 * until init runs.
 */
public class Globals {

    static final String TAG = "Globals";
    /**
     * Returned by createGUID only when building the UUID throws.
     */
    private static final String DEFAULT_GUID = "096F4138-1D4F-2E9D-F952-CA7F21F989BB";
    public static final String COMPANY_INFORMATION_URL = "http://www.company.example";
    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static final String GOOGLE_ID = "YOUR_GOOGLE_PROJECT_ID";
    public static final String TECHNICAL_SUPPORT_URL = "https://support.example/help";

    public static final boolean DEBUG_MODE = true;
    public static final int LOG_MODE = 2;
    public static final boolean PRINT_VIDEO_MODE = false;
    /**
     * Unlike the other mode flags it is not final, so other code can switch it at run time.
     */
    public static boolean TEST_MODE = false;

    // Screen size
    private static boolean sIsTablet = false;
    /**
     * Display density scale from the resources' DisplayMetrics, e.g. 2.0 on a 320 dpi screen; 0
     * until init runs.
     */
    private static float sDensity;

    // Wake lock used to keep the device from going to sleep
    static PowerManager.WakeLock sWakeLock;

    // Flurry analytics initialization state
    private static boolean sIsFlurryInitial = false;

    // Directories
    private static File mDirZentefen, mDirMedia, mDirChapters, mDirImages, mDirSearch, mDirBookmarks,
            mDirRecordingBundles, mDirZentefenRecordings, mDirLog;
    /**
     * Indexes accepted by getDir; each maps to one of the directory fields above.
     */
    public static final int DIR_ZENTEFEN = 0;
    public static final int DIR_MEDIA = 1;
    public static final int DIR_CHAPTERS = 2;
    public static final int DIR_IMAGES = 3;
    public static final int DIR_SEARCH = 4;
    public static final int DIR_BOOKMARKS = 5;
    public static final int DIR_RECORDING_BUNDLES = 6;
    public static final int DIR_ZENTEFEN_RECORDINGS = 7;
    public static final int DIR_LOG = 8;

    private Globals() {
    }

    /**
     * Must run before getDir, isTablet or getDensity, which until then return null, false and 0.
     * The tablet check reads MainManager's context, not the one passed here.
     */
    public static void init(Context context) {
        defineDirectories(context);
        sIsTablet = isTabletFirstTime();
        sDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns true only when the given context holds the permission, e.g. WRITE_EXTERNAL_STORAGE
     * as checked in defineDirectories.
     */
    public static boolean checkPermission(Context context, String permission) {
        ContextCompat.checkSelfPermission(MainManager.getInstance().getContext(), permission);
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the asynchronous system request with request code 0 and returns true at once; the
     * user's answer arrives later through the activity's onRequestPermissionsResult callback, not
     * through this return value.
     */
    public static boolean requestPermission(Activity activity, String[] permission) {
        int PERMISSION_REQUEST = 0;
        ActivityCompat.requestPermissions(activity, permission, PERMISSION_REQUEST);
        return true;
    }

    /**
     * Shape: "Zentefen_Mobile/<versionName> (Android; SDK; release; incremental; lang-COUNTRY)".
     * The version part is omitted if the package lookup fails.
     */
    public static String getUserAgent() {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("Zentefen_Mobile");

        // Any failure while looking up the package is caught, so a string is always returned.
        try {
            Context context = MainManager.getInstance().getContext();
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String clientVersion = pi.versionName;
            userAgent.append("/").append(clientVersion);
        } catch (Exception e) {
            Log.d(TAG, "Failed to get package info", e);
            //return user agent without client version.
        }

        userAgent.append(" (Android; ");
        userAgent.append(Build.VERSION.SDK_INT).append("; ");
        userAgent.append(Build.VERSION.RELEASE).append("; ");
        userAgent.append(Build.VERSION.INCREMENTAL).append("; ");
        // Produces a tag such as en-US; a locale with no country leaves a trailing hyphen, e.g.
        // en-.
        userAgent.append(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        userAgent.append(")");

        return userAgent.toString();
    }

    /**
     * Escapes & first, so the ampersands in the entities added afterwards are not escaped again;
     * e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null becomes an empty string.
     */
    public static String convertToHTML(String orgStr) {
        if (orgStr == null)
            return "";

        return orgStr.replaceAll("&", "&amp;").
                replaceAll("\"", "&quot;").
                replaceAll("'", "&#39;").
                replaceAll("<", "&lt;").
                replaceAll(">", "&gt;");
    }

    /**
     * Decodes &amp; last, so text that reads &amp;lt; becomes &lt; rather than <. Null becomes an
     * empty string.
     */
    public static String convertToPlainText(String orgStr) {
        if (orgStr == null)
            return "";

        // Reverses convertToHTML and also decodes &nbsp; and &#10;, which convertToHTML never
        // produces.
        return orgStr.replaceAll("&quot;", "\"").
                replaceAll("&#39;", "'").
                replaceAll("&nbsp;", " ").
                replaceAll("&lt;", "<").
                replaceAll("&gt;", ">").
                replaceAll("&#10;", "\n").
                replaceAll("&amp;", "&");
    }

    /**
     * Html.fromHtml(String) is deprecated from API 24; FROM_HTML_MODE_LEGACY keeps the older
     * parsing there, so both branches treat the markup alike.
     */
    public static Spanned fromHtml(String htmlString) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Builds on createNanFileName, then drops more punctuation and turns spaces into underscores;
     * e.g. My Song (Live)+1.mp3 becomes My_Song_Live1.mp3.
     */
    public static String createNanHtmlName(String orgName) {
        String name = createNanFileName(orgName);
        name = name.replaceAll(",", "");
        name = name.replaceAll(";", "");
        name = name.replaceAll("'", "");
        name = name.replaceAll("!", "");
        name = name.replaceAll("@", "");
        name = name.replaceAll("#", "");
        // $ and ^ go through replace, which matches literally; passed to replaceAll they would be
        // read as regex anchors and remove nothing.
        name = name.replace("$", "");
        name = name.replaceAll("%", "");
        name = name.replace("^", "");
        name = name.replaceAll("&", "");
        name = name.replaceAll("=", "");
        name = name.replaceAll(" ", "_");
        // (, ) and + are regex metacharacters, so they are removed one occurrence at a time by
        // index instead of through replaceAll.
        int index = name.indexOf('(');
        while (index != -1) {
            name = name.substring(0, index) + name.substring(index + 1);
            index = name.indexOf('(');
        }

        index = name.indexOf(')');
        while (index != -1) {
            name = name.substring(0, index) + name.substring(index + 1);
            index = name.indexOf(')');
        }

        index = name.indexOf('+');
        while (index != -1) {
            name = name.substring(0, index) + name.substring(index + 1);
            index = name.indexOf('+');
        }

        return name;
    }

    /**
     * Throws NullPointerException for a null name, since replaceAll is called on it directly. | is
     * removed with the literal replace because as a regex it would be an empty alternation.
     */
    public static String createNanFileName(String orgName) {
        // In order to create a file we must remove the characters: : / " < > |
        String name = orgName.replaceAll(":", "");
        name = name.replaceAll("/", "");
        name = name.replaceAll("\"", "");
        name = name.replaceAll("<", "");
        name = name.replaceAll(">", "");
        name = name.replace("|", "");
        name = name.replaceAll("\"", "");
        // ? and * are regex quantifiers, so they too are removed one occurrence at a time by
        // index.
        int index = name.indexOf('?');
        while (index != -1) {
            name = name.substring(0, index) + name.substring(index + 1);
            index = name.indexOf('?');
        }

        index = name.indexOf('*');
        while (index != -1) {
            name = name.substring(0, index) + name.substring(index + 1);
            index = name.indexOf('*');
        }

        return name;
    }

    /**
     * Cached by init; false until then.
     */
    public static boolean isTablet() {
        return sIsTablet;
    }

    /**
     * Counts any size bucket other than small, normal or undefined, that is large or xlarge, as a
     * tablet. If MainManager has no context yet, the NullPointerException is caught and the device
     * counts as a phone.
     */
    private static boolean isTabletFirstTime() {
        // check screen size
        boolean isTablet;
        try {
            Context context = MainManager.getInstance().getContext();
            int normalBit = Configuration.SCREENLAYOUT_SIZE_NORMAL;
            int smallBit = Configuration.SCREENLAYOUT_SIZE_SMALL;
            int undefinedBit = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
            int screenSize = context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;

            isTablet = !(screenSize == normalBit || screenSize == smallBit || screenSize == undefinedBit);

        } catch (NullPointerException ex) {
            Log.e(TAG, "isTablet ", ex);
            isTablet = false;
        }

        return isTablet;
    }

    /**
     * True only if some running process with importance FOREGROUND has the package name as its
     * process name; a null process list gives false.
     */
    public static boolean isAppOnForeground(Context context) {
        boolean isOnForeground = false;

        ActivityManager activityManager = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.
                getRunningAppProcesses();
        if (appProcesses == null) {
            return isOnForeground;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                isOnForeground = true;
                break;
            }
        }

        return isOnForeground;
    }

    /**
     * The colour applies only when the window draws system bar backgrounds and is not translucent,
     * hence the two flag changes first; setStatusBarColor itself needs API 21.
     */
    public static void setStatusBarColor(Activity activity) {
        // Set status bar color
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(R.color.blue_900));
    }

    /**
     * Vibrates once for 500 milliseconds using MainManager's context.
     */
    public static void vibrate() {
        Vibrator v = (Vibrator) MainManager.getInstance().getContext().
                getSystemService(Context.VIBRATOR_SERVICE);
        int time = 500;
        v.vibrate(time);
    }

    /**
     * Plays the default notification sound; any failure, such as a null Ringtone, is logged and
     * swallowed.
     */
    public static void notificationSound() {
        try {
            Context context = MainManager.getInstance().getContext();
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();

        } catch (Exception ex) {
            Log.e(TAG, "notificationSound", ex);
        }
    }

    public static float getDensity() {
        return sDensity;
    }

    // Create GUID for app
    public static String createGUID() {
        // The UUID takes the device value as its high 64 bits and the current time in milliseconds
        // as its low 64 bits, so two calls in the same millisecond on one device give the same
        // string.
        String guid = DEFAULT_GUID;
        long iKey = System.currentTimeMillis();
        // Because + binds tighter than <<, deviceID is the DEVICE hash shifted left by the MODEL
        // hash plus 8, and a shift of a long uses only the low six bits of that distance.
        try {
            // Set device id
            long deviceID = (long) Build.DEVICE.hashCode() << Build.MODEL.hashCode() + 8;
            UUID temp = new UUID(deviceID, iKey);
            guid = temp.toString();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create GUID", ex);
        }

        return guid;
    }

    /**
     * Falls back to 0.0.0 when the package is not found; the long format appends .0, e.g. 2.3.1
     * becomes 2.3.1.0.
     */
    public static String getVersion(boolean shortFormat) {
        String hostTypeVer = "0.0.0";
        try {
            Context context = MainManager.getInstance().getContext();
            PackageInfo pInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            hostTypeVer = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.v(TAG, "getVersion", ex);
        }

        if (!shortFormat)
            hostTypeVer = hostTypeVer + ".0";

        return hostTypeVer;
    }

    /**
     * Picks the external storage root only when it is mounted and write permission is granted,
     * otherwise the app's private files directory; all nine directory fields sit under Zentefen in
     * that root.
     */
    private static void defineDirectories(Context context) {
        File root;

        // Define working directory
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = context.getFilesDir();
        }

        // Create required directories
        mDirZentefen = new File(root, "Zentefen");
        // These File objects only name paths; nothing exists on disk until the mkdirs calls below.
        mDirMedia = new File(root, "Zentefen/media");
        mDirChapters = new File(root, "Zentefen/chapters");
        mDirImages = new File(root, "Zentefen/images");
        mDirSearch = new File(root, "Zentefen/search");
        mDirBookmarks = new File(root, "Zentefen/bookmarks");
        mDirRecordingBundles = new File(root, "Zentefen/recording bundles");
        mDirZentefenRecordings = new File(root, "Zentefen/Zentefen recordings");
        boolean result = false;
        // mkdirs also creates the Zentefen parent, so mDirZentefen never needs its own call.
        if (!mDirMedia.exists())
            result = mDirMedia.mkdirs();

        if (!mDirChapters.exists())
            result = mDirChapters.mkdirs();

        if (!mDirImages.exists())
            result = mDirImages.mkdirs();

        if (!mDirSearch.exists())
            result = mDirSearch.mkdirs();

        if (!mDirBookmarks.exists())
            result = mDirBookmarks.mkdirs();

        if (!mDirRecordingBundles.exists())
            result = mDirRecordingBundles.mkdirs();

        if (!mDirZentefenRecordings.exists())
            result = mDirZentefenRecordings.mkdirs();

        // Directory for log files
        mDirLog = new File(root, "Zentefen/log");
        if (!mDirLog.exists())
            result = mDirLog.mkdirs();

        if (!result)
            Log.d(TAG, "fail to create directories");
    }

    /**
     * Copies the top-level files of the chapters, bookmarks, recording bundles, Zentefen
     * recordings and log directories, as resolved by init, into the same layout on external
     * storage; media, images and search are not copied. Does nothing unless external storage is
     * mounted and the write permission is held.
     */
    public static void copyDirectories(Context context) {
        File root;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            root = Environment.getExternalStorageDirectory();

            File dirChapters = new File(root, "Zentefen/chapters");
            File dirBookmarks = new File(root, "Zentefen/bookmarks");
            File dirRecordingBundles = new File(root, "Zentefen/recording bundles");
            File dirZentefenRecordings = new File(root, "Zentefen/Zentefen recordings");

            // mkdirs also creates a missing Zentefen parent; its result is ignored, and a failure
            // only surfaces later as errors logged by copyFile.
            if (!dirChapters.exists()) {
                dirChapters.mkdirs();
            }

            if (!dirBookmarks.exists()) {
                dirBookmarks.mkdirs();
            }

            if (!dirRecordingBundles.exists()) {
                dirRecordingBundles.mkdirs();
            }

            if (!dirZentefenRecordings.exists()) {
                dirZentefenRecordings.mkdirs();
            }

            File[] files;

            // listFiles returns null when the source is not a directory or cannot be read, so that
            // group is skipped; a subdirectory inside it cannot be opened as a stream, and
            // copyFile only logs it.
            files = Globals.getDir(Globals.DIR_CHAPTERS).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File newFile = new File(dirChapters, files[i].getName());
                    copyFile(files[i], newFile);

                }
            }

            files = Globals.getDir(Globals.DIR_BOOKMARKS).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File newFile = new File(dirBookmarks, files[i].getName());
                    copyFile(files[i], newFile);
                }
            }

            files = Globals.getDir(Globals.DIR_RECORDING_BUNDLES).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File newFile = new File(dirRecordingBundles, files[i].getName());
                    copyFile(files[i], newFile);
                }
            }

            files = Globals.getDir(Globals.DIR_ZENTEFEN_RECORDINGS).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File newFile = new File(dirZentefenRecordings, files[i].getName());
                    copyFile(files[i], newFile);
                }
            }

            // Directory for log files
            File dirLog = new File(root, "Zentefen/log");
            if (!dirLog.exists())
                dirLog.mkdirs();

            files = Globals.getDir(Globals.DIR_LOG).listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File newFile = new File(dirLog, files[i].getName());
                    copyFile(files[i], newFile);
                }
            }
        }
    }

    /**
     * Streams the whole file in 1 KB chunks, creating or truncating destFile; read returns -1 at
     * end of file, which ends the loop. Errors are logged, not thrown.
     */
    public static void copyFile(File sourceFile, File destFile) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }

        } catch (IOException ex) {
            Log.e(TAG, "copyFile", ex);

        } finally {
            // Runs whether or not the copy succeeded, closing whichever streams were opened.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException ex) {
                Log.e(TAG, "copyFile2", ex);
            }
        }
    }

    /**
     * Any index other than the DIR_ constants, including DIR_ZENTEFEN, returns the root Zentefen
     * directory.
     */
    public static File getDir(int index) {
        // Returns null for any index before init has run.
        File dir;

        switch (index) {
            case DIR_MEDIA:
                dir = mDirMedia;
                break;

            case DIR_CHAPTERS:
                dir = mDirChapters;
                break;

            case DIR_IMAGES:
                dir = mDirImages;
                break;

            case DIR_SEARCH:
                dir = mDirSearch;
                break;

            case DIR_BOOKMARKS:
                dir = mDirBookmarks;
                break;

            case DIR_RECORDING_BUNDLES:
                dir = mDirRecordingBundles;
                break;

            case DIR_ZENTEFEN_RECORDINGS:
                dir = mDirZentefenRecordings;
                break;

            case DIR_LOG:
                dir = mDirLog;
                break;

            default:
                dir = mDirZentefen;
                break;
        }
        return dir;
    }

    /**
     * Accepts the arguments but does nothing.
     */
    public static void onFlurryEvent(String eventName, String param, String value) {
        // Flurry implementation is disabled
    }

    /**
     * True if the device reports either the back-facing camera feature or the front camera
     * feature.
     */
    public static boolean checkCameraHardware() {
        Context context = MainManager.getInstance().getContext();
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * One SCREEN_DIM wake lock is created lazily and reused. Wake locks are reference-counted by
     * default, so each call with true must be matched by a call with false before the screen may
     * dim and sleep; release is skipped when the lock is not held.
     */
    @SuppressLint("Wakelock")
    public static void blockSleepMode(boolean block) {
        if (block) {
            if (sWakeLock == null) {
                Context context = MainManager.getInstance().getContext();
                PowerManager powerManager = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                sWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                        "tag");
            }

            sWakeLock.acquire();

        } else {
            if (sWakeLock != null && sWakeLock.isHeld())
                sWakeLock.release();
        }
    }

    /**
     * Walks interfaces and their addresses in order and stops at the first non-loopback IPv4
     * address. deviceIp is overwritten with each address examined, so when none matches it holds
     * the last one seen; a SocketException yields an empty string.
     */
    public static String getLocalIpAddress() {
        String deviceIp = "";
        try {
            boolean lookingForIP = true;

            for (Enumeration en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements() && lookingForIP; ) {

                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {

                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    deviceIp = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(deviceIp)) {
                        lookingForIP = false;
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            deviceIp = "";
            Log.e(TAG, "Fail getLocalIpAddress ", ex);
        }

        return deviceIp;
    }

    /**
     * Takes milliseconds. Example: 3725400 rounds to 3725 s, giving seconds 5, minutes 2 and hours
     * 1, so 1:02:05. Under an hour the result is MM:SS, e.g. 59600 rounds to 60 s and gives 01:00.
     */
    public static String intForTime(int time) {
        // Round milliseconds to seconds, then reuse the variable for hours
        time = (time + 500) / 1000;
        int seconds = time % 60;
        int minutes = time / 60 % 60;
        // Java's / and % keep the sign of a negative time, so -1500 ms becomes -1 s with seconds
        // -1 and minutes 0, which the middle branch prints as -00:01.
        if (minutes < 0 && seconds < 0) {
            seconds = -seconds;
        }

        time = time / 3600;
        return time > 0 ? String.format(Locale.US, "%d:%02d:%02d", new Object[]{Integer.valueOf(time), Integer.valueOf(minutes), Integer.valueOf(seconds)}) : (time == 0 && minutes == 0 && seconds < 0 ? String.format(Locale.US, "%s%02d:%02d", new Object[]{"-", Integer.valueOf(minutes), Integer.valueOf(-seconds)}) : String.format(Locale.US, "%02d:%02d", new Object[]{Integer.valueOf(minutes), Integer.valueOf(seconds)}));
    }

    /**
     * formatElapsedTime gives MM:SS below an hour and H:MM:SS from an hour up; dropping one
     * leading zero turns 65 s from 01:05 into 1:05 and 5 s into 0:05.
     */
    public static String secondsForTimeFormat(long duration) {
        String timeLeft;

        timeLeft = DateUtils.formatElapsedTime(duration);
        if (timeLeft.startsWith("0"))
            timeLeft = timeLeft.substring(1);

        return timeLeft;
    }

    // Format seconds as HH:MM:SS
    public static String secondsForHHMMSS(int duration) {
        // Hours are not wrapped and may exceed two digits, e.g. 3725 gives 01:02:05 and 360000
        // gives 100:00:00.
        int sec = duration % 60;
        int min = duration / 60 % 60;
        if (min < 0 && sec < 0)
            sec = -sec;

        int hour = duration / 3600;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
    }

    // Format seconds, rounded to the nearest minute, as hours and minutes
    public static String secondsForHHMM(int duration) {

        // Adding 30 rounds to the nearest minute before any division, and negative sums clamp to
        // zero. So 5370 becomes 5400, giving 1:30, while 89 becomes 119, giving 0:01.
        duration += 30;
        if (duration < 0)
            duration = 0;

        String timeToShow;
        if (duration >= 3600) {
            timeToShow = Integer.toString(duration / 3600);
            duration -= (duration / 3600) * 3600;

        } else
            timeToShow = "0";

        // Minutes below 10 get a leading zero; hours are never padded.
        if (duration / 60 >= 10)
            timeToShow += (":" + duration / 60);
        else
            timeToShow += (":0" + duration / 60);

        return timeToShow;
    }

    // Get Flurry initial status
    public static boolean isFlurryInitial() {
        return sIsFlurryInitial;
    }

    // Set Flurry initial status
    public static void setFlurryInitial(boolean isFlurryInitial) {
        // Nothing in this class sets the flag by itself; it changes only through this setter.
        Globals.sIsFlurryInitial = isFlurryInitial;
    }
}
