/*
 * Mirrors android.util.Log so each call both goes to logcat and, once init has opened a writer, is
 * appended to a rotating log file as one tab-separated line of level letter, timestamp, tag and
 * message, plus a stack trace when one is given. init must run first; until then sOut is null and
 * only logcat gets output. Error and wtf calls also flush the file at once and report to
 * FlurryAgent.onError, while the other levels stay in the writer's buffer until something flushes
 * it.
 */
package com.zentefen.utilities;

import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
    static final String TAG = "Log";
    private static final String LOG_FILE = "log_file";
    /**
     * The highest index kept, so files log_file0.txt through log_file3.txt can exist at once.
     */
    private static final int NUMBER_OF_FILES = 3;

    /**
     * Shared by all logging methods; null means file output is off.
     */
    private static PrintWriter sOut; // start as NULL - will not print to file

    // don't create instances
    private Log() {
    }

    public static void init() {
        // Installs the app-wide handler for uncaught exceptions before the log files are touched.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        // delete last LOG_FILE and rename the other log files
        File file = new File(Globals.getDir(8), LOG_FILE + NUMBER_OF_FILES + ".txt");
        if (!file.delete()) {
        	Log.w(TAG, "cannot delete file " + file.getName());
        }
        // Shifts from the top index down so no rename overwrites a file not yet moved: with 3,
        // file2 becomes file3, then 1 becomes 2, then 0 becomes 1, leaving index 0 free.
        for (int i = NUMBER_OF_FILES - 1; i >= 0; i--) {
            file = new File(Globals.getDir(8), LOG_FILE + i + ".txt");
            if (file.isFile()) {
                File file1 = new File(Globals.getDir(8) + "/" + LOG_FILE + (i + 1) + ".txt");
                if (!file.renameTo(file1)) {
                	Log.w(TAG, "cannot rename file " + file.getName());
                }
            }
        }

        // create new log file
        File logFile = new File(Globals.getDir(8), LOG_FILE + 0 + ".txt");
        // Runs again on a repeat init too, because file 0 was just renamed away; the old writer is
        // closed first so it is not left open.
        if (!logFile.exists() || sOut == null) {
            if (sOut != null) {
                sOut.close();
                sOut = null;
            }
            try {
                // Opening and closing a stream creates the file, or empties it, before the
                // PrintWriter opens it.
                OutputStream out = new FileOutputStream(logFile);
                out.close();
                sOut = new PrintWriter(logFile);
            } catch (IOException e) {
                // If the first open fails, the file is opened again and created explicitly; a
                // second failure returns with sOut still null, so logging goes to logcat only.
                e(TAG, "init " + e.getMessage() + ", mIndexFile.canWrite " + logFile.canWrite());
                try {
                    sOut = new PrintWriter(logFile);
                    if (!logFile.createNewFile()) {
                    	Log.w(TAG, "cannot create file " + logFile.getName());
                    }
                    OutputStream out = new FileOutputStream(logFile);
                    out.close();
                } catch (IOException e1) {
                    e(TAG, "init2 " + e1.getMessage());
                    return;
                }
            }
        }

        // The first line in each new file records the app version and device model.
        i(TAG, "start running version " + Globals.getVersion(true) + " d on " + Build.MODEL);
        if (sOut != null) sOut.flush();
    }

    private static String getTime() {
        long time = System.currentTimeMillis();
        // US locale keeps the digits in month-day and time-to-milliseconds form, whatever the
        // device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        Date timeDate = new Date(System.currentTimeMillis());
        return sdf.format(timeDate);
    }

    // verbosity


    public static int v(String tag, String msg) {
        if (sOut != null) sOut.println(" V  \t " + getTime() + " \t " + tag + " \t " + msg);
        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (sOut != null) sOut.println(" V  \t " + getTime() + " \t " + tag + " \t " + msg + " \t " + android.util.Log.getStackTraceString(tr));
        return android.util.Log.v(tag, msg, tr);
    }

    // Debug

    public static int d(String tag, String msg) {
        if (sOut != null) sOut.println(" D  \t " + getTime() + " \t " + tag + " \t " + msg);
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (sOut != null) sOut.println(" D  \t " + getTime() + " \t " + tag + " \t " + msg + " \t " + android.util.Log.getStackTraceString(tr));
        return android.util.Log.d(tag, msg, tr);
    }

    // Info

    public static int i(String tag, String msg) {
        // Unlike the other levels, an info line puts a newline, not a tab, between the tag and the
        // message.
        if (sOut != null) sOut.println(" I  \t " + getTime() + " \t " + tag + " \n " + msg);
        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (sOut != null)
            sOut.println(" I  \t " + getTime() + " \t " + tag + " \t " + msg + " \n " + android.util.Log.getStackTraceString(tr));
        return android.util.Log.i(tag, msg, tr);
    }

    // Warning

    public static int w(String tag, String msg) {
        if (sOut != null)
            sOut.println(" W  \t " + getTime() + " \t " + tag + " \t " + msg);
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (sOut != null)
            sOut.println(" W  \t " + getTime() + " \t " + tag + " \t " + msg + " \n " + android.util.Log.getStackTraceString(tr));
        return android.util.Log.w(tag, msg, tr);
    }

    /**
     * Only delegates to the platform check; the file output ignores log levels.
     */
    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    /**
     * The stack trace stands in for the message, so the file line has the tag and the trace only.
     */
    public static int w(String tag, Throwable tr) {
        if (sOut != null)
            sOut.println(" W  \t " + getTime() + " \t " + tag + " \n " + android.util.Log.getStackTraceString(tr));
        return android.util.Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        if (sOut != null) {
            // Flushing here gets errors onto disk right away, even when earlier lines were still
            // buffered.
            sOut.println(" E  \t " + getTime() + " \t " + tag + " \t " + msg);
            sOut.flush();
        }
        FlurryAgent.onError(tag, msg, "");
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (sOut != null) {
            sOut.println(" E  \t " + getTime() + " \t " + tag + " \t " + msg + " \n " + android.util.Log.getStackTraceString(tr));
            sOut.flush();
        }
        FlurryAgent.onError(tag, msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }

    public static int wtf(String tag, String msg) {
        if (sOut != null) {
            sOut.println(" A  \t " + getTime() + " \t " + tag + " \t " + msg);
            sOut.flush();
        }
        // The cast picks the onError overload that takes a Throwable, since a bare null would fit
        // more than one.
        FlurryAgent.onError(tag, msg, (Throwable) null);
        return android.util.Log.wtf(tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        if (sOut != null) {
            sOut.println(" A  \t " + getTime() + " \t " + tag + " \t " + msg + " \n " + android.util.Log.getStackTraceString(tr));
            sOut.flush();
        }
        FlurryAgent.onError(tag, msg, tr);
        return android.util.Log.wtf(tag, msg, tr);
    }
}
