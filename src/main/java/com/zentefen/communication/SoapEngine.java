/*
 * Chooses a SOAP or REST background connection for each request by its communication type, and
 * receives the reply streams back through recv. Each connection calls recv on its worker thread
 * after sending. recv then logs a missing response, reports a failed connection, or parses the
 * stream.
 */
package com.zentefen.communication;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.communication.rest.RestConnection;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class SoapEngine  {

	SoapConnection                 mConnection;

	public void sendRequest(Request request, Response response) {
	    sendRequest(request, response, false);
	}
	
	
	public void sendRequest(Request request, Response response, boolean isArchive) {
	    // commType 0 goes to SoapConnection. Every other value goes to RestConnection, which sends
	    // a GET for 1 and a POST for anything else.
	    if(request.commType()==0){
	        SoapConnection connection = new SoapConnection(this, request, response);
            connection.execute(request); //send
	    }else{
	        RestConnection connection = new RestConnection(this, request, response, isArchive);
            connection.execute(request);
	    }
	}

	public void sendRequest() {
		mConnection.execute(mConnection.getRequest()); //send
	}

	public void recv(Request request, Response response, InputStream inStream) {
		if (response == null) {
			Log.e(getClass().getName(), "No response from: " + request.getUrl());

		} else if (inStream == null) {
			Log.e(getClass().getName(), "Fail activate: " + request.getUrl());
			// The communication error event is raised only when the response asks for error
			// messages and the device is still connected, so failures while offline raise no
			// event.
			if (response.isSendErrorMessage() && ConnectivitySample.isConnected()) {
				MainManager.getInstance().getInfostructure().communicationErrorEvent(2);
			}
		} else {
			// parse runs on the connection's background thread, not the UI thread.
			response.parse(inStream);
		}
	}
}
