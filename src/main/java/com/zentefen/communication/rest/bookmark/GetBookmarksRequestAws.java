/*
 * Builds the bookmarks query for one recording: the session GUID is placed in the URL path and no
 * SOAP body is produced.
 */
package com.zentefen.communication.rest.bookmark;

import com.zentefen.communication.transactions.Request;

public class GetBookmarksRequestAws extends Request
{
	public GetBookmarksRequestAws(String sessionGuid)
	{
		super(mTegWebServiceAesUrl + "api/recording/" + sessionGuid + "/bookmarks");
		mCommType = 1;
	}

	@Override
	protected String fillSoapEnvelope()
	{
		return "";
	}
}
