/*
 * Holds a course's name, GUID and ID. It is built from values or from a JSON object with the keys
 * "Name", "Guid" and "ID", and toJSON writes it back under the same keys. Fields start as empty
 * strings. A parse failure is logged and leaves the remaining fields empty, and a write failure
 * makes toJSON return null.
 */
package com.zentefen.data;

import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderCourse
{
	private static final String TAG = "RecorderCourse";
	private String mName = "";
	private String mGuid = "";
	private String mID = "";

	public RecorderCourse()
	{

	}

	public RecorderCourse(String guid, String iD, String name)
	{
		mGuid = guid;
		mID = iD;
		mName = name;
	}

	public RecorderCourse(JSONObject json)
	{
		try
		{
			mName = json.getString("Name");
			mGuid = json.getString("Guid");
			mID = json.getString("ID");
		}
		catch (JSONException e)
		{
			Log.e(TAG, "RecorderCourse", e);
		}
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getGuid()
	{
		return mGuid;
	}

	public void setGuid(String guid)
	{
		mGuid = guid;
	}

	public String getID()
	{
		return mID;
	}

	public void setID(String iD)
	{
		mID = iD;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("Name", mName);
			json.put("Guid", mGuid);
			json.put("ID", mID);

		}
		catch (JSONException e)
		{
			Log.e(TAG, "toJSON", e);
			json = null;
		}
		return json;
	}

}
