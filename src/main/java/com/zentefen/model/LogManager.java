/*
 * Records playback activity as network log reports and keeps a file-backed queue of reports that
 * could not be sent. A new playback report carries cached device details plus a session id. A
 * playback-events report carries play and pause totals and chapters for a viewing id, and either
 * goes out through the inherited SOAP engine or is appended to the queue file as one JSON line.
 * loadLogsFromFile resends the oldest queued line, and an entry without a viewing id waits in the
 * members until getWatchIDAndSendViewingReport supplies one.
 */
package com.zentefen.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.communication.rest.download_recordings.DownloadRecordingsRequestAws;
import com.zentefen.communication.rest.download_recordings.DownloadRecordingsResponseAws;
import com.zentefen.communication.rest.log.LogNewPlaybackRequestAws;
import com.zentefen.communication.rest.log.LogNewPlaybackResponseAws;
import com.zentefen.communication.rest.log.LogPlaybackEventsRequestAws;
import com.zentefen.communication.rest.log.LogPlaybackEventsResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Chapter;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager extends TransactionGateway {

    /**
     * Built once by fillLogConstantData with the device details and reused for every new playback
     * report; only the session data is refilled on each send.
     */
    private Request mNewRequest;
    private static final String LOG_FILE = "logFile.txt";
    /**
     * These members hold the play and pause totals, chapters, last-log flag and duration of the
     * queued entry being replayed, as restored by sendFromJson.
     */
    private int mTotalPlayTime;
    private int mTotalPauseTime;
    private ArrayList<Chapter> mChapters;
    /**
     * Session of a replayed entry that still waits for its viewing id; while set, loadLogsFromFile
     * resends the new playback report instead of reading the queue, and
     * getWatchIDAndSendViewingReport accepts an id only for this session.
     */
    private String mSessionGuid;
    private String mViewingId;
    /**
     * Last "sessionGuid,viewingId" pair accepted by getWatchIDAndSendViewingReport, kept so
     * sendFromJson can give that viewing id to later queued entries of the same session.
     */
    private String mSessionGuidViewingId;
    private boolean mIsLastLog;
    private int mDuration;
    static final String TAG = "LogManager";

    public LogManager(SoapEngine soapEngine, ModelHandler modelHandler) {
        super(soapEngine, modelHandler);
    }

    /**
     * Builds a fresh new-playback request from the app version name, product, model and screen
     * size; if the package lookup fails the host version stays empty and the request is still
     * built.
     */
    public void fillLogConstantData(Context context) {
        String plarformVer = Build.VERSION.RELEASE;
        String hostTypeVer = "";
        String osFullName = "";
        int colorDepth = 0;
        int appVersion = 2;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            hostTypeVer = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, "fillLogConstantData", e);
        }

        osFullName = "Android: " + Build.PRODUCT + " - " + Build.MODEL;

        // Pixel sizes come from the display metrics at call time, so they follow the orientation
        // the device has then.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;


        mNewRequest = new LogNewPlaybackRequestAws();
        ((LogNewPlaybackRequestAws) mNewRequest).fillDeviseParams(hostTypeVer, osFullName, plarformVer, colorDepth, screenWidth, screenHeight, appVersion);
    }

    /**
     * The device request is filled lazily from the main manager's context, so a report works even
     * if fillLogConstantData was never called; a new response is created for each call with the
     * model handler and the session id.
     */
    public void sendLogNewViewingReport(String sessionGuid) {
        if (mNewRequest == null) {
            fillLogConstantData(MainManager.getInstance().getContext());
        }

        ((LogNewPlaybackRequestAws) mNewRequest).fillSessionData(sessionGuid);
        Response response = new LogNewPlaybackResponseAws(mModelHandler, sessionGuid);
        mSoapEngine.sendRequest(mNewRequest, response);
    }

    /**
     * Sends or queues a playback-events report. With toSaveLog true the report is queued when
     * offline or when no viewing id is known yet, so viewingId null while online is still queued;
     * with toSaveLog false it is always sent, which keeps replayed entries from being queued
     * again.
     */
    public void sendLogViewingReport(String sessionGuid, String viewingId, int totalPlayTime, int totalPauseTime, List<Chapter> chapters, boolean isLastLog, long duration, boolean toSaveLog) {
        Request request;

        if (toSaveLog && (!ConnectivitySample.isConnected() || viewingId == null)) {
            Log.i(TAG, "no connection, save the log data, for " + sessionGuid + ", viewingId " + viewingId);
            saveLog(sessionGuid, viewingId, totalPlayTime, totalPauseTime, chapters, isLastLog, duration);
        } else {
            // The request is addressed by viewing id, while the response gets the session id and
            // the play total.
            request = new LogPlaybackEventsRequestAws(viewingId);
            ((LogPlaybackEventsRequestAws) request).fill(totalPlayTime, totalPauseTime, chapters, isLastLog);
            Response response = new LogPlaybackEventsResponseAws(mModelHandler, sessionGuid, totalPlayTime);

            mSoapEngine.sendRequest(request, response);
            Log.d(TAG, "totalPlayTime: " + totalPlayTime + ", totalPauseTime: " + totalPauseTime + ", chapters count: " + chapters.size());
        }
    }

    /**
     * Appends one JSON line per report, so earlier entries are kept and the first line is the
     * oldest, which loadLogsFromFile replays first; any failure is only logged and that report is
     * lost.
     */
    public void saveLog(String sessionGuid, String viewingId, int totalPlayTime, int totalPauseTime, List<Chapter> chapters, boolean isLastLog, long duration) {
        OutputStream outputStream = null;
        try {
            File myFile = new File(Globals.getDir(0), LOG_FILE);
            outputStream = new FileOutputStream(myFile, true);
            PrintWriter printWriter = new PrintWriter(outputStream, true);
            String str = toJson(sessionGuid, viewingId, totalPlayTime, totalPauseTime, chapters, isLastLog, duration);
            printWriter.println(str);
            printWriter.close();
        } catch (Exception e) {
            Log.e(TAG, "save log", e);
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Log.v(TAG, "output stream", e);
                }
        }
    }

    /**
     * Replays at most one queued entry per call, so the queue drains only through repeated calls.
     * Example: with lines A, B and C, A is taken, the file is rewritten holding B and C, then A is
     * sent.
     */
    public void loadLogsFromFile() {
        String json;
        List<String> jsonList = new ArrayList<String>();

        // A pending entry still waits for its viewing id, so the queue is left untouched and the
        // new playback report for it is sent again.
        if(mSessionGuid != null) {
            sendLogNewViewingReport(mSessionGuid);

        } else {
            FileInputStream inputStream = null;
            BufferedReader buffReader = null;
            File myFile = new File(Globals.getDir(0), LOG_FILE);
            OutputStream outputStream = null;
            if (myFile.exists()) {
                try {
                    inputStream = new FileInputStream(myFile);
                    buffReader = new BufferedReader(new InputStreamReader(inputStream));

                    for (String line = buffReader.readLine(); line != null; line = buffReader.readLine()) {
                        jsonList.add(line);
                    }

                    // rewrite the file with the remaining entries, then send the oldest saved log,
                    // so a line that is not JSON is dropped too
                    if (!jsonList.isEmpty()) {
                        json = jsonList.remove(0);

                        // Deleting and then reopening in append mode recreates the file with only
                        // the remaining lines; when A was the only line the file is left present
                        // but empty.
                        boolean deleted = myFile.delete();
                        if (!deleted)
                            Log.v(TAG, "file ! deleted" + myFile.getName());

                        outputStream = new FileOutputStream(myFile, true);
                        PrintWriter printWriter = new PrintWriter(outputStream, true);

                        for (int i = 0; i < jsonList.size(); ++i) {
                            printWriter.println(jsonList.get(i));
                        }

                        printWriter.close();
                        outputStream.close();

                        JSONObject jsonObject = new JSONObject(json);
                        // The return value is ignored; whether the entry became pending shows only
                        // in mSessionGuid.
                        sendFromJson(jsonObject);
                        Log.d(TAG, "removed " + json);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "loadLogFromFile1" + e.getMessage());
                } catch (JSONException e) {
                    Log.e(TAG, "loadLogFromFile2", e);
                } catch (Exception e) {
                    Log.e(TAG, "loadLogFromFile3", e);
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        if (buffReader != null)
                            buffReader.close();
                    } catch (Exception e) {
                        Log.v(TAG, "steam", e);
                    }
                }
            }
        }
    }

    // the id has the form "sessionGuid,viewingId"
    public void getWatchIDAndSendViewingReport(String sessionGuid_viewingId) {
        // Acts only while a replayed entry is pending, and ids arriving for another session are
        // ignored. Example: "g1,v7" with mSessionGuid "g1" sends the held totals for viewing v7.
        // An id without a comma makes substring throw.
        if (mSessionGuid != null) {
            String sessionGuid = sessionGuid_viewingId.substring(0, sessionGuid_viewingId.indexOf(','));
            String viewingId = sessionGuid_viewingId.substring(sessionGuid_viewingId.indexOf(',') + 1);

            if (sessionGuid.equals(mSessionGuid)) {
                mSessionGuidViewingId = sessionGuid_viewingId;
                // toSaveLog is false so the report goes out even when offline instead of returning
                // to the queue.
                sendLogViewingReport(mSessionGuid, viewingId, mTotalPlayTime, mTotalPauseTime, mChapters, mIsLastLog, mDuration, false);
                // Clearing the pending session lets the next loadLogsFromFile read the queue
                // again.
                mSessionGuid = null;
            }
        }
    }

    /**
     * Serialises one report as a single-line JSON object; a null viewing id is stored as "" so a
     * replay can tell it is missing, a chapter whose own JSON fails to parse is skipped, and null
     * is returned if building the object fails.
     */
    private String toJson(String sessionGuid, String viewingId, int totalPlayTime, int totalPauseTime, List<Chapter> chapters, boolean isLastLog, long duration) {
        JSONObject jsonObject = new JSONObject();
        String json = null;
        try {
            jsonObject.put("sessionGuid", sessionGuid);
            jsonObject.put("viewingId", viewingId == null? "" : viewingId);
            jsonObject.put("totalPlayTime", totalPlayTime);
            jsonObject.put("totalPauseTime", totalPauseTime);
            jsonObject.put("isLastLog", isLastLog);
            jsonObject.put("duration", duration);
            JSONArray array = new JSONArray();
            for (Chapter chapter : chapters) {
                try {
                    JSONObject chapterJson = new JSONObject(chapter.toJson());
                    array.put(chapterJson);
                } catch (JSONException e) {
                    Log.v(TAG, "to json", e);
                }
            }
            jsonObject.put("chapters", array);

            json = jsonObject.toString();

        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }

        return json;
    }

    /**
     * Restores a queued entry into the members and sends it, returning true only when a new
     * playback report was sent because no viewing id is known.
     */
    private boolean sendFromJson(JSONObject jsonObject) {
        boolean isVirgin = false;
        try {
            String sessionGuid = jsonObject.getString("sessionGuid");
            String viewingId = jsonObject.getString("viewingId");

            // An entry of the pending session with no stored id takes the viewing id already held
            // in mViewingId.
            if (sessionGuid.equals(mSessionGuid) && viewingId.isEmpty()) {
                viewingId = mViewingId;
            } else if (mSessionGuidViewingId != null) {
                String sessionGuidOrg = mSessionGuidViewingId.substring(0, mSessionGuidViewingId.indexOf(','));
                String viewingIdOrg = mSessionGuidViewingId.substring(mSessionGuidViewingId.indexOf(',') + 1);

                if (sessionGuid.equals(sessionGuidOrg)) {
                    mSessionGuid = sessionGuid;
                    viewingId = viewingIdOrg;
                    mViewingId = viewingIdOrg;
                } else {
                    mSessionGuid = sessionGuid;
                    mViewingId = viewingId;
                }
            } else {
                mSessionGuid = sessionGuid;
                mViewingId = viewingId;
            }

            // Duration is read back as an int, so the member holds the narrowed value.
            mTotalPlayTime = jsonObject.getInt("totalPlayTime");
            mTotalPauseTime = jsonObject.getInt("totalPauseTime");
            mIsLastLog = jsonObject.getBoolean("isLastLog");
            mDuration = jsonObject.getInt("duration");
            JSONArray jsonChapters = jsonObject.getJSONArray("chapters");
            mChapters = new ArrayList<Chapter>();
            for (int i = 0; i < jsonChapters.length(); ++i) {
                JSONObject jsonChapter = jsonChapters.getJSONObject(i);
                Chapter chapter = new Chapter(jsonChapter);
                mChapters.add(chapter);
            }
            // With no viewing id, mSessionGuid stays set, making this the pending entry that
            // getWatchIDAndSendViewingReport completes.
            if (viewingId.isEmpty()) {
                sendLogNewViewingReport(mSessionGuid);
                isVirgin = true;
            } else {
                sendLogViewingReport(mSessionGuid, viewingId, mTotalPlayTime, mTotalPauseTime, mChapters, mIsLastLog, mDuration, false);
                mSessionGuid = null;
            }
        } catch (JSONException e) {
            // A missing or mistyped key ends the replay with nothing sent, while members assigned
            // before it keep their new values.
            Log.e(TAG, "sendFromJson", e);
            isVirgin = false;
        }

        return isVirgin;
    }

    /**
     * Drops the whole queue, including entries not yet replayed; the pending members are left as
     * they are.
     */
    public void clean() {
        File myFile = new File(Globals.getDir(0), LOG_FILE);
        boolean deleted = myFile.delete();
        if (!deleted)
            Log.v(TAG, "file ! deleted" + myFile.getName());
    }

    /**
     * Independent of the log queue: pairs a download-recordings request and response keyed by the
     * same GUID and sends them at once.
     */
    public void sendDownloadRecordings(String GUID)
    {
        Request request = new DownloadRecordingsRequestAws(GUID);
        Response response = new DownloadRecordingsResponseAws(mModelHandler, GUID);
        mSoapEngine.sendRequest(request, response);

    }
}
