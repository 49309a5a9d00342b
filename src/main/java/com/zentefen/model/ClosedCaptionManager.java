/*
 * Requests a session's closed captions through the shared SOAP engine, with the reply handled by a
 * response object tied to the model handler.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.closed_caption.GetClosedCaptionRequestAws;
import com.zentefen.communication.rest.closed_caption.GetClosedCaptionResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;

public class ClosedCaptionManager extends TransactionGateway {
		
	public ClosedCaptionManager(SoapEngine soapEngine, ModelHandler modelHandler) {
		super(soapEngine, modelHandler);
	}

	/**
	 * Nothing is returned; results go to GetClosedCaptionResponseAws for this session GUID.
	 */
	public void getClosedCaptions(String sessionGuid) {
		Request request = new GetClosedCaptionRequestAws(sessionGuid);
		Response response = new GetClosedCaptionResponseAws(mModelHandler, sessionGuid);
		mSoapEngine.sendRequest(request, response);
	}	
}
