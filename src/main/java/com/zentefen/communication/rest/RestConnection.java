/*
 * Sends a REST request on a background thread with HttpURLConnection and passes the reply stream
 * to SoapEngine.recv. The request's envelope is used as the URL. commType 1 sends a GET, and any
 * other type sends a POST whose JSON body is the request's post message. Both paths record the
 * status code, add an auth token as a Cookie header, and return the body stream only for 2xx
 * codes. Otherwise they print the error stream and return null. The timeout comes from the request
 * when nonzero, and the read timeout is one third longer than the connect timeout.
 */
package com.zentefen.communication.rest;

import android.os.AsyncTask;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RestConnection extends AsyncTask<Request, String, Void> {

    private static final String ONE_HANDLER_CONTINUE = "100-continue";
    /**
     * 8 KB buffer for the reader in parseResponse.
     */
    private static final int    BUF_SIZE                 = 8 * 1024;

    public static final int     DEFAULT_TIMEOUT          = 20000;
    public static final String  POST                     = "POST";
    public static final String  UTF_8                    = "UTF-8";
    private static final String EXPECT                   = "Expect";
    private static final String CONTENT_LENGTH           = "Content-length";
    private static final String CONTENT_TYPE             = "Content-type";
    private static final String APPLICATION_JSON = "application/json;charset=UTF-8";
    private static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    private final static String TAG                      = "RestConnection";
    private final static String HTTPS                    = "https";

    private SoapEngine          mSoapEngine;
    private Request             mRequest;
    private Response            mResponse;
    private InputStream         mInputStream;
    /**
     * Default of 20 seconds, equal to DEFAULT_TIMEOUT, used when the request gives 0.
     */
    private int                 mTimeout                 = 20 * 1000;
    /**
     * Makes POST requests use the archive auth token instead of the normal one.
     */
    private boolean             mIsArchive;

    public RestConnection(SoapEngine soapEng, Request request, Response response, boolean isArchive) {
        mSoapEngine = soapEng;
        mRequest = request;
        mResponse = response;
        mIsArchive = isArchive;
        if(mRequest.getTimeout()!=0){
            mTimeout = mRequest.getTimeout();
        }
    }

    public Request getRequest() {
        return mRequest;
    }

    public void send(Request req) {
        try {
            if (req.getUrl() != null) {
                // For REST requests the envelope holds the target URL, not a body.
                String urlStr = req.getEnvelope();
                // log also returns the POST body: the request's post message for commType 2, null
                // otherwise.
                String postMessage = log(req, urlStr);

                if (req.commType() == 1) {
                    mInputStream = sendGetRequest(urlStr);
                } else {
                    mInputStream = sendPostRequest(urlStr, postMessage.getBytes());
                }
            }
        } catch (IOException e) {
            // Exceptions are logged and swallowed; mInputStream stays null, so recv reports a
            // failed connection.
            Log.e(TAG, "send " + req.toString() + ". status code " + mResponse.getStatusCode() + ". " + e);
        } catch (Exception e) {
            Log.e(TAG, req.toString() + ". " + e);
        }
    }

    @Override
    protected Void doInBackground(Request... reqs) {
        send(reqs[0]);
        try {
            // recv gets the constructor's request; SoapEngine executes with that same object.
            mSoapEngine.recv(mRequest, mResponse, mInputStream);
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void rcvObj) {
        Log.v(TAG, "onPostExecute");
    }

    private String log(Request req, String env) {
        String postMessage = null;
        String subProtocol = req.commType()==1?"GET":"POST";
        Log.i(TAG, subProtocol + " length " + Integer.toString(env.length()));
        Log.i(TAG, env);
        if (req.commType()==2) {
            postMessage = req.getPostMessage();
            Log.i(TAG, postMessage);
        }
        return postMessage;
    }

    public InputStream sendPostRequest(String post, byte[] body) throws IOException {
        URL url = new URL(post);
        HttpURLConnection urlConnection;
        // The HTTPS choice is made by string prefix; either way the result is used as an
        // HttpURLConnection.
        if (post.startsWith(HTTPS)) {
            urlConnection = (HttpsURLConnection) url.openConnection();
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod(POST);
        urlConnection.setUseCaches(false);
        // to upload data to a web server, you have to set the content-type
        urlConnection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
        // used with HTTP, to inform the server of the size of the data being sent
        urlConnection.setRequestProperty(CONTENT_LENGTH, String.valueOf(body.length));
        // to inform the server that a second chunk will be sent
        urlConnection.setRequestProperty(EXPECT, ONE_HANDLER_CONTINUE);

        urlConnection.setConnectTimeout(mTimeout);
        // Integer arithmetic: with the default 20000 ms, the read timeout is 20000 * 4 / 3 = 26666
        // ms.
        urlConnection.setReadTimeout(mTimeout * 4 / 3);

        String authToken;
        if(mIsArchive) {
            authToken = MainManager.getInstance().getAccount().getArchiveAuthToken();
        }else{
            authToken = MainManager.getInstance().getAccount().getAuthToken();
        }
        // Only the registerdevice endpoint falls back to the last auth token when the current one
        // is missing.
        if(authToken==null && post.endsWith("api/registerdevice")){
            authToken = MainManager.getInstance().getAccount().getLastAuthToken();
        }
        if(authToken!=null){
            urlConnection.setRequestProperty("Cookie", authToken);
        }else{
            Log.w(TAG, "authToken == null for "+ post);
        }
        OutputStream os = null;
        try {
            if (post.startsWith(HTTPS)) {
                os = ((HttpsURLConnection) urlConnection).getOutputStream();
            } else {
                os = urlConnection.getOutputStream();
            }
        } catch (IOException e) {
            Log.e(TAG, "sendPostRequest error, getContentLength= " + urlConnection.getContentLength() + ". Post url=" + post + " Exception " + e);
            // Failing to open the output stream returns null instead of throwing, so the caller
            // stores null and recv takes its failure branch.
            return null;
        }
        try {
            os.write(body);
            os.flush();
        } catch (IOException e) {
            // A write failure disconnects and rethrows; the finally block closes the output stream
            // in both cases.
            urlConnection.disconnect();
            throw e;
        } finally {
            os.close();
        }

        InputStream inputStream = null;
        int statusCode = urlConnection.getResponseCode();
        // The status code is recorded before the range check, so the response keeps it even when
        // no stream is returned.
        mResponse.setStatusCode(statusCode);
        // Accepts 200 to 299 inclusive. For example, 204 returns the stream, while 301 or 401
        // prints the error stream and returns null.
        if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            try {
                inputStream = urlConnection.getInputStream(); //IOException
            } catch (IOException ex) {
                // The wrapped IOException propagates to send, which logs it.
                throw new IOException("Cannot getInputStream ", ex);
            } 
        } else {
            Log.e(TAG, "Communication fail with status code " + statusCode);
            mResponse.print(urlConnection.getErrorStream());
        }
        
        return inputStream;
    }

    /**
     * Reads the whole body line by line, dropping the line breaks, then disconnects. On an
     * IOException it returns whatever text was read so far.
     */
    StringBuilder parseResponse(HttpURLConnection urlConnection) {
        BufferedReader in;
        String strLine;
        StringBuilder response = new StringBuilder();
        try {
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), BUF_SIZE);
            while ((strLine = in.readLine()) != null) {
                response.append(strLine);
            }
            in.close();
            urlConnection.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "parseResponse", e);
        }
        return response;
    }

    /**
     * The GET has no body, declares a form-encoded content type, and always uses the normal auth
     * token, whatever the archive flag.
     */
    public InputStream sendGetRequest(String post) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream in;
        try {

            URL url = new URL(post);
            if (post.startsWith(HTTPS)) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // to upload data to a web server, you have to set the content-type
            urlConnection.setRequestProperty(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
            // to inform the server that a second chunk will be sent
            urlConnection.setRequestProperty(EXPECT, ONE_HANDLER_CONTINUE);

            urlConnection.setConnectTimeout(mTimeout);
            urlConnection.setReadTimeout(mTimeout * 4 / 3);

            String authToken = MainManager.getInstance().getAccount().getAuthToken();
            if (authToken != null) {
                urlConnection.setRequestProperty("Cookie", authToken);
            } else {
                Log.w(TAG, "authToken == null for " + post);
            }

            // Reading the response code is what sends the request, so connection failures surface
            // here.
            int statusCode = urlConnection.getResponseCode();
            in = null;
            mResponse.setStatusCode(statusCode);
            if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {

                in = urlConnection.getInputStream();
            } else {
                Log.e(TAG, "Communication fail with status code " + statusCode);
                mResponse.print(urlConnection.getErrorStream());
            }
        } catch (Exception e) {
            // Any failure is logged, the error stream is printed when a connection object exists,
            // and null is returned instead of throwing.
            Log.e(TAG, "sendGetRequest " + e.getMessage(), e);
            if (urlConnection != null) {
                mResponse.print(urlConnection.getErrorStream());
            }
            return null;
        }

        return in;
    }

}
