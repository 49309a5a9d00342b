/*
 * Builds a JSON POST to the playback-logging endpoint. fillDeviseParams creates the body object
 * with device and player details, fillSessionData adds the recording id, and getPostMessage
 * serializes the object. The calls must come in that order, because fillSessionData and
 * getPostMessage both use the object that fillDeviseParams creates.
 */
package com.zentefen.communication.rest.log;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogNewPlaybackRequestAws extends Request {

    private JSONObject jSONObjectEnvelop;

    public LogNewPlaybackRequestAws() {

        super(mTegWebServiceAesUrl + "api/recording/playback");
        mCommType = 2;
    }

    @Override
    protected String fillSoapEnvelope() {
        // The JSON body is supplied through getPostMessage instead.
        return "";
    }

    public void fillDeviseParams(String hostVersion, String osName, String osVersion,
                                 int colorDepth, int screenWidth, int screenHeight, int scrunchVersion) {

        try {
            // Each call makes a fresh object, so calling it again drops any recording id added
            // earlier.
            jSONObjectEnvelop = new JSONObject();

            jSONObjectEnvelop.put("osName", osName);
            jSONObjectEnvelop.put("osVersion", osVersion);
            jSONObjectEnvelop.put("hostType", "MobileApp");
            jSONObjectEnvelop.put("hostVersion", hostVersion);
            jSONObjectEnvelop.put("playerVersion", scrunchVersion);
            jSONObjectEnvelop.put("colorDepth", colorDepth);
            jSONObjectEnvelop.put("screenWidth", screenWidth);
            jSONObjectEnvelop.put("screenHeight", screenHeight);

        } catch (JSONException e) {
            Log.e("LNPR", "fillDeviseParams", e);
        }
    }

    public void fillSessionData(String sessionGuid) {
        try {
            jSONObjectEnvelop.put("recordingId", sessionGuid);
        } catch (JSONException e) {
            Log.e("LNPR", "getPostMessage", e);
        }
    }

    @Override
    public String getPostMessage() {
        return jSONObjectEnvelop.toString();
    }
}
