/*
 * Loads a recording's chapters and stores them on the session. readJson reads one object, taking
 * the recording root URL and the Chapters array, and readChapter puts that root in front of each
 * thumbnail and image path. After a successful parse, an empty list only logs a warning. Otherwise
 * the images are fetched when saving was requested, the chapters are saved on the session, and the
 * GUI is told to refresh its chapters.
 */
package com.zentefen.communication.rest.chapter;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Chapter;
import com.zentefen.data.Session;
import com.zentefen.gui.R;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.ImageLoader;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ChaptersResponseAws extends Response
{
	static final String TAG1 = "CR";

	private Session mSession;
	private StringBuilder mSessionRootURL = new StringBuilder();
	private ArrayList<Chapter> mChaptersList = new ArrayList<Chapter>();
	private boolean mToSave;

	public ChaptersResponseAws(ModelHandler modelHandler, Session session, boolean toSave)
	{
		super(modelHandler);
		mSession = session;
		mToSave = toSave;
		mChaptersList = new ArrayList<Chapter>();
	}

	@Override
	public void readJson(JsonReader reader) throws IOException
	{
		reader.beginObject();
		// The root is reset on each read and is applied while chapters are read, so
		// RecordingRootUrl must come before Chapters in the object for the prefix to be applied.
		mSessionRootURL = new StringBuilder();
		while (reader.hasNext())
		{
			String name = reader.nextName();

			if ("RecordingRootUrl".equals(name))
			{
				String str = reader.nextString();
				mSessionRootURL.append(str);
			}
			else if ("Chapters".equals(name))
			{
				mChaptersList = readChapters(reader);
			}
			else
			{
				reader.skipValue();
			}

		}

		reader.endObject();

	}

	private ArrayList<Chapter> readChapters(JsonReader reader) throws IOException
	{
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();

		reader.beginArray();

		while (reader.hasNext())
		{
			Chapter chapter = readChapter(reader);
			chapters.add(chapter);
		}

		reader.endArray();

		return chapters;
	}

	private Chapter readChapter(JsonReader reader) throws IOException
	{
		Chapter chapter = new Chapter();

		reader.beginObject();
		while (reader.hasNext())
		{
			String name = reader.nextName();

			// Null values are skipped before the key is checked, so a null field keeps the
			// chapter's default and never reaches nextString or nextLong, which fail on a null
			// token.
			if (reader.peek() == JsonToken.NULL)
			{
				Log.w(TAG1, "name" + name + ", reader.peek() == JsonToken.NULL");
				reader.skipValue();
			}
			else if ("Description".equals(name))
			{
				chapter.setDescription(reader.nextString());
			}
			else if ("TimeStamp".equals(name))
			{
				chapter.setTimeStamp(reader.nextLong());
			}
			else if ("ThumbnailURL".equals(name))
			{
				// Example: root "rec/" and value "t1.jpg" give "rec/t1.jpg".
				chapter.setThumbnailURL(mSessionRootURL + reader.nextString());
			}
			else if ("ImageURL".equals(name))
			{
				chapter.setImageURL(mSessionRootURL + reader.nextString());
			}
			else
			{
				reader.skipValue();
			}

		}

		reader.endObject();

		return chapter;
	}

	@Override
	public void parse(InputStream resp)
	{
		if (jsonParse(resp))
		{
			if (mChaptersList.isEmpty())
			{
				Log.w("SIR", "Got no chapters for session " + mSession.getTitle());
			}
			else
			{
				// When saving is requested, one ImageLoader has displayImage called with no view
				// for every thumbnail first and then for every full image.
				if (mToSave)
				{
					ImageLoader imageLoader = new ImageLoader(R.drawable.stub);

					for (Chapter chapter : mChaptersList)
					{
						Log.v(TAG1, "ThumbnailURL " + chapter.getThumbnailURL());
						String getThumbnailURL = chapter.getThumbnailURL();
						imageLoader.displayImage(getThumbnailURL, null);
					}

					for (Chapter chapter : mChaptersList)
					{
						Log.v("SIR", "getImageURL " + chapter.getImageURL());
						String getImageURL = chapter.getImageURL();
						imageLoader.displayImage(getImageURL, null);

					}
				}

				Log.i(TAG1, "session " + mSession.getGuid() + ". download " + mChaptersList.size() + " chapters");

				// Chapters are saved and the refresh is sent only when the list is not empty.
				mSession.saveChapters(mChaptersList);
				mModelHandler.refreshGui(ModelHandler.Refresh.CHAPTERS, mSession.getGuid());
			}
		}
	}
}
