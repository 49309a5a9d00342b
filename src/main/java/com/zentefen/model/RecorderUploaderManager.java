/*
 * Tracks one recording's lifecycle state and drives its cloud upload by sending create,
 * credential, state and completion requests through the shared SoapEngine, and running an
 * UploadRecordingAws task that reports progress back through setUploadProgress and saveRecordAws.
 * A background recovery thread, started a minute after construction, waits while a recording is
 * active and then asks the records manager to look for leftover uploads. It then blocks on this
 * object's monitor until setState moves to STATE_BEGIN. State fields are written from both UI
 * callers and that thread, so setState and isActive synchronize on this instance.
 */
package com.zentefen.model;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.create_recording.CreateRecordingRequestAws;
import com.zentefen.communication.rest.create_recording.CreateRecordingResponseAws;
import com.zentefen.communication.rest.recording_state.NotifyRecordingStateRequestAws;
import com.zentefen.communication.rest.recording_state.NotifyRecordingStateResponseAws;
import com.zentefen.communication.rest.upload_credentials.GetUploadCredentialsRequestAws;
import com.zentefen.communication.rest.upload_credentials.GetUploadCredentialsResponseAws;
import com.zentefen.communication.rest.upload_recording.UploadRecordingAws;
import com.zentefen.communication.rest.uploaded.UploadedRequestAws;
import com.zentefen.communication.rest.uploaded.UploadedResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.UploadProperties;
import com.zentefen.utilities.Log;

public class RecorderUploaderManager extends TransactionGateway {
    private static final String TAG = "Recorder";

    /**
     * True only in STATE_BEGIN or STATE_UPLOAD, but isActive can clear it after 15 idle minutes
     * even though mState is unchanged.
     */
    private boolean mIsActive = false;
    private boolean mIsUploading = false;
    /**
     * Index of the last sent segment; reset to -1 on END or IDLE, and -1 makes getSendPercent
     * report 0.
     */
    private int mSendPart;
    private int mNumberOfSegments; // number of segments in the recording.Received from recorder.
    /**
     * Keeps the segment count readable after END or IDLE zeroes mNumberOfSegments.
     */
    private int mOldNumberOfSegments; // stores mNumberOfSegments until next recording.
    private long mStartTime;
    private int mDuration;
    private String mCourseGuid;
    private String mRecordingGuid;
    private String mRecordingName;
    private String mPersistableUploadString;
    /**
     * Only the most recently started upload task is kept, so abort and stop reach only that one.
     */
    private UploadRecordingAws uploadRecording;
    private String mTitle = "";
    private int mState;
    /**
     * Timestamp of the last move into an active state; both isActive and the recovery sleep
     * measure their 15-minute window from it.
     */
    private long mActiveTime;
    /**
     * Remembers a BEGIN signalled while the recovery thread was not yet waiting, so that notify is
     * not lost.
     */
    private boolean mBeginPending = false;
    /**
     * Set by recoveryLoader so setState can tell when the BEGIN comes from the recovery thread
     * itself.
     */
    private Thread mRecoveryThread;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARE = 1;
    public static final int STATE_BEGIN = 2;
    public static final int STATE_UPLOAD = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_END = 5;

    public static final String MODE_CREATED = "Created";
    public static final String MODE_PROCESSING = "Processing";
    public static final String MODE_ERROR_AWS = "UploadingError";
    public static final String MODE_UPLOADING = "Uploading";
    public static final String MODE_UP = "Uploaded";

    public RecorderUploaderManager(SoapEngine soapEngine, ModelHandler modelHandler) {
        super(soapEngine, modelHandler);

        // The recovery thread starts after a one-minute delay and then runs recoveryLoader for the
        // rest of the object's life.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60 * 1000);
                } catch (Exception e) {
                    Log.v(RecorderUploaderManager.TAG, "sleep1", e);
                }

                recoveryLoader();
            }
        }).start();
    }

    public synchronized void setState(int state) {
        Log.d(TAG, "RUM: setState " + state);
        this.mState = state;
        this.mIsActive = ((this.mState == STATE_BEGIN) || (this.mState == STATE_UPLOAD));
        if (this.mIsActive) {
            this.mActiveTime = System.currentTimeMillis();
        }
        // Finishing or going idle clears the title and progress but saves the segment count into
        // mOldNumberOfSegments first.
        if ((this.mState == STATE_END) || (this.mState == STATE_IDLE)) {
            this.mTitle = "";
            this.mOldNumberOfSegments = this.mNumberOfSegments;
            this.mNumberOfSegments = 0;
            this.mSendPart = -1;
        }
        if (this.mState == STATE_BEGIN) {
            // Reentrant, since the method already holds this monitor; notify wakes recoveryLoader
            // if it is blocked in wait.
            synchronized (this) {
                // The recovery thread's own BEGIN, from loadRecorder, is not one to wake it for.
                if (Thread.currentThread() != this.mRecoveryThread) {
                    this.mBeginPending = true;
                }
                this.notify();
            }
        }
    }

    public synchronized boolean isActive() {
        long offset;
        if (this.mIsActive) {
            // Time past the 15-minute mark: with mActiveTime 16 minutes ago, offset is 60000 ms
            // and the log shows 60 seconds; a negative value means time is still left.
            offset = System.currentTimeMillis() - this.mActiveTime - (1000 * 60 * 15);
            if (offset > 0) { // Recording session greater than 15 minutes. Recording not found.
                // An upload still in progress keeps the recording active past the timeout; any
                // other active state is treated as stale and dropped.
                if (this.getState() != STATE_UPLOAD) {
                    this.mIsActive = false;
                    Log.w(TAG, "RUM: Not active record found. Time it is not active: " + (offset / 1000));
                } else {
                    Log.w(TAG, "RUM: Active record not found BUT state==STATE_UPLOAD. Time to reset in sec: " + (offset / 1000));
                }
            } else {
                Log.d(TAG, "RUM: Active record found. Time to reset in sec: " + (offset / 1000));
            }
        }
        return this.mIsActive;
    }

    public boolean isUploading() {
        return this.mIsUploading;
    }

    public void setUploading(boolean state) {
        this.mIsUploading = state;
    }

    public int getState() {
        return this.mState;
    }

    private void recoveryLoader() {
        long sleepTime;
        Context context = MainManager.getInstance().getContext();
        this.mRecoveryThread = Thread.currentThread();

        // The only exit is a finishing Activity context, checked once per cycle, so the thread may
        // stay parked in wait until the next BEGIN.
        while (true) {
            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                break;
            }

            while (this.isActive()) {
                try {
                    // Sleeps just until the 15-minute window ends; if it has already passed, for
                    // example in STATE_UPLOAD, it polls once a minute instead.
                    sleepTime = 1000 * 60 * 15 + this.mActiveTime - System.currentTimeMillis(); // Sleep for how many more minutes.

                    Log.d(TAG, "RUM: recovery sleep for " + (sleepTime > 0 ? sleepTime : 1000 * 60) / 1000);
                    Thread.sleep(sleepTime > 0 ? sleepTime : 1000 * 60);
                } catch (Exception e) {
                    Log.v(TAG, "sleep2", e);
                }
            }

            //check if something left to upload...
            MainManager.getInstance().getRecorderRecordsManager().loadRecorder(false);

            //wait for some action...  :)
            synchronized (this) {
                try {
                    // Skipping wait when a BEGIN is already pending covers a BEGIN that arrived
                    // while loadRecorder ran; clearing the flag afterwards arms the next cycle.
                    if (!this.mBeginPending) {
                        this.wait();
                    }
                } catch (Exception e2) {
                    Log.v(TAG, "wait", e2);
                }
                this.mBeginPending = false;
            }
        }

        Log.w(TAG, "RUM: recoveryLoader stop running. activity is finished!!!");
    }

    /**
     * Only stores course, start time and duration here; the recording GUID and name come later
     * through setParameters.
     */
    public void sendCreateRecordAws(String courseGuid, String recordingGuid, int duration, String recordingTitle, long startTime, String dateStartTime) {
        this.mCourseGuid = courseGuid;
        this.mStartTime = startTime;
        this.mDuration = duration;

        CreateRecordingRequestAws request = new CreateRecordingRequestAws();
        CreateRecordingResponseAws response = new CreateRecordingResponseAws(this.mModelHandler, recordingGuid);
        request.setParameters(courseGuid, recordingGuid, duration, recordingTitle, dateStartTime);
        this.mSoapEngine.sendRequest(request, response);
    }

    public void sendGetRecorderParameterAws() {
        Request request = new GetUploadCredentialsRequestAws(this.mRecordingGuid, 86400);
        Response response = new GetUploadCredentialsResponseAws(this.mModelHandler);
        this.mSoapEngine.sendRequest(request, response);
    }

    /**
     * Returns false without sending when the request has no URL; otherwise the outcome arrives
     * asynchronously through the response object.
     */
    public boolean notifyRecordingState(String newMode) {
        Request request = new NotifyRecordingStateRequestAws(this.mRecordingGuid, newMode);
        Response response = new NotifyRecordingStateResponseAws(this.mModelHandler, newMode, this.mRecordingName);
        if (request.getUrl() == null) {
            return false;
        }

        this.mSoapEngine.sendRequest(request, response);
        return true;
    }

    public boolean notifyUploadedCompleted() {
        UploadedRequestAws request = new UploadedRequestAws(this.mRecordingGuid);
        UploadProperties uploadProperties = MainManager.getInstance().getRecorderRecordsManager().getUploadProperties();
        // The object key is the blob name prefix joined directly with the recording name, read
        // from the records manager's current upload properties.
        request.setParameters(uploadProperties.getContainerName(), uploadProperties.getBlobName() + this.mRecordingName, uploadProperties.getRegionName());
        Response response = new UploadedResponseAws(this.mModelHandler, this.mRecordingName);
        if (request.getUrl() == null) {
            return false;
        }

        this.mSoapEngine.sendRequest(request, response);
        return true;
    }

    /**
     * Both segment counters get the same value so getOldNumberOfSegments is meaningful before the
     * first END.
     */
    public void setParameters(String recordingName, String recordingGuid, String persistableUploadString, int numberOfSegments, int uploadSendPart, String title) {
        this.mRecordingGuid = recordingGuid;
        this.mRecordingName = recordingName;
        this.mPersistableUploadString = persistableUploadString;
        this.mNumberOfSegments = numberOfSegments;
        this.mOldNumberOfSegments = this.mNumberOfSegments;
        this.mSendPart = uploadSendPart;
        this.mTitle = title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getRecordingGuid() {
        return this.mRecordingGuid;
    }

    public void uploadRecordingAws(UploadProperties uploadProperties) {
        // The task resumes from the current mSendPart and persists its progress through this
        // manager.
        this.uploadRecording = new UploadRecordingAws(this, this.mModelHandler, uploadProperties.getBlobName(), this.mRecordingName, this.mPersistableUploadString, this.mSendPart);

        this.uploadRecording.createCredentials(uploadProperties.getAccessKey(), uploadProperties.getSecretKey(), uploadProperties.getSessionToken());
        // Runs on the shared thread pool with region and container as its two task parameters.
        this.uploadRecording.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uploadProperties.getRegionName(), uploadProperties.getContainerName()});
    }

    public void abortUploadRecordingAws() {
        if (this.uploadRecording != null) {
            this.uploadRecording.abort();
        }
    }

    public void stopUploadRecordingAws() {
        if (this.uploadRecording != null) {
            this.uploadRecording.interrupt();
        }
    }

    public void saveRecordAws(String persistableUploadString, int sendIndex) {
        // Persists the current recording fields with the caller's progress index, so an
        // interrupted upload can later be found by recoveryLoader's loadRecorder call.
        MainManager.getInstance().getRecorderRecordsManager().addAws(this.mRecordingName, this.mRecordingGuid, persistableUploadString, this.mCourseGuid, this.mStartTime, this.mDuration, this.mNumberOfSegments, sendIndex, this.mTitle);
    }

    public void setUploadProgress(int sendPart) {
        // -2 resets progress to -1 and refreshes the UI with "-1" and a notification; -1 itself
        // triggers only a progress refresh, and other values are stored silently.
        if (sendPart == -2) {
            this.mSendPart = -1;
            this.mModelHandler.refreshGui(ModelHandler.Refresh.UPLOAD, "-1");
            MainManager.getInstance().setNotify(5, "Recording - " + this.mTitle, null);
        } else {
            this.mSendPart = sendPart;
            if (sendPart == -1) {
                this.refreshUpload();
            }
        }
    }

    public void refreshUpload() {
        this.mModelHandler.refreshGui(ModelHandler.Refresh.UPLOAD_PROGRESS, this.mRecordingGuid);
    }

    public int getSendPart() {
        return this.mSendPart;
    }

    public int getNumberOfSegments() {
        return this.mNumberOfSegments;
    }

    public int getSendPercent() {
        float percent;
        if (this.mNumberOfSegments == 0) {
            percent = 0.0f;
        } else {
            // Example: mSendPart 3 of 12 segments gives 0.25, returned as 25; zero segments yields
            // 0 instead of dividing by zero.
            percent = this.mSendPart / (float) this.mNumberOfSegments;
        }
        return (this.mSendPart == -1) ? 0 : ((int) (percent * 100));
    }

    public int getOldNumberOfSegments() {
        return this.mOldNumberOfSegments;
    }
}
