package com.zentefen.communication.rest.webcast;

import com.zentefen.communication.transactions.Request;

import org.json.JSONObject;

public class WebcastStateRequestAws extends Request
{
	
	/**
	 * The session id goes into the URL path, not the body.
	 */
	public WebcastStateRequestAws(String sessionId)
	{
		super(mTegWebServiceAesUrl + "api/webcast/" + sessionId + "/state");
		mCommType = 1;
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
		// Always sends the empty object "{}".
		JSONObject json = new JSONObject();

		return json.toString();
	} // end getPostMessage
	

}
