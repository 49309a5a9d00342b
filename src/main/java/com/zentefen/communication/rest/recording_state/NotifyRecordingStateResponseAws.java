/*
 * Turns the answer to a recording state notification into a success flag. It uses only the HTTP
 * status code and never reads the stream.
 */
package com.zentefen.communication.rest.recording_state;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class NotifyRecordingStateResponseAws extends Response {

	private String mState;
	private String mRecordingName;

	public NotifyRecordingStateResponseAws(ModelHandler modelHandler, String state, String recordingName)
	{
		super(modelHandler);
		this.mState = state;
		this.mRecordingName = recordingName;
	}

	@Override
	public void parse(InputStream is)
	{
		boolean rc;

		if (!isStatusCodeOK())
		{
			Log.w("Recorder", "NRSR:fail sending notify recording state with statuc code " + getStatusCode());
			rc = false;
		}
		else
		{
			rc = true;
			Log.i("Recorder", "NRSR:notify of state " + mState);
		}

		// The model handler is called on both success and failure, with the state and name given
		// at construction.
		mModelHandler.recorderStateEvent(mState, mRecordingName, rc);
	}
}
