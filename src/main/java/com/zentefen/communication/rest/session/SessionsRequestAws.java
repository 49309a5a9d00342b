/*
 * Asks for the recordings of one course folder. fillSoapEnvelope encodes the options as a query
 * string instead of a JSON body. A nonzero catch-up time adds a changedSince parameter, and a
 * value of 0 leaves that parameter out.
 */
package com.zentefen.communication.rest.session;

import com.zentefen.communication.transactions.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sessions request
 */
public class SessionsRequestAws extends Request {
	private String mSessionGuid, mImageSize, mDateTime = "";
	private boolean mIsIncludeChapters, mIsIncludeBookmarks;

	/**
	 * Constructs SessionsRequest
	 */
	public SessionsRequestAws(String folderGuid, String sessionGuid,
			boolean isIncludeChapters, boolean isIncludeBookmarks, long mobileCatchUpModeDateTime) {
		super(mTegWebServiceAesUrl + "api/courses/" + folderGuid + "/recordings");

		mCommType = 1;
		mSessionGuid = sessionGuid;
		mIsIncludeChapters = isIncludeChapters;
		mIsIncludeBookmarks = isIncludeBookmarks;
		mImageSize = "Small";

		if (mobileCatchUpModeDateTime != 0) {
			// The millisecond epoch time is formatted with millisecond precision in the device's
			// default time zone, with no zone suffix.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			mDateTime = sdf.format(new Date(mobileCatchUpModeDateTime));
		}
	}

	@Override
	protected String fillSoapEnvelope() {
		String args = "includeBookmarks=" + mIsIncludeBookmarks + "&recordingGuid="
				+ mSessionGuid + "&includeChapters=" + mIsIncludeChapters + "&imageSize="
				+ mImageSize;
		if (!mDateTime.isEmpty()) {
			args += "&changedSince=" + mDateTime;
		}

		return args;
	}

}
