/*
 * Turns the HTTP status of the upload notice into one "Uploaded" recorder-state event for the
 * model handler. The response body is ignored, and success means only that the status code counts
 * as OK.
 */
package com.zentefen.communication.rest.uploaded;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class UploadedResponseAws extends Response
{
	private String mRecordingName;
	
	public UploadedResponseAws(ModelHandler modelHandler, String recordingName) 
	{
		super(modelHandler);
		mRecordingName = recordingName;
	}

	@Override
	public void parse(InputStream resp) 
	{
		
		boolean success;
		
		if (!isStatusCodeOK())
		{
			success = false;
			Log.w("Recorder", "UR:  Fail sending uploading with status code "+this.getStatusCode());
			
		}
		else
		{	
			Log.i("Recorder", "UR:  notify upload completed - done");
			success = true;
		}
		
		// The event fires in both outcomes, with the success flag telling them apart.
		mModelHandler.recorderStateEvent("Uploaded", mRecordingName, success);

	}

}
