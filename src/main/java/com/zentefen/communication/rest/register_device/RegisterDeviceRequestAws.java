/*
 * Builds the JSON body that registers this device's push token with the web service; setParameters
 * must be called first to supply the login flag and token. The URL is under the account's archive
 * service when the constructor flag is set, and otherwise under the inherited service URL.
 */
package com.zentefen.communication.rest.register_device;

import com.zentefen.communication.transactions.Request;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register device request
 * 
 */
public class RegisterDeviceRequestAws extends Request {

	private static final String ANDROID = "android";
	private static final String NOTIFICATION_LEVEL = "2";
	private boolean mIsLogin;
	private String mToken;

	public RegisterDeviceRequestAws(boolean isArchive) {
		super((isArchive ? MainManager.getInstance().getAccount()
				.getArchiveServiceURL() : mTegWebServiceAesUrl)
				+ "api/registerdevice");
		mCommType = 2;
	}

	@Override
	protected String fillSoapEnvelope() {
		// No envelope is built; every field of this request is in the JSON from getPostMessage.
		return "";
	}

	public void setParameters(boolean isLogin, String token) {
		mIsLogin = isLogin;
		mToken = token;
	}

	@Override
	public String getPostMessage() {
		JSONObject json = new JSONObject();
		try {
			json.put("isLogin", mIsLogin);
			json.put("platform", ANDROID);
			json.put("token", mToken);
			json.put("notificationLevel", NOTIFICATION_LEVEL);

		} catch (JSONException e) {
			// If a put fails, the fields added before it are still serialized and returned.
			Log.e("RDR", "getPostMessage", e);
		}

		return json.toString();
	}

}
