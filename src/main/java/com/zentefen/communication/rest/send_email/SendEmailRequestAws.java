/*
 * Builds the JSON body that emails a recording at a playback position. The recording ID is fixed
 * at construction, and setParameters supplies the other fields before getPostMessage runs. If
 * setParameters is skipped, org.json drops the null string keys, and the body carries 0 for the
 * time and false for the copy flag.
 */
package com.zentefen.communication.rest.send_email;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         Send Email Request
 */
public class SendEmailRequestAws extends Request {

	private String mRecordingId, mWatchId;
	private int mSessionTime;
	private String mFromEmailAddr, mToEmailAddrs, mSubjectFmt, mBodyFmt;
	private boolean mSendMeCopy;

	/**
	 * Constructs SendEmailRequest
	 */
	public SendEmailRequestAws(String sessionId) {
		super(mTegWebServiceAesUrl + "api/sendemail");
		mCommType = 2;

		mRecordingId = sessionId;
	}

	@Override
	protected String fillSoapEnvelope() {
		return "";
	}

	public void setParameters(String watchId, int time, String fromEmailAddr, String toEmailAddrs,
			boolean sendMeCopy, String subjectFmt, String bodyFmt) {
		mWatchId = watchId;
		mSessionTime = time;
		mFromEmailAddr = fromEmailAddr;
		mToEmailAddrs = toEmailAddrs;
		mSendMeCopy = sendMeCopy;
		mSubjectFmt = subjectFmt;
		mBodyFmt = bodyFmt;
	}

	@Override
	public String getPostMessage() {

		JSONObject json = new JSONObject();
		try {

			// The constructor's sessionId is sent as recordingId, and the watch ID is sent as
			// playbackId.
			json.put("recordingId", mRecordingId);
			json.put("playbackId", mWatchId);
			json.put("playbackTime", mSessionTime);
			json.put("fromEmail", mFromEmailAddr);
			json.put("toEmail", mToEmailAddrs);
			json.put("sendMeCopy", mSendMeCopy);
			json.put("subject", mSubjectFmt);
			json.put("body", mBodyFmt);

		} catch (JSONException e) {
			Log.e("SER", "getPostMessage", e);
		}

		return json.toString();
	}

}
