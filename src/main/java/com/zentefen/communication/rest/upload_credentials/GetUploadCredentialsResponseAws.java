/*
 * Reads the credentials response into one UploadProperties object. readJson walks the top-level
 * object and hands the nested accessToken and blobStorageIdentifier objects to two helpers, which
 * copy the session token, keys, container, blob and region names into it. parse then either
 * reports a failed upload to the model handler or passes the filled properties on for the upload.
 */
package com.zentefen.communication.rest.upload_credentials;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.UploadProperties;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;

public class GetUploadCredentialsResponseAws extends Response
{
	UploadProperties mUploadProperties = new UploadProperties();

	public GetUploadCredentialsResponseAws(ModelHandler modelHandler)
	{
		super(modelHandler);
	}

	@Override
	public void readJson(JsonReader jsonReader) throws IOException
	{
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			if ("accessToken".equals(name))
			{
				readAccessToken(jsonReader);
				continue;
			}

			if ("blobStorageIdentifier".equals(name))
			{
				readBlobStorageIdentifier(jsonReader);
				continue;
			}

			// Unknown keys are skipped whole, nested or not, so extra fields do not break the
			// read. A field the response lacks is never set on UploadProperties.
			jsonReader.skipValue();
		}
		jsonReader.endObject();
	}

	private void readAccessToken(JsonReader jsonReader) throws IOException
	{
		// beginObject expects an object here, so the accessToken value must be a JSON object, not
		// a string.
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			if ("sessionToken".equals(name))
			{
				mUploadProperties.setSessionToken(jsonReader.nextString());
				continue;
			}

			if ("accessKey".equals(name))
			{
				mUploadProperties.setAccessKey(jsonReader.nextString());
				continue;
			}

			if ("secretKey".equals(name))
			{
				mUploadProperties.setSecretKey(jsonReader.nextString());
				continue;
			}

			jsonReader.skipValue();
		}
		jsonReader.endObject();
	}

	private void readBlobStorageIdentifier(JsonReader jsonReader) throws IOException
	{
		// Same pattern as readAccessToken, filling the storage location instead of the
		// credentials.
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			if ("containerName".equals(name))
			{
				mUploadProperties.setContainerName(jsonReader.nextString());
				continue;
			}

			if ("blobName".equals(name))
			{
				mUploadProperties.setBlobName(jsonReader.nextString());
				continue;
			}

			if ("regionName".equals(name))
			{
				mUploadProperties.setRegionName(jsonReader.nextString());
				continue;
			}

			jsonReader.skipValue();
		}
		jsonReader.endObject();
	}

	@Override
	public void parse(InputStream inputStream)
	{
		// A nonzero result from jsonParse2 counts as a failure, and the completion event is sent
		// with false instead of handing on the credentials.
		if (jsonParse2(inputStream) != 0)
		{
			mModelHandler.recorderUploadCompleteEvent(4, false);
		}
		else
		{
			// The log says only whether a session token arrived, never its value, and prints the
			// container name as read, which may be null.
			Log.i("Recorder", 
					"GUCR: sessionToken " + (mUploadProperties.getSessionToken() != null ? "received" : "null") +
					", containerName " + mUploadProperties.getContainerName());
			mModelHandler.recorderUploadEventAws(mUploadProperties);
		}
	}
}
