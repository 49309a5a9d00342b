/*
 * Builds the create-recording request. setParameters stores the course, recording, duration, title
 * and start time, and getPostMessage later turns them into a JSON body, so setParameters must be
 * called first. A string left unset is null, and org.json's put drops the key for a null value
 * instead of writing it.
 */
package com.zentefen.communication.rest.create_recording;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateRecordingRequestAws extends Request {

    private String mCourseGuid,
            mTitle,
            mStartTime,
            mRecordingGuid;
    private int mDuration;

    public CreateRecordingRequestAws() {
        super(Request.mTegWebServiceAesUrl + "api/recording/create");
        mCommType = 2;
    }


    public void setParameters(String courseGuid, String recordingGuid, int duration, String title, String startTime) {

        mCourseGuid = courseGuid;
        mRecordingGuid = recordingGuid;
        mDuration = duration;
        mTitle = title;
        mStartTime = startTime;
    }

    @Override
    protected String fillSoapEnvelope() {
        return "";
    }

    /**
     * Builds the JSON body: courseId, recordingId, duration, recordingMode, title, startTime.
     */
    @Override
    public String getPostMessage() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("courseId", mCourseGuid);
            jsonObject.put("recordingId", mRecordingGuid);
            jsonObject.put("duration", mDuration);
            // recordingMode is fixed to Class for every request; only the other five fields vary.
            jsonObject.put("recordingMode", "Class");
            jsonObject.put("title", mTitle);
            jsonObject.put("startTime", mStartTime);

        } catch (JSONException e) {
            // On a JSONException the method logs and returns an empty string instead of a
            // partially filled object.
            Log.e("CRR", "getPostMessage", e);
            return "";
        }

        return jsonObject.toString();
    }
}
