/*
 * Sends a session's bookmark edits. The GUID goes in the URL path, and getPostMessage turns the
 * list given to setBookmarks into a JSON object holding a single bookmarks array.
 */
package com.zentefen.communication.rest.bookmark;

import android.util.Log;

import com.zentefen.communication.transactions.Request;
import com.zentefen.data.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetBookmarksRequestAws extends Request
{
	static final String INSTRUCTOE_STRING = "UserRole=Instructor";

	private List<Bookmark> mListBookmarks = new ArrayList<Bookmark>();

	public SetBookmarksRequestAws(String sessionGuid)
	{
		super(mTegWebServiceAesUrl + "api/recording/" + sessionGuid + "/editbookmarks");
		mCommType = 2;

	}

	@Override
	protected String fillSoapEnvelope()
	{
		return "";
	}

	/**
	 * Keeps a reference to the caller's list itself, so any change to it before getPostMessage
	 * runs shows up in the body.
	 */
	public void setBookmarks(List<Bookmark> listBookmarks)
	{
		mListBookmarks = listBookmarks;
	}

	@Override
	public String getPostMessage()
	{
		String bookmarks = fillBookmarks();
		return bookmarks;
	}

	private String fillBookmarks()
	{
		JSONArray jsonArray = new JSONArray();

		for (Bookmark b : mListBookmarks)
		{
			JSONObject jobj = b.toJSONtoComm();
			// Bookmarks whose toJSONtoComm returns null are left out, so the array can hold fewer
			// entries than the list.
			if (jobj != null)
			{
				jsonArray.put(jobj);
			}
		}

		JSONObject json = new JSONObject();
		try
		{
			json.put("bookmarks", jsonArray);
		}
		catch (JSONException e)
		{
			Log.v("SetBookmarksRequestAws", "fail JSon convertion", e);
			// If building the wrapper object fails, the post body becomes an empty string.
			return "";
		}

		return json.toString();
	}
}
