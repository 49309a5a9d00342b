/*
 * Builds the JSON notice that tells the web service a recording has been uploaded, posted to
 * "api/UploadRecordings/uploaded" under the base URL inherited from Request. The recording id is
 * fixed by the constructor, and the archive location is supplied afterwards by setParameters,
 * which should run before getPostMessage reads those fields. fillSoapEnvelope returns an empty
 * string, so the JSON built by getPostMessage is the request body.
 */
package com.zentefen.communication.rest.uploaded;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadedRequestAws extends Request
{
	private String mRecordingGuid;
	private String mContainerName;
	private String mBlobName;
	private String mRegionName;
	
	public UploadedRequestAws(String recordingGuid) 
	{
		super(mTegWebServiceAesUrl + "api/UploadRecordings/uploaded");
		mCommType = 2;
		mRecordingGuid = recordingGuid;
	}
	
	
	public void setParameters(String containerName, String blobName, String regionName) 
	{

		mContainerName = containerName;
		mBlobName = blobName;
		mRegionName = regionName;
		
	}

	/**
	 * Fills request parameter(s).
	 */
	@Override
	protected String fillSoapEnvelope() 
	{
		return "";
	} // end fillSoapEnvelope

	/**
	 * Creates message to send to the server.
	 * @return Message to send to the server.
	 */
	@Override
	public String getPostMessage()
	{	
		// The archive location goes into its own nested object under "archive", while the
		// recording id and archive type sit at the top level.
		JSONObject json = new JSONObject();
		JSONObject jsonArchive = new JSONObject();
		
		try 
		{
			json.put("recordingId", mRecordingGuid);

			jsonArchive.put("containerName", mContainerName);
			jsonArchive.put("blobName", mBlobName);
			jsonArchive.put("regionName", mRegionName);
			json.put("archive", jsonArchive);
			
			json.put("expirationTimeout", null);
			json.put("archiveType", "partial");
		} 
		catch (JSONException e) 
		{
			// On a JSON error the failure is logged and an empty body is returned instead of
			// partly built JSON.
			Log.e("UR", "getPostMessage", e);
			return "";
		}

		return json.toString();
	} // end getPostMessage
}
