/*
 * Describes the advanced settings request: the URL is the shared service base plus a fixed path,
 * no SOAP body is built, and the timeout is raised to 80000.
 */
package com.zentefen.communication.rest.advancedsettings;

import com.zentefen.communication.transactions.Request;

public class AdvancedSettingsRequestAws extends Request
{
	private String mLimitRecordingTime;
	private String mMaxFileSizeLimit;

	public AdvancedSettingsRequestAws()
	{
		super(mTegWebServiceAesUrl + "api/university/advancedsettings");
		mCommType = 1;
	}

	@Override
	public int getTimeout()
	{
		return 80000;
	}

	@Override
	protected String fillSoapEnvelope()
	{
		return "";

	}

}
