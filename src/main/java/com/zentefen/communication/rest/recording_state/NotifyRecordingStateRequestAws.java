/*
 * Builds a POST that reports a recording's state as a JSON body with recordingId and state. For
 * example, ("abc", "started") gives {"recordingId":"abc","state":"started"}. If the JSON cannot be
 * built, the body is an empty string.
 */
package com.zentefen.communication.rest.recording_state;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyRecordingStateRequestAws extends Request {

	private String mRecordingGUID;
	private String mState;

	public NotifyRecordingStateRequestAws(String recordingGUID, String state)
	{
		super(mTegWebServiceAesUrl + "api/recording/state");
		mCommType = 2;
		mRecordingGUID = recordingGUID;
		mState = state;
	}

	@Override
	protected String fillSoapEnvelope() {
		return "";
	}

	@Override
	public String getPostMessage()
	{
		JSONObject jsonMessage = new JSONObject();
		
		try
		{
			// With org.json, putting a null value removes the key, so a null GUID or state is left
			// out of the body.
			jsonMessage.put("recordingId", mRecordingGUID);
			jsonMessage.put("state", mState);
		}
		catch (JSONException e)
		{
			Log.e("NRSR", "getPostMessage", e);
			return "";
		}
		
		return jsonMessage.toString();
	}

}
