/*
 * Holds one chapter's description, timestamp, thumbnail URL and optional image URL. A chapter is
 * built empty, copied field by field, or read from a JSON object, and toJson writes it back under
 * the same four keys. Both parsing and writing log failures instead of throwing, so callers get a
 * partly filled object or a null string.
 */
package com.zentefen.data;

import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Chapter
{
	private static final String TAG = "Chapter";
	private String mDescription = "";
	private long mTimeStamp;
	private String mThumbnailURL;
	private String mImageURL;

	public Chapter()
	{

	}

	public Chapter(Chapter chapter)
	{
		mDescription = chapter.mDescription;
		mTimeStamp = chapter.mTimeStamp;
		mThumbnailURL = chapter.mThumbnailURL;
		mImageURL = chapter.mImageURL;
	}

	/**
	 * Keys are read in order, so a missing "timeStamp" leaves the description set and the later
	 * fields at their defaults.
	 */
	public Chapter(JSONObject json)
	{
		try
		{
			mDescription = json.getString("description");
			mTimeStamp = json.getLong("timeStamp");
			mThumbnailURL = json.getString("thumbnailURL");
			mImageURL = getImageURLFromJSON(json);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Chapter", e);
		}
	}

	/**
	 * A missing "imageURL" is expected here: it is logged only at verbose level and null is
	 * returned.
	 */
	private String getImageURLFromJSON(JSONObject json)
	{
		String imageURL = null;
		try
		{
			imageURL = json.getString("imageURL");
		}
		catch (JSONException e)
		{
			Log.v(TAG, "Chapter", e);
		}

		return imageURL;
	}

	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Only a description of exactly 30 characters gets "..." appended; one of 29 or 31 characters
	 * is stored unchanged. A null argument throws from length().
	 */
	public void setDescription(String description)
	{
		mDescription = description;
		if (description.length() == 30)
		{
			mDescription += "...";
		}
	}

	public long getTimeStamp()
	{
		return mTimeStamp;
	}

	public void setTimeStamp(long timeStamp)
	{
		mTimeStamp = timeStamp;
	}

	public String getThumbnailURL()
	{
		return mThumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL)
	{
		mThumbnailURL = thumbnailURL;
	}

	public String getImageURL()
	{
		return mImageURL;
	}

	public void setImageURL(String imageURL)
	{
		mImageURL = imageURL;
	}

	/**
	 * Returns null instead of a partial string if any put fails.
	 */
	public String toJson()
	{
		String jsonStr = null;
		JSONObject json = new JSONObject();
		try
		{
			json.put("description", mDescription);
			json.put("timeStamp", mTimeStamp);
			json.put("thumbnailURL", mThumbnailURL);
			json.put("imageURL", mImageURL);
			jsonStr = json.toString();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "toJson", e);
		}
		return jsonStr;
	}

}
