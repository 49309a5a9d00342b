/*
 * Sends an advanced-settings request whose reply goes to the ModelHandler, and keeps a
 * recording-time limit string that callers set and read.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.advancedsettings.AdvancedSettingsRequestAws;
import com.zentefen.communication.rest.advancedsettings.AdvancedSettingsResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;

public class AdvancedSettingsManager extends TransactionGateway
{
	/**
	 * Null until setLimitRecordingTime is called; nothing in this class fills it from the reply.
	 */
	private String mLimitRecordingTime;

	public AdvancedSettingsManager(SoapEngine soapEngine, ModelHandler modelHandler)
	{
		super(soapEngine, modelHandler);
	}
	
	public void getAdvancedSettings()
	{
		Request request = new AdvancedSettingsRequestAws();
		Response response = new AdvancedSettingsResponseAws(mModelHandler);

		mSoapEngine.sendRequest(request, response);
	}
	
	public void setLimitRecordingTime(String limitRecordingTime)
	{
		mLimitRecordingTime = limitRecordingTime;
	}
	
	public String getLimitRecordingTime()
	{
		return mLimitRecordingTime;
	}
}
