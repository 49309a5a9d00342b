/*
 * Reads the reply to a bookmark edit. The reply is a JSON array with one result per bookmark, and
 * each result gives the bookmark id, an error code and an error description. parse first checks
 * the status code. The results go to the model handler together with the session GUID only when
 * that code is OK and jsonParse succeeds.
 */
package com.zentefen.communication.rest.bookmark;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.BookmarkResponse;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SetBookmarksResponseAws extends Response
{
	private static final String TAG = "SetBookmarksResponseAws";

	private String mSessionGuid;
	private ArrayList<BookmarkResponse> mListBookmarksResponses = new ArrayList<BookmarkResponse>();

	public SetBookmarksResponseAws(ModelHandler modelHandler, String sessionGuid)
	{
		super(modelHandler);
		mSessionGuid = sessionGuid;
	}

	@Override
	public void readJson(JsonReader reader) throws IOException
	{
		reader.beginArray();

		while (reader.hasNext())
		{
			mListBookmarksResponses.add(readResponse(reader));
		}

		reader.endArray();
	}

	private BookmarkResponse readResponse(JsonReader reader) throws IOException
	{
		BookmarkResponse rspnse = new BookmarkResponse();

		reader.beginObject();
		while (reader.hasNext())
		{
			String name = reader.nextName();

			if ("bookmarkId".equals(name))
			{
				rspnse.setID(reader.nextString());
				Log.d("SBR", "bookamrk id " + rspnse.getID());
			}
			else if ("error".equals(name))
			{
				// An error code of 0 marks success; any other value, for example 3, marks that
				// bookmark as failed.
				int success = reader.nextInt();
				rspnse.setSuccesses(success == 0);
				if (!rspnse.isSuccesses())
				{
					Log.d("SBR", "success " + success);
				}

			}
			else if ("errorDesc".equals(name))
			{
				// The description is only logged and is not stored on the result.
				String str = reader.nextString();
				if (!str.isEmpty())
				{
					Log.d("SBR", "return erroe " + str);
				}

			}
			else
			{
				reader.skipValue();
			}
		}

		reader.endObject();

		Log.d(TAG, "Bookmarks response, id: " + rspnse.getID() + " is success: " + rspnse.isSuccesses());
		return rspnse;
	}

	@Override
	public void parse(InputStream resp)
	{
		if (!isStatusCodeOK())
		{
			// A bad status code is only logged; the body is not parsed and the handler gets no
			// results.
			Log.w(TAG, "Fail sending bookmarks with statuc code " + getStatusCode());
		}
		else if (jsonParse(resp))
		{
			mModelHandler.bookmarkEvent(mSessionGuid, mListBookmarksResponses);
		}

	}
}
