/*
 * Parses the advanced settings reply. parse checks the stream, lets jsonParse decide whether to go
 * on, and then uses readJson to read one JSON object, keeping the LimitRecordingTime and
 * MaxFileSizeLimit strings. The model handler gets the recording time limit after reading, even if
 * reading threw. In that case it gets the empty default or whatever was read before the failure.
 */
package com.zentefen.communication.rest.advancedsettings;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AdvancedSettingsResponseAws extends Response
{
	final static String TAG = "AdvancedSettingsResponseAws";

	/**
	 * Empty defaults mean that a key missing from the reply leaves an empty string here rather
	 * than null.
	 */
	private String mLimitRecordingTime = "";
	private String mMaxFileSizeLimit = "";

	public AdvancedSettingsResponseAws(ModelHandler handler)
	{
		super(handler);

	}

	interface Execution
	{
		void run() throws IOException;
	}

	@Override
	public void readJson(JsonReader reader) throws IOException
	{
		reader.beginObject();

		while (reader.hasNext())
		{
			String name = reader.nextName();
			Log.i(TAG, "reader name: " + name);
			if ("LimitRecordingTime".equals(name))
			{
				mLimitRecordingTime = reader.nextString();
				Log.i(TAG, "mLimitRecordingTime: " + mLimitRecordingTime);
			}
			else if ("MaxFileSizeLimit".equals(name))
			{
				mMaxFileSizeLimit = reader.nextString();
				Log.i(TAG, "mMaxFileSizeLimit: " + mMaxFileSizeLimit);
			}
			else
			{
				// Unknown keys are skipped so that the reader moves past their values and the loop
				// stays in step.
				reader.skipValue();
			}

		}

		reader.endObject();

	}

	@Override
	public void parse(InputStream resp)
	{
		if (resp == null)
		{
			// A null stream reports a communication error instead of being parsed, and no settings
			// event is sent.
			mModelHandler.communicationErrorEvent(2);
		}
		else if (jsonParse(resp))
		{
			try
			{
				mJsonReader = new JsonReader(new InputStreamReader(resp, "UTF-8"));
				readJson(mJsonReader);
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage());
			}

			mModelHandler.advancedSettingsEvent(mLimitRecordingTime);
		}

	}

	public String getLimitRecordingTime()
	{
		return mLimitRecordingTime;
	}

	public String getMaxFileSizeLimit()
	{
		return mMaxFileSizeLimit;
	}

}
