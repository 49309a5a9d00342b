/*
 * Builds the user-details query string from flags set by setData. Courses and recordings share one
 * flag, and setData always turns bookmarks off and sets the image size to SMALL.
 */
package com.zentefen.communication.rest.full_user_details;

import com.zentefen.communication.transactions.Request;

/**
 * Request: user details
 * Query parameters:
 * 			* includeCourses 		boolean
 * 			* includeRecordings 	boolean
 * 			* includeBookmarks 		boolean
 * 			* includeChapters 		boolean
 * 			* imageSize
 * 			* changedSince 			(optional)
 */
public class FullUserDetailsRequestAws extends Request {

	private String mDateTime, mImageSize;
	private boolean mIsIncludeCourses, mIsIncludeSessions, mIsIncludeBookmarks,
			mIsIncludeChapters;


	public FullUserDetailsRequestAws() {
		super(Request.mTegWebServiceAesUrl + "api/user/details");
		mCommType = 1;
	}

	@Override
	public int getTimeout() {
		return 80000;
	}

	@Override
	protected String fillSoapEnvelope() {

        // The booleans print as true or false. If setData was never called, every flag prints
        // false and imageSize prints null.
        String urlParams = "includeCourses=" + mIsIncludeCourses +
                "&includeRecordings=" + mIsIncludeSessions +
                "&includeBookmarks=" + mIsIncludeBookmarks +
                "&includeChapters=" + mIsIncludeChapters +
                "&imageSize=" + mImageSize;

        // changedSince is added only for a non-empty time. For example, setData(true, false, null)
        // gives
        // includeCourses=true&includeRecordings=true&includeBookmarks=false&includeChapters=false&imageSize=SMALL.
        if ( mDateTime != null && !"".equals(mDateTime) )
            urlParams += "&changedSince=" + mDateTime;

		return urlParams;
	}


	public void setData(boolean isIncludeCourses,
			boolean isIncludeChapters, String currentTime) {

		mIsIncludeCourses = isIncludeCourses;
		// sessions are requested together with courses
		mIsIncludeSessions = isIncludeCourses;
		mIsIncludeBookmarks = false;
		mIsIncludeChapters = isIncludeChapters;
		mImageSize = "SMALL";
		mDateTime = currentTime;

	}
}
