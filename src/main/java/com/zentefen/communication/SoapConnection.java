/*
 * Sends a SOAP request as an HTTP POST on a background thread and hands the reply stream back to
 * the SoapEngine that created it. doInBackground first calls send, which builds the post with
 * SOAPAction, content type and length headers. send stores the client, the response body stream
 * and the status code in fields. The engine's recv then reads that stream, and only after that is
 * the client's connection manager shut down. The value of the last Set-Cookie header is kept in a
 * static field shared by every instance.
 */
package com.zentefen.communication;

import android.os.AsyncTask;

import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SoapConnection extends AsyncTask<Request, String, SoapConnection> {

	private static final String					TAG					= "SoapConnection";

	/**
	 * Timeouts in milliseconds: 20 seconds to connect and 30 seconds of socket inactivity while
	 * reading.
	 */
	public static final int						CONNECTION_TIMEOUT	= 20000;
	public static final int						SOCKET_TIMEOUT		= 30000;

	private InputStream							mInputStream;
	private DefaultHttpClient					mHttpClient;

	private Request								mRequest;
	private Response							mResponse;
	private SoapEngine							mSoapEngine;

	/**
	 * Static, so each executed request overwrites it for all instances; it becomes null when the
	 * latest reply had no Set-Cookie header.
	 */
	private static String						sCookie;

	SoapConnection(SoapEngine soapEng, Request request, Response response) {
		mSoapEngine = soapEng;
		mRequest = request;
		mResponse = response;
	}

	public Request getRequest() {
		return mRequest;
	}

	public void send(Request req) {
		try {
			if (req.getUrl() != null) {
				URI uri = new URI(req.getUrl());
				String envelope = req.getEnvelope();

				HttpPost method = new HttpPost(uri);
				method.addHeader("SOAPAction", req.getSoapAction());
				method.addHeader("Content-Type", "text/xml; charset=utf-8");
				method.addHeader("Length", Integer.toString(envelope.length()));
				
				// The User-Agent header is added only for URLs ending in "Service.asmx".
				if (req.getUrl().endsWith("Service.asmx")) {
					method.addHeader("User-Agent", Globals.getUserAgent());
				}

				StringEntity strEntity = new StringEntity(envelope, "UTF-8");
				method.setEntity(strEntity);

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				// Kept in a field so doInBackground can shut down this client's connection manager
				// after recv has consumed the stream.
				mHttpClient = httpClient;
				
				log(req, envelope);
				HttpResponse httpResponse = httpClient.execute(method);
				
				Header cookies = httpResponse.getFirstHeader("Set-Cookie");
				// Only the first Set-Cookie header is kept.
				sCookie = cookies == null ? null : cookies.getValue();
				
				// The stream is left open here; recv reads it before the connection manager is
				// shut down.
				mInputStream = httpResponse.getEntity().getContent();
				int sc = httpResponse.getStatusLine().getStatusCode();
				mResponse.setStatusCode(sc);
				
			}
		} catch (IOException e) {
			// Exceptions are logged and swallowed, as is a null URL. In each case mInputStream
			// stays null, so recv takes its failure branch.
			Log.e(TAG, req.toString(), e);
		} catch (Exception e) {
			Log.e(TAG, req.toString(), e);
		}
	}

	@Override
	protected SoapConnection doInBackground(Request... reqs) {
		// Only the first request is sent, while recv gets the request given to the constructor;
		// SoapEngine passes the same object both ways.
		send(reqs[0]);
		try {
			mSoapEngine.recv(mRequest, mResponse, mInputStream);
		} catch (Exception e) {
			Log.e(TAG, "onPostExecute", e);
		} finally {
			// Shutdown must follow recv, because closing the connection manager releases the
			// stream that recv parses.
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		}
		return this;
	}

	public static String getsCookie() {
		return sCookie;
	}

	@Override
	protected void onPostExecute(SoapConnection connection) {
		Log.v(TAG, "onPostExecute");
	}
	
	private void log(Request req, String env){
		Log.i(TAG, "URL "+req.getUrl());
		Log.i(TAG, "SOAPAction "+req.getSoapAction()+", Content-Type text/xml; charset=utf-8, Length "+Integer.toString(env.length()));
		Log.i(TAG, "" + env);
	}

}
