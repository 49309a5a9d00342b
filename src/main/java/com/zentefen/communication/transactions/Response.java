/*
 * Base for turning a server reply into model events: the caller records the HTTP status with
 * setStatusCode, then a subclass's parse feeds the body either to saxParse, where a
 * ResponseHandler calls back startElement, endElement and characters, or to jsonParse, which hands
 * a JsonReader to readJson. Both paths reduce the outcome to 0 for success, 1 for no body and 2
 * for failure, and any non-zero code goes to the ModelHandler's communicationErrorEvent. print can
 * run on the body first: it reads the whole stream into memory, logs it, and returns a fresh
 * stream with the same bytes.
 */
package com.zentefen.communication.transactions;

import android.util.JsonReader;

import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract  class Response {
    static final String TAG = "Response";
    protected ResponseHandler mResponseHandler;
    private  int mStatusCode;
    protected ModelHandler mModelHandler;
    protected JsonReader mJsonReader;
    /**
     * Defaults to true; only setToNotSendErrorMessage changes it, and this class never reads it
     * itself.
     */
    protected boolean mToSendErrorMessage = true;
    
    public Response(ModelHandler modelHandler) { 
    	mModelHandler = modelHandler;
    	mResponseHandler = new ResponseHandler(this);
    }
    
    public abstract void parse(InputStream response);
    
    public  void startElement(String localName) {
    	Log.v(TAG, localName);
    }
    
    public void endElement(String localName) {
    	Log.v(TAG, localName);
    }

    public  void characters(String localName, String characters) {
        Log.v(TAG, localName + " data " + characters);
    }

    public  void readJson(JsonReader jsonReader) throws IOException {
    }
    
    public int getStatusCode() {
        return mStatusCode;
    }
    
    public boolean isStatusCodeOK() {
        // Accepts the 2xx range only: 200 and 299 pass, 199 and 300 do not, and the initial 0
        // fails too.
        return (mStatusCode >= 200 && mStatusCode < 300);
    }
    
    public void setStatusCode(int responseCode) {
        this.mStatusCode = responseCode;
    }
    
    protected boolean saxParse(InputStream response) {
        int rc = saxParse2(response);
        if (rc == 0) { 
            return true;
        }
        mModelHandler.communicationErrorEvent(rc);
        
        return false;
    }
    
    protected int saxParse2(InputStream response) {
        // Starts at 2 so that any exception from parser setup or parsing, caught below, falls
        // through as a failure.
        int rc = 2;
        
        SAXParserFactory spf = SAXParserFactory.newInstance(); 
        spf.setNamespaceAware(true);
        try { 
            SAXParser sp = spf.newSAXParser(); 
            XMLReader xr = sp.getXMLReader(); 
            xr.setContentHandler(mResponseHandler); 
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Turning off external entities stops the parser from loading outside resources
                // named in the reply; a parser that rejects these features still parses, and the
                // refusal is only logged.
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support switching off external entities
                Log.v(getClass().getName(), "setFeature", e);
            }

            if (response != null) { 
                InputSource inputSource = new InputSource(response);
                xr.parse(inputSource);
                
                // The status is checked after the body is parsed, so callbacks fire even for a 404
                // reply, yet the result is 2; setStatusCode must therefore run before parsing.
                rc = isStatusCodeOK() ? 0 : 2;
                return rc;
            }
            else {
                // With no body, an OK status or an unset status of 0 counts as the "no body" code
                // 1, while any other status gives 2.
                rc = (isStatusCodeOK() || getStatusCode() == 0) ? 1 : 2;
                return rc;
            }

        } catch (Exception e) { 
            Log.e(getClass().getName(), "saxParse", e);
        }
        finally {
            if (response != null) {
                try {
                    // The stream is closed in every case, including after an exception, so callers
                    // must not reuse it.
                    response.close();
                }
                catch(Exception e) {
                    Log.e(getClass().getName(), "onPostExecute", e);
                }
            }
        }

        return rc;
    }    

    protected boolean jsonParse(InputStream response) {
        int rc = jsonParse2(response);
        if (rc == 0) { 
            return true;
        }
        mModelHandler.communicationErrorEvent(rc);
        
        return false;
    }
    
    protected int jsonParse2(InputStream response) {
        int rc;
 
        // Unlike the SAX path, the status code is not checked: a null body is always 1, and a body
        // that readJson reads without throwing is always 0, while any exception it throws gives 2.
        if (response == null) {
            rc = 1;
        }
        else {
            try {
                mJsonReader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                readJson(mJsonReader);
                rc = 0;
            } catch (Exception e) {
                Log.e(getClass().getName(), "status code " + mStatusCode + ", jsonParse", e);
                rc = 2;
            }
            finally {
                try {
                    if (mJsonReader != null) {
                        mJsonReader.close();
                    }
                    response.close();
                }
                catch(Exception e) {
                    Log.e(getClass().getName(), "finally", e);
                }
            }
        }

        return rc;
    }    

    public void setToNotSendErrorMessage() {
        mToSendErrorMessage = false;
    }

    public boolean isSendErrorMessage() {
        return mToSendErrorMessage;
    }

    // Changes InputStream to String and prints it
    public InputStream print(InputStream is) {
        // the original stream is consumed here, so a copy is returned
        byte[] buf = new byte[1024];
        BufferedInputStream stream = new BufferedInputStream(is, 1024);
        int readBytes = 0;
        int t=0;
        int progress = 0;
        // Starts at 128768 bytes and grows when a read would pass the current size.
        byte LargeBuff[] = new byte[128768];

        while (true) {
            try {
                readBytes = stream.read(buf);
            } catch (IOException ioe) {
                Log.e(TAG, "Bad read. Let's quit: " + ioe.toString()); // There's something wrong
                break;
            } catch (NullPointerException npe) {
                Log.v(TAG, "print", npe); // There's something wrong
                break;
            }

            if (readBytes < 0) {
                if (readBytes != -1) {
                    Log.e(TAG, "Bad read from stream. We got some number less than 0: " + readBytes + " Let's quit");
                }
                break;
            }
            if (readBytes >= 1 ) {
                // When a chunk does not fit, the buffer at least doubles; e.g. with 128000 bytes
                // held and a 1024-byte read, 129024 exceeds 128768, so the new length is
                // max(257536, 129024) = 257536.
                if (t + readBytes > LargeBuff.length) {
                    LargeBuff = Arrays.copyOf(LargeBuff, Math.max(LargeBuff.length * 2, t + readBytes));
                }
                try
                {
                    System.arraycopy(buf, 0, LargeBuff, t, readBytes);
                }
                catch(Exception e)
                {
                    Log.v(TAG, "print ", e);
                    break;
                }
                t += readBytes;
                // total downloaded bytes in 100 KB units
                if (progress < t/1000/100)
                {
                    progress = t/1000/100;
                }
            }
            if (stream == null) {
                break;
            }
        }
        Log.i(TAG, "size=" + t);
        int offset = 0;
        int toSend = 2048;
        // Logs in pieces of at most 2048 bytes; e.g. 5000 bytes print as 2048, 2048 and 904.
        while(offset < t) { //split large byte[] to smaller fragments for printing them in the console log
            if(t - offset > 2048) {
                toSend = 2048;
            }
            else {
                toSend = t - offset;
            }

            String ans = new String(LargeBuff, offset, toSend);
            offset += toSend;
            Log.d(TAG, ans);
        }
        // Only the t bytes actually read are exposed; after a read error this is whatever arrived
        // before it.
        return new ByteArrayInputStream(LargeBuff, 0, t);
    }
}
