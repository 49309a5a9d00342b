/*
 * Builds the chapters query for one recording: the session GUID is placed in the URL path and the
 * SOAP body is empty.
 */
package com.zentefen.communication.rest.chapter;

import com.zentefen.communication.transactions.Request;

public class ChaptersRequestAws extends Request
{
	public ChaptersRequestAws(String sessionGuid)
	{
		super(mTegWebServiceAesUrl + "api/recording/" + sessionGuid + "/chapters");
		mCommType = 1;
	}

	@Override
	protected String fillSoapEnvelope()
	{
		return "";
	}

}
