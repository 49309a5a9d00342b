/*
 * Keeps three parallel lists: course GUIDs, session GUIDs at the same positions, and a cache of
 * Session objects resolved from those session GUIDs through the session manager. Sessions are
 * looked up eagerly when parsing JSON and lazily in getSession, which pads the cache with nulls as
 * needed. deleteBySession moves one entry out of these lists, and addSession(Curriculum) moves one
 * entry into their front. toJSON writes only the two GUID lists.
 */
package com.zentefen.data;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Curriculum
{
	private static final String TAG = "Curriculum";
	public final static int VIEWED_SESSION = 0;
	public final static int NEW_SESSION = 1;
	public final static int POPULAR_SESSION = 2;

	private ArrayList<String> mCourseGuids;
	private ArrayList<String> mSessionGuids;
	private ArrayList<Session> mSessionsList;

	public Curriculum()
	{
		mCourseGuids = new ArrayList<String>();
		mSessionGuids = new ArrayList<String>();
		mSessionsList = new ArrayList<Session>();
	}

	/**
	 * The GUID lists are shared with the source rather than copied, so adding or removing GUIDs
	 * through either object affects both. Only the session cache is copied: each slot is resolved
	 * through getSession first, and sessions that still come back null are skipped.
	 */
	public Curriculum(Curriculum curriculum)
	{
		mCourseGuids = curriculum.mCourseGuids;
		mSessionGuids = curriculum.mSessionGuids;
		mSessionsList = new ArrayList<Session>();
		for (int i = 0; i < curriculum.mSessionsList.size(); i++)
		{
			Session session = curriculum.getSession(i);
			if (session != null)
			{
				mSessionsList.add(new Session(session));
			}
		}
	}

	/**
	 * A failure part-way keeps the entries read so far, so the course and session lists can end up
	 * with different lengths.
	 */
	public Curriculum(JSONObject json)
	{
		mCourseGuids = new ArrayList<String>();
		mSessionGuids = new ArrayList<String>();
		mSessionsList = new ArrayList<Session>();

		try
		{
			JSONArray jsonCourseGuids = json.getJSONArray("CourseGuids");
			for (int i = 0; i < jsonCourseGuids.length(); i++)
			{
				JSONObject jsonCourseGuid = jsonCourseGuids.getJSONObject(i);
				mCourseGuids.add(jsonCourseGuid.getString("CourseGuid"));
			}

			JSONArray jsonSessionGuids = json.getJSONArray("SessionGuids");
			for (int i = 0; i < jsonSessionGuids.length(); i++)
			{
				JSONObject jsonSessionGuid = jsonSessionGuids.getJSONObject(i);
				String sessionGuid = jsonSessionGuid.getString("SessionGuid");
				mSessionGuids.add(sessionGuid);
				mSessionsList.add(MainManager.getInstance().getSessionManager().getSession(sessionGuid));
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Curriculum", e);
		}
	}

	public String getCourseGuid(int index)
	{
		return mCourseGuids.get(index);
	}

	public void addCourseGuid(String cGuid)
	{
		mCourseGuids.add(cGuid);
	}

	public String getSessionGuid(int index)
	{
		return mSessionGuids.get(index);
	}

	/**
	 * When shortVer is true the session is also looked up and cached at once; otherwise getSession
	 * loads it on first use.
	 */
	public void addSessionGuid(String sGuid, boolean shortVer)
	{
		mSessionGuids.add(sGuid);
		if (shortVer)
		{
			mSessionsList.add(MainManager.getInstance().getSessionManager().getSession(sGuid));
		}
	}

	/**
	 * With a cache of size 1 and index 3, the session is looked up by the GUID at position 3, the
	 * cache is padded with nulls to size 4, and the session is stored at 3. The index must be
	 * valid for the session GUID list.
	 */
	public Session getSession(int index)
	{
		if (mSessionsList.size() <= index || mSessionsList.get(index) == null)
		{
			Session session = MainManager.getInstance().getSessionManager().getSession(mSessionGuids.get(index));
			// pad the list so the slot at index exists
			while (mSessionsList.size() <= index)
			{
				mSessionsList.add(null);
			}
			mSessionsList.set(index, session);
		}
		return mSessionsList.get(index);
	}

	public void addSession(Session session)
	{
		mSessionsList.add(session);
	}

	public List<Session> getSessions()
	{
		return mSessionsList;
	}

	/**
	 * Counts course GUIDs, which the methods here keep at the same length as the session GUIDs.
	 */
	public int size()
	{
		return mCourseGuids.size();
	}

	/**
	 * Moves the first entry whose session GUID matches into a new one-entry Curriculum and returns
	 * it, or returns null if nothing matches. The new object looks the session up itself only when
	 * this cache is empty; otherwise the cached session at the same index, if there is one, is
	 * moved across.
	 */
	public Curriculum deleteBySession(String guid)
	{
		Curriculum res = null;
		for (int i = 0; i < size(); i++)
		{
			if (mSessionGuids.get(i).equals(guid))
			{
				res = new Curriculum();
				String cGuid = mCourseGuids.remove(i);
				String sGuid = mSessionGuids.remove(i);
				res.addCourseGuid(cGuid);
				res.addSessionGuid(sGuid, mSessionsList.isEmpty());
				if (i < mSessionsList.size())
				{
					Session session = mSessionsList.remove(i);
					res.addSession(session);
				}

				break;
			}
		}

		return res;
	}

	/**
	 * Inserts the first entry of the given curriculum at the front of all three lists, loading its
	 * session first if it is not yet cached.
	 */
	public void addSession(Curriculum curriculumList)
	{
		mCourseGuids.add(0, curriculumList.getCourseGuid(0));
		mSessionGuids.add(0, curriculumList.getSessionGuid(0));
		mSessionsList.add(0, curriculumList.getSession(0));
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONArray jsonArray = coursesToJSON();
			json.put("CourseGuids", jsonArray);

			jsonArray = sessionsToJSON();
			json.put("SessionGuids", jsonArray);

		}
		catch (JSONException e)
		{
			Log.e(TAG, "toJSON", e);
			json = null;
		}
		return json;
	}

	private JSONArray coursesToJSON()
	{
		JSONArray jsonArray = new JSONArray();

		for (String courseGuid : mCourseGuids)
		{
			try
			{
				JSONObject course = new JSONObject();
				course.put("CourseGuid", courseGuid);
				jsonArray.put(course);
			}
			catch (JSONException e)
			{
				Log.v(TAG, "coursesToJSON", e);
			}
		}
		return jsonArray;
	}

	/**
	 * Unlike coursesToJSON, a failed put here is dropped without logging.
	 */
	private JSONArray sessionsToJSON()
	{
		JSONArray jsonArray = new JSONArray();

		for (String sessionGuid : mSessionGuids)
		{
			try
			{
				JSONObject session = new JSONObject();
				session.put("SessionGuid", sessionGuid);
				jsonArray.put(session);
			}
			catch (JSONException e)
			{
			}
		}
		return jsonArray;
	}
}
