/*
 * Models a course with its identity, new-recording count, flags, type string, color and two
 * session lists, and converts it to and from JSON. The JSON constructor turns each "sessions"
 * entry into a Session and also passes the course color to the session manager reached through
 * MainManager, so that manager must exist before courses are parsed. toJSON writes the same keys
 * back. Webcast sessions are neither read nor written, so they do not survive a JSON round trip.
 * The type checks compare the stored type string with the TYPE_ constants.
 */
package com.zentefen.data;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Course
{
	public static final String TYPE_ACTIVE = "Active";
	public static final String TYPE_PUBLIC = "Public";
	public static final String TYPE_PUBLIC_ACTIVE = "PublicActive";
	public static final String TYPE_PAST = "Past";
	public static final String TYPE_PUBLIC_PAST = "PublicPast";

	/**
	 * Encoding used for mIsInstructor: 2 means instructor, 1 means not, and 0, the default, means
	 * never set.
	 */
	public static final int TRUE = 2;
	public static final int FALSE = 1;

	private static final String TAG = "Course";
	private String mID = "";
	private String mName = "";
	private String mGuid = "";
	private int mNumberOfNewRecordings;
	private boolean mIsRecordable = true;
	private List<Session> mSessions = new ArrayList<Session>();
	private List<Session> mWebcastSessions = new ArrayList<Session>();
	private int mIsInstructor = 0; // IsInstructor==2 (true), IsInstructor==1 (false)
	private long mTimeLastUpdated;
	private String mCourseType = "";
	private int mColor;

	public Course()
	{

	}

	/**
	 * Both session lists are deep-copied through the Session copy constructor, so editing a copied
	 * session does not touch the source course.
	 */
	public Course(Course course)
	{
		mID = course.mID;
		mName = course.mName;
		mGuid = course.mGuid;
		mNumberOfNewRecordings = course.mNumberOfNewRecordings;
		mIsRecordable = course.mIsRecordable;
		mIsInstructor = course.mIsInstructor;
		mTimeLastUpdated = course.mTimeLastUpdated;
		mCourseType = course.mCourseType;
		for (int i = 0; i < course.mSessions.size(); i++)
		{
			mSessions.add(new Session(course.getSession(i)));
		}
		for (int i = 0; i < course.mWebcastSessions.size(); i++)
		{
			mWebcastSessions.add(new Session(course.getWebcastSession(i)));
		}
		mColor = course.mColor;
	}

	/**
	 * Keys are read in order, and the first missing or mistyped one stops parsing. Later fields
	 * keep their defaults and the color is not passed to the session manager.
	 */
	public Course(JSONObject json)
	{
		try
		{
			mID = json.getString("ID");
			mName = json.getString("Name");
			mGuid = json.getString("Guid");
			mNumberOfNewRecordings = json.getInt("NumberOfNewRecordings");
			mIsRecordable = json.getBoolean("IsRecordable");

			JSONArray jsonSessions = json.getJSONArray("sessions");

			for (int i = 0; i < jsonSessions.length(); i++)
			{
				JSONObject jsonSession = jsonSessions.getJSONObject(i);
				Session session = new Session(jsonSession);
				mSessions.add(session);
			}

			mIsInstructor = json.getInt("IsInstructor");

			mTimeLastUpdated = json.getLong("TimeLastUpdated");

			mCourseType = json.getString("CourseType");

			mColor = json.getInt("Color");
			MainManager.getInstance().getSessionManager().setColor(mColor);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Course", e);
		}
	}

	public String getID()
	{
		return mID;
	}

	public void setID(String iD)
	{
		mID = iD;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the upper-cased name cut to three characters, or the whole name if it is shorter:
	 * "biology" gives "BIO", "ab" gives "AB", and an empty name gives "".
	 */
	public String getNameShortcut()
	{
		String res = "";

		if (!mName.isEmpty())
		{
			res = mName.toUpperCase(Locale.US);
			res = res.substring(0, res.length() > 2 ? 3 : res.length());
		}

		return res;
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

	/**
	 * True only when the new-recording count is zero.
	 */
	public boolean isViewed()
	{
		return mNumberOfNewRecordings == 0;
	}

	public int getNumberOfNewRecordings()
	{
		return mNumberOfNewRecordings;
	}

	public void setNumberOfNewRecordings(int numberOfRecordings)
	{
		mNumberOfNewRecordings = numberOfRecordings;
	}

	public boolean isRecordable()
	{
		return mIsRecordable;
	}

	public void setRecordable(boolean isRecordable)
	{
		mIsRecordable = isRecordable;
	}

	public int getIsInstructor()
	{
		return mIsInstructor;
	}

	public void setInstructor(boolean isInstructor)
	{
		mIsInstructor = isInstructor ? TRUE : FALSE;
	}

	/**
	 * Formats the stored epoch milliseconds with the device's date format, taken from the Android
	 * context that MainManager holds.
	 */
	public String getDateLastUpdate()
	{
		Date date = new Date(mTimeLastUpdated);
		DateFormat format = android.text.format.DateFormat.getDateFormat(MainManager.getInstance().getContext());
		String formatDate = format.format(date);
		return formatDate;
	}

	public long getLastUpdate()
	{
		return mTimeLastUpdated;
	}

	public void setLastUpdate(long lastUpdate)
	{
		mTimeLastUpdated = lastUpdate;
	}

	/**
	 * Tries the pattern with fractional seconds first, then the one without. 'Z' is matched as a
	 * literal and the time is read as UTC. If both fail, the previous
	 * value is kept.
	 */
	public void setLastUpdated(String timeLastUpdated)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			Date date = sdf.parse(timeLastUpdated);
			mTimeLastUpdated = date.getTime();
		}
		catch (ParseException pe)
		{
			try
			{
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = sdf2.parse(timeLastUpdated);
				mTimeLastUpdated = date.getTime();
			}
			catch (ParseException pe2)
			{
				// Only the second failure is logged; the first falls through silently to the
				// pattern without fractional seconds.
				Log.w(TAG, "time conversion2 " + pe2.getMessage());
			}
		}
	}

	public String getType()
	{
		return mCourseType;
	}

	/**
	 * The past and public checks need an exact match on the type string, so "PublicPast" counts as
	 * both past and public, and an empty or unknown type counts as neither.
	 */
	public boolean isPastCourse()
	{
		return TYPE_PAST.equals(mCourseType) || TYPE_PUBLIC_PAST.equals(mCourseType);
	}

	public boolean isPublicCourse()
	{
		return TYPE_PUBLIC.equals(mCourseType) || TYPE_PUBLIC_PAST.equals(mCourseType) || TYPE_PUBLIC_ACTIVE.equals(mCourseType);
	}

	public void setCourseType(String courseType)
	{
		mCourseType = courseType;
	}

	/**
	 * Returns the live list, so edits by callers change this course directly; setSessions likewise
	 * stores the given list without copying it.
	 */
	public List<Session> getSessions()
	{
		return mSessions;
	}

	public Session getSession(int index)
	{
		return mSessions.get(index);
	}

	public void setSessions(List<Session> sessionList)
	{
		mSessions = sessionList;
	}

	public Session removeSession(int index)
	{
		return mSessions.remove(index);
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	/**
	 * Returns null instead of a partial object if any put fails. The key names match those the
	 * JSON constructor reads, so the output can be parsed back.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("ID", mID);
			json.put("Name", mName);
			json.put("Guid", mGuid);
			json.put("NumberOfNewRecordings", mNumberOfNewRecordings);
			json.put("IsRecordable", mIsRecordable);

			JSONArray jsonArray = sessionsToJSON();
			json.put("sessions", jsonArray);

			json.put("IsInstructor", mIsInstructor);
			json.put("Color", mColor);
			json.put("TimeLastUpdated", mTimeLastUpdated);
			json.put("CourseType", mCourseType);

		}
		catch (JSONException e)
		{
			Log.e("User", "toJSON", e);
			json = null;
		}
		return json;
	}

	/**
	 * Each session's JSON string is parsed back into an object. A session whose string cannot be
	 * parsed is logged and left out, so the array can be shorter than the list.
	 */
	private JSONArray sessionsToJSON()
	{
		JSONArray jsonArray = new JSONArray();

		for (Session session : mSessions)
		{
			try
			{
				jsonArray.put(new JSONObject(session.toJson()));
			}
			catch (JSONException e)
			{
				Log.v(TAG, "toJSON", e);
			}
		}
		return jsonArray;
	}

	public List<Session> getWebcastSessions()
	{
		return mWebcastSessions;
	}

	public void setWebcastSessions(List<Session> webcastSessions)
	{
		mWebcastSessions = webcastSessions;
	}

	public Session getWebcastSession(int index)
	{
		return mWebcastSessions.get(index);
	}

	public Session removeWebcastSession(int index)
	{
		return mWebcastSessions.remove(index);
	}

}
