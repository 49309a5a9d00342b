/*
 * Builds the JSON body of the REST request for upload credentials at the credentials endpoint.
 * fillSoapEnvelope returns an empty string, and the body comes from getPostMessage.
 */
package com.zentefen.communication.rest.upload_credentials;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUploadCredentialsRequestAws extends Request
{
	private String mRecordingGuid;
	private int mExpirationTimeout;

	public GetUploadCredentialsRequestAws(String recorderGuid, int expirationTimeout)
	{
		super(Request.mTegWebServiceAesUrl + "api/UploadRecordings/credentials");
		mCommType = 2;
		mRecordingGuid = recorderGuid;
		mExpirationTimeout = expirationTimeout;
	}

	@Override
	protected String fillSoapEnvelope()
	{
		return "";
	}

	@Override
	public String getPostMessage()
	{
		// The timeout is sent as a JSON number. For example, "r1" and 600 give
		// {"recordingId":"r1","expirationTimeout":600}.
		JSONObject jsonObject = new JSONObject();
		String s = "";

		try
		{
			jsonObject.put("recordingId", mRecordingGuid);
			jsonObject.put("expirationTimeout", mExpirationTimeout);
			s = jsonObject.toString();
		}
		catch (JSONException e)
		{
			Log.e("GUCR", "getPostMessage", e);
			// On a JSON error the body becomes empty rather than partial.
			s = "";
		}

		return s;
	}
}
