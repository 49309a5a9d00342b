/*
 * Turns the create-recording reply into model events. An OK status or a 409 raises
 * recorderCreateEvent for the stored recording GUID. Any other status reports an upload completion
 * with false.
 */
package com.zentefen.communication.rest.create_recording;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class CreateRecordingResponseAws extends Response {

    private String mRecordingGuid;

    public CreateRecordingResponseAws(ModelHandler modelHandler, String recordingGuid) {
        super(modelHandler);
        mRecordingGuid = recordingGuid;
    }

    @Override
    public void parse(InputStream resp) {
        // The resp stream is not read; the outcome depends only on the status code.
        if (isStatusCodeOK()) {
            Log.i("Recorder", "CRR: done");
            mModelHandler.recorderCreateEvent(mRecordingGuid);
        } else {
            Log.i("Recorder", "CRR: done - fail with code " + getStatusCode());
            if ( getStatusCode() == 409 ) {
                // 409 Conflict is reported like a successful create
                mModelHandler.recorderCreateEvent(mRecordingGuid);
            } else {
                // report upload fail
                mModelHandler.recorderUploadCompleteEvent(4, false);
            }
        }
    }
}
