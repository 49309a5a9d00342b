/*
 * Keeps a process-wide registry of downloadable session files, keyed by URL hash, and persists it
 * in an index file of "url fullLength" lines in Globals.getDir(1). init must run once before any
 * other use: it creates an empty index, or replays an existing one through readLines, which
 * rebuilds SessionFile entries and re-queues the incomplete ones on the SessionTaskFactory. add
 * reads the server's content-length, registers and queues the file, and appends an index line.
 * delete removes the entry, its queued task, its data file and its index line. No method
 * synchronizes, so callers must order access to the shared map and index file.
 */
package com.zentefen.model;

import android.util.SparseArray;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.communication.session_file.SessionTaskFactory;
import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SessionDownloadCenter {

    final static String TAG = "SessionDownloadCenter";
    /**
     * Eagerly created singleton; every caller shares the one map, index file and task factory.
     */
    private static SessionDownloadCenter sInstance = new SessionDownloadCenter();
    private final static String INDEX_FILE = "index_file";
    private final static String INDEX_FILE_TEMP = "index_file_temp";
    /**
     * Lookups use url.hashCode() as the key, so a URL maps to the same slot on every call.
     */
    private SparseArray<SessionFile> mSessionFiles = new SparseArray<SessionFile>();
    /**
     * Null until init runs. init uses it as its run-once guard.
     */
    private File mIndexFile;
    private SessionTaskFactory mSessionThreadFactory = new SessionTaskFactory();

    public static SessionDownloadCenter getInstance() {
        return sInstance;
    }

    // not synced - make sure call before any usage
    public void init() {
        if (mIndexFile != null) {
            Log.w(TAG, "already init. Do not init again");
        } else {
            Log.i(TAG, "init");
            mIndexFile = new File(Globals.getDir(1), INDEX_FILE);
            // A missing index means nothing is registered yet. An empty file is created so that
            // later appends and rewrites have a file to work on.
            if (!mIndexFile.exists()) {
                OutputStream outputStream = null;
                try {
                    // Opening and closing a FileOutputStream creates an empty file.
                    outputStream = new FileOutputStream(mIndexFile);
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "init " + e.getMessage() + ", mIndexFile.canWrite " + mIndexFile.canWrite());
                    try{
                        // Fallback when the first create fails: createNewFile is tried, then the
                        // stream is opened again. Failures are only logged, so init still returns
                        // normally.
                        boolean ok = mIndexFile.createNewFile();
                        if (!ok){
                            Log.w(TAG, "fail create new file " + mIndexFile.getName());
                        }
                        outputStream = new FileOutputStream(mIndexFile);
                        outputStream.close();
                    }catch (IOException e1){
                        Log.e(TAG, "init2 " + e1.getMessage());
                    }
                }
            } else {
                readLines();
            }
        }
    }

    private void readLines() {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(mIndexFile);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Each line is split at its first space: the line "u 500" gives url "u" and fullLength
            // 500. A line with no space is logged and skipped.
            String line = bufferedReader.readLine();
            while (line != null) {
                int index = line.indexOf(' ');
                if (index == -1) {
                    Log.w(TAG, "fail read line " + line + ".no space sign");
                } else {
                    String sessionFileUrl = line.substring(0,index);
                    // A line that starts with a space yields an empty URL and is ignored.
                    if (sessionFileUrl.length() != 0) {
                        String fullLengthStr = line.substring(index + 1);
                        long fullLength;
                        try {
                            fullLength = Long.parseLong(fullLengthStr);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "fail read file. line " + line );
                             delete(sessionFileUrl);
                            line = bufferedReader.readLine();
                            continue;
                        }
                        SessionFile sessionFile = new SessionFile(sessionFileUrl);
                        sessionFile.setFullLength(fullLength);
                        sessionFile.resetLength();//to get the right state for partial or completed
                        // A length of -1 is what add stores when the server gave no
                        // content-length. If the device is online now, the stale line is removed
                        // and add is called again, which probes the server afresh and appends a
                        // new line.
                        boolean deleteFile = (fullLength == -1 && ConnectivitySample.isConnected());
                        if (deleteFile) {
                            deleteIndex(sessionFile);
                            add(sessionFileUrl, null, false);
                        } else {
                            mSessionFiles.put(sessionFileUrl.hashCode(),sessionFile);
                            boolean downloaded = sessionFile.isWhole();
                            // Files not fully present are queued again at normal priority so their
                            // download resumes.
                            if (!downloaded) {
                                mSessionThreadFactory.enqueue(sessionFile,false);
                            }
                        }
                    }

                }
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "init file", e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
                Log.v(TAG, "inputStream", e2);
            }
        }
    }

    /**
     * Returns null when the URL was never registered or has since been deleted.
     */
    public SessionFile getSessionFile(String url) {
        return mSessionFiles.get(url.hashCode());
    }

    public SessionFile getSessionFile(int hashCode) {
        return mSessionFiles.get(hashCode);
    }

    // returns new sessions holding the urls of the partially downloaded files
    public List<Session> getCloneSessionsPartialList() {
        // Together with getCloneSessionsCompletedList, this splits every registered file at
        // getPercent 100. Only the mp4 location is set on each new Session.
        List<Session> list = new ArrayList<Session>();
        for (int i = 0; i < mSessionFiles.size(); ++i) {
            SessionFile sessionFile = mSessionFiles.valueAt(i);
            if (sessionFile.getPercent() < 100) {
                Session session = new Session();
                session.setMp4Location(sessionFile.getUrl());
                list.add(session);
            }
        }
        return list;
    }

    // returns new sessions holding the urls of the completely downloaded files
    public List<Session> getCloneSessionsCompletedList() {
        List<Session> list = new ArrayList<Session>();
        for (int i = 0; i < mSessionFiles.size(); ++i) {
            SessionFile sessionFile = mSessionFiles.valueAt(i);
            if (sessionFile.getPercent() >= 100) {
                Session session = new Session();
                session.setMp4Location(sessionFile.getUrl());
                list.add(session);
            }
        }
        return list;
    }

    /**
     * Returns 0 when the URL is already registered, and -1 when the probe finds no length while
     * online or an exception hits an empty URL. Otherwise it returns saveLine's result: 1 when the
     * index line was written, -2 when both write attempts failed.
     */
    public int add(String sessionUrl, String sessionGuid, boolean isHighPriority) {
        int result = -1;
        SessionFile sessionFile = getSessionFile(sessionUrl);
        if (sessionFile != null) {
            Log.i(TAG, "exist - not adding " + sessionUrl + " : " + sessionUrl.hashCode());
            result = 0;
        } else {
            Log.i(TAG, "add " + sessionUrl + " : " + sessionUrl.hashCode());
            sessionFile = new SessionFile(sessionUrl);
            sessionFile.setSessionGuid(sessionGuid);
            try {
                URL url = new URL(sessionUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getHeaderField makes the request and reads only the headers; the body is never
                // read before disconnect.
                String sizeStr = connection.getHeaderField("content-length");
                connection.disconnect();
                // No header while offline is not fatal: the file is kept with length -1, so
                // readLines retries the probe on a later start.
                if (sizeStr == null && ConnectivitySample.isConnected()) {
                    Log.w(TAG, "Cannot connect to " + sessionUrl);
                    return result;
                } else {
                    long fullLength = sizeStr == null ? -1 : Long.parseLong(sizeStr);
                    sessionFile.setFullLength(fullLength);
                }
            } catch (Exception e) {
                Log.e(TAG, "add", e);
                if (sessionUrl.length() == 0) {
                    return result;
                }
            }

            mSessionFiles.put(sessionFile.getID(), sessionFile);
            mSessionThreadFactory.enqueue(sessionFile,isHighPriority);
            // The download report is sent only when the length is known and getLastLength() is 0.
            if (sessionFile.getFullLength()!=-1 && sessionFile.getLastLength() == 0) {
                MainManager.getInstance().getLogManager().sendDownloadRecordings(sessionGuid);
            }
            result = saveLine(sessionUrl, sessionFile);
        }
        return result;
    }

    /**
     * Appends one "url fullLength" line to the index, trying twice before giving up with -2.
     */
    private int saveLine(String sessionUrl, SessionFile sessionFile) {
        int result;
        PrintWriter pw = null;
        {
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(mIndexFile, true);
                // Autoflush makes println flush at once. PrintWriter hides IOExceptions, so
                // checkError is the only way a failed write shows up.
                pw = new PrintWriter(outputStream, true);
                pw.println(sessionUrl + " " + sessionFile.getFullLength());
                if (pw.checkError()) {
                    throw new IOException("fail write index line");
                }
                pw.close();
                outputStream.close();
                result = 1;
                return result;
            } catch (Exception e) {
                Log.e(TAG, "add - PrintWriter", e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (pw != null) {
                        pw.close();
                    }
                } catch (IOException e2) {
                    Log.v(TAG, "outputStream", e2);
                }
            }
        }

        // second attempt
        {
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(mIndexFile, true);
                pw = new PrintWriter(outputStream, true);
                pw.println(sessionUrl + " " + sessionFile.getFullLength());
                // The second attempt reports a failed write as -2 instead of throwing.
                result = pw.checkError() ? -2 : 1;
                return result;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "add - PrintWriter2" + e.getMessage());
                result = -2;
            }finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (pw != null) {
                        pw.close();
                    }
                } catch (IOException e2) {
                    Log.v(TAG, "outputStream", e2);
                }
            }
        }
        return result;
    }

    /**
     * The map entry is removed whether or not it exists. Dequeuing, the index rewrite, the file
     * delete and the GUI refresh happen only for a registered file.
     */
    public void delete(String url) {
        boolean deleted = false;
        Log.i(TAG, "delete " + url);
        SessionFile sessionFile = mSessionFiles.get(url.hashCode());
        mSessionFiles.remove(url.hashCode());
        if (sessionFile == null) {
            Log.i(TAG, "delete cannot fine file " + url.hashCode());
        } else {
            // The task is dequeued before the data file is deleted.
            mSessionThreadFactory.dequeue(sessionFile,true);
            deleteIndex(sessionFile);
            boolean ok = sessionFile.delete();
            if (!ok) {
                Log.w(TAG, "1fail delete file " + sessionFile.getName());
            }
            deleted = true;
        }
        if (deleted) {
            // The GUI listener may be absent; the DOWNLOAD refresh is skipped then.
            if (MainManager.getInstance().getGuiListener() != null) {
                MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.DOWNLOAD, null);
            }
        }
    }

    /**
     * Rewrites the index through a temp file, keeping every line except those exactly equal to
     * "url fullLength". Deleting "u 500" removes that line but keeps "u 600", so the stored length
     * must match the line that was written.
     */
    private void deleteIndex(SessionFile sessionFile) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            String deleted = sessionFile.getUrl() + " " + sessionFile.getFullLength();
            inputStream = new FileInputStream(mIndexFile);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            File tempFile = new File(Globals.getDir(1), INDEX_FILE_TEMP);
            writer = new PrintWriter(tempFile);
            while (line != null) {
                if (!deleted.equals(line)) {
                    writer.println(line);
                }
                line = reader.readLine();
            }
            writer.flush();
            // If writing the temp file failed, the exception skips the delete and rename, so the
            // old index stays in place.
            if (writer.checkError()) {
                throw new IOException("fail write index");
            }
            // The old index is deleted before renameTo moves the temp file into its place.
            boolean ok = mIndexFile.delete();
            if (!ok) {
                Log.w(TAG, "2fail delete file " + mIndexFile.getName());
            }
            ok = tempFile.renameTo(mIndexFile);
            if (!ok) {
                Log.w(TAG, "fail rename file " + mIndexFile.getName());
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteIndex", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
                Log.v(TAG, "inputStream", e2);
            }
            // The writer is closed apart from the reader, so a failure while closing the reader
            // does not stop it.
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Stops every queued download, empties the map, then deletes every file in Globals.getDir(1).
     * The index file lives there too, so it is removed as well. mIndexFile stays set, so init will
     * not recreate it, and the next saveLine append creates it again.
     */
    public void clean() {
        // stop all current downloads
        int i = 0;
        try {
            for (i = 0; i < mSessionFiles.size(); ++i) {
                SessionFile sessionFile = mSessionFiles.valueAt(i);
                mSessionThreadFactory.dequeue(sessionFile,true);
            }
            mSessionFiles.clear();
            // delete files
            File[] sessionFiles = Globals.getDir(1).listFiles();
            if (sessionFiles != null) {
                for (i = 0; i < sessionFiles.length; ++i) {
                    boolean ok = sessionFiles[i].delete();
                    if (!ok) {
                        Log.w(TAG, "3fail delete file " + sessionFiles[i].getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "clean", e);
        }
    }

    // promotes the download queue on a new thread
    public void reconnect() {
        // promoteQueue runs on a new thread, so the caller does not wait for it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mSessionThreadFactory.promoteQueue();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
}
