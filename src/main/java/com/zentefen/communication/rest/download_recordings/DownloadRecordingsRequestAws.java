/*
 * Builds the download-recordings request by putting the session GUID into the mobile recording
 * path under mTegWebServiceAesUrl. fillSoapEnvelope returns an empty string.
 */
package com.zentefen.communication.rest.download_recordings;

import com.zentefen.communication.transactions.Request;

public class DownloadRecordingsRequestAws extends Request {

	public DownloadRecordingsRequestAws(String sessionGuid) {
		super(Request.mTegWebServiceAesUrl + "api/recording/mobile/"+sessionGuid + "/downloadRecordings");
		mCommType = 1;
    }

	@Override
	protected String fillSoapEnvelope() {
		return "";
	}
}
