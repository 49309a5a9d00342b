/*
 * Judges a device registration only by its HTTP status and ignores the body. Only a logout
 * registration (isLogin false) notifies the GUI, passing the result as the text "true" or "false".
 */
package com.zentefen.communication.rest.register_device;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

/**
 * Register device response
 * 
 */
public class RegisterDeviceResponseAws extends Response {

	private boolean mIsLogin;

	public RegisterDeviceResponseAws(ModelHandler modelHandler, boolean isLogin) {
		super(modelHandler);
		mIsLogin = isLogin;
	}

	@Override
	public void parse(InputStream resp) {

		boolean isSuccess = isStatusCodeOK();

		Log.i("RDR", "register " + mIsLogin + " device " + isSuccess);

		if (!mIsLogin) {
			mModelHandler.refreshGui(ModelHandler.Refresh.LOGOUT_REGISTER_DEVICE, Boolean.toString(isSuccess));
		}

	}
}
