/*
 * Judges the email send only by its HTTP status and ignores the body. It always refreshes the
 * email view with the text "true" or "false".
 */
package com.zentefen.communication.rest.send_email;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

/**
 * 
 *         Send Email Response
 */
public class SendEmailResponseAws extends Response {

	public SendEmailResponseAws(ModelHandler modelHandler) {
		super(modelHandler);
	}

	@Override
	public void parse(InputStream resp) {

		boolean isSuccess = isStatusCodeOK();

		Log.i("SER", "email sent " + isSuccess);

		mModelHandler.refreshGui(ModelHandler.Refresh.SEND_EMAIL, Boolean.toString(isSuccess));
	}

}
