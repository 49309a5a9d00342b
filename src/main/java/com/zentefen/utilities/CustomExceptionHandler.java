/*
 * Installs as an uncaught-exception handler that turns the throwable's stack trace into text,
 * reports it through Log, saves it to a crash file, and then passes the same thread and throwable
 * on to the handler that was default at construction time.
 */
package com.zentefen.utilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private static final String CRASH_FILE = "crash_file.txt";

    public CustomExceptionHandler() {
        // Captured when the object is built, so it must be constructed before it is installed as
        // the default, or it would capture itself.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        Log.e("UncaughtException", stacktrace);
        PrintWriter out = null;
        try {
            File file = new File(Globals.getDir(8), CRASH_FILE);
            // A false result only means the file already existed; writing still goes ahead, and
            // opening the PrintWriter truncates it, so only the latest crash is kept.
            boolean created = file.createNewFile();
            if (!created) {
                Log.w("CustomExceptionHandler", "fail to create file " + file.getName());
            }
            out = new PrintWriter(file);
            out.println(stacktrace);
            out.flush();
        } catch (IOException ioe) {
            Log.w("CustomExceptionHandler", "uncaughtException", ioe);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        // Runs after the file is closed, so the trace is saved before the previous handler gets
        // control.
        mUncaughtExceptionHandler.uncaughtException(t, e);
    }

}
