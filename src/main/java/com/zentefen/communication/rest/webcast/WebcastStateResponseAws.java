/*
 * Reads the webcast state returned for a session and passes it to the model handler. readJson
 * walks the top-level object, keeping only the "state" string, and parse reports the session id
 * and state when the inherited jsonParse2 returns 0.
 */
package com.zentefen.communication.rest.webcast;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;

public class WebcastStateResponseAws extends Response
{
	private String mSessionId;
	private String mState;
	
	public WebcastStateResponseAws(ModelHandler modelHandler, String sessionId) 
	{
		super(modelHandler);
		mSessionId = sessionId;
	}
	
	/**
	 * Parse the webcast state JSON string.
	 * Example:
    {
         "state":"Finished"
    }


	 * @param reader  JsonReader
	 * @throws IOException 
	 */
	@Override
	public void readJson(JsonReader reader) throws IOException
	{	
		String name;
		
		reader.beginObject();
		while (reader.hasNext())
		{
			name = reader.nextName();
				 
			if ("state".equals(name))
			{
				mState = reader.nextString();
			}
			else
			{
				// skipValue consumes a whole value, nested objects included, so the loop stays
				// lined up on the next field name.
				reader.skipValue();
			}
		}
		
		reader.endObject();
	}

	@Override
	public void parse(InputStream resp) 
	{	
		// On any non-zero result nothing is reported. If "state" was absent, mState stays null and
		// is passed on as null.
		if (jsonParse2(resp)==0)
		{
			Log.i("WSR", "Webcast "+mSessionId+", state "+mState);
			mModelHandler.webcastStateEvent(mSessionId, mState);
		}		
	}

}
