/*
 * Turns a JSON array of bookmark objects into Bookmark instances for one session and hands the
 * list to the model handler. readJson walks the array, and readBookmark reads each object by
 * looking up each key in a map of small handlers that buildMap creates. Each handler reads one
 * value from the shared reader and stores it on the bookmark being built. Every bookmark gets the
 * session GUID given to the constructor and starts as not pending.
 */
package com.zentefen.communication.rest.bookmark;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Bookmark;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GetBookmarksResponseAws extends Response
{
	private static final String TAG = "GetBookmarksResponseAws";

	private String mSessionGuid;
	private List<Bookmark> mListBookmarks = new LinkedList<Bookmark>();

	public GetBookmarksResponseAws(ModelHandler modelHandler, String sessionGuid)
	{
		super(modelHandler);
		mSessionGuid = sessionGuid;
	}

	/**
	 * Reads one JSON value from the reader and stores it; run must consume exactly that value, or
	 * the reader falls out of step with the keys.
	 */
	interface Execution
	{
		void run() throws IOException;
	}

	@Override
	public void readJson(JsonReader reader) throws IOException
	{
		reader.beginArray();

		while (reader.hasNext())
		{
			Bookmark bookmark = readBookmark(reader);
			mListBookmarks.add(bookmark);
		}

		reader.endArray();
	}

	private Bookmark readBookmark(JsonReader reader) throws IOException
	{
		final Bookmark bookmark = new Bookmark();

		bookmark.setSessionGuid(mSessionGuid);
		bookmark.setPending(false);

		reader.beginObject();

		// The map is rebuilt for each bookmark because its handlers capture this bookmark
		// instance.
		HashMap<String, Execution> hashMap = buildMap(reader, bookmark);
		while (reader.hasNext())
		{
			String name = reader.nextName();
			Execution exeInstance = hashMap.get(name);
			if (exeInstance != null)
			{
				exeInstance.run();
			}
			else
			{
				// Keys without a handler are skipped so that the reader moves past their values.
				reader.skipValue();
			}
		}
		reader.endObject();

		return bookmark;
	}

	private HashMap<String, Execution> buildMap(final JsonReader reader, final Bookmark bookmark)
	{
		HashMap<String, Execution> map = new HashMap<String, Execution>();

		map.put("bookmarkId", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setID(reader.nextString());
			}
		});

		map.put("creatorId", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setCreatorID(reader.nextString());
			}
		});

		map.put("editType", new Execution()
		{
			public void run() throws IOException
			{
				// Example: "Add" gives 1, "Delete" gives 2, and any other string gives 0.
				byte type;
				String stringType = reader.nextString();
				if ("Add".equals(stringType))
				{
					type = (byte) 1;
				}
				else if ("Delete".equals(stringType))
				{
					type = (byte) 2;
				}
				else
				{
					type = (byte) 0;
				}

				bookmark.setEditType(type);
			}
		});

		map.put("bookmarkType", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setType(reader.nextString());
			}
		});
		map.put("authType", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setAuthType(reader.nextString());
			}
		});
		map.put("text", new Execution()
		{
			public void run() throws IOException
			{
				// A JSON null text must be consumed with nextNull because nextString fails on a
				// null token; the bookmark's text is then left unset.
				if (reader.peek() == JsonToken.NULL)
				{
					reader.nextNull();
					return;
				}

				String text = reader.nextString();
				text = Globals.convertToPlainText(text);
				bookmark.setText(text);
			}
		});
		map.put("time", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setTime(reader.nextInt());
			}
		});
		map.put("timelineId", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setTimelineID(reader.nextInt());
			}
		});
		map.put("timelineOffset", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setTimelineOffset(reader.nextInt());
			}
		});
		map.put("extendedParam", new Execution()
		{
			public void run() throws IOException
			{
				bookmark.setExtendedParm(reader.nextString());
			}
		});

		return map;
	}

	@Override
	public void parse(InputStream resp)
	{
		// Bookmarks are reported only when jsonParse2 returns 0; an empty array still reaches the
		// handler as an empty list.
		if (jsonParse2(resp) == 0)
		{
			Log.i(TAG, "number of bookmarks is :" + mListBookmarks.size());
			mModelHandler.sessionBookmarkEvent(mSessionGuid, mListBookmarks);
		}
	}
}
