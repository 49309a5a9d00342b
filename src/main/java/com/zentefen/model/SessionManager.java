/*
 * Keeps the user's course list and a GUID-to-session map, loads them first from a local cache and
 * then from the server, and hands out course colors from a fixed palette with use counts.
 * getFullUserDetails builds a request/response pair and stores it in fields. When no courses are
 * held yet, it starts a cache load instead of sending, and completeProgress(true) later sends the
 * stored pair. mProgressPercent gates overlapping loads: 0 means idle, 100 means done, and
 * anything between means a load is running. setCoursesList stores the result and keeps a server
 * time, moved back 30 seconds, that later requests pass along.
 */
package com.zentefen.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseIntArray;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.chapter.ChaptersRequestAws;
import com.zentefen.communication.rest.chapter.ChaptersResponseAws;
import com.zentefen.communication.rest.full_user_details.FullUserDetailsRequestAws;
import com.zentefen.communication.rest.full_user_details.FullUserDetailsResponseAws;
import com.zentefen.communication.rest.webcast.WebcastStateRequestAws;
import com.zentefen.communication.rest.webcast.WebcastStateResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.gui.R;
import com.zentefen.utilities.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SessionManager extends TransactionGateway
{
	private static final String TAG = "SessionManager";
	
	/**
	 * Replaced as a whole by setCoursesList and cleanCache rather than edited in place;
	 * getCoursesList hands out this same object.
	 */
	private List<Course> 		mCoursesList = new ArrayList<Course>();
	/**
	 * Maps session GUID to Session and is replaced together with mCoursesList; WatchLaterManager
	 * resolves its stored GUIDs through it.
	 */
	private Map<String, Session> 	mSessionsHash = new HashMap<String, Session>();
	
	/**
	 * Kept in a field so completeProgress can send the last request built by getFullUserDetails
	 * once the cache load finishes.
	 */
	private Request			mSessionRequest;
	private Response		mSessionResponse;
	
	/**
	 * Key is a color int from the course palette and value is how many courses currently use it;
	 * SparseIntArray keeps the keys sorted.
	 */
	private SparseIntArray	mColorsHash;
	
	/**
	 * 0 means idle and 1 means a cache load was just started; updateProgress reports the values
	 * between, and 100 means complete.
	 */
	private int 	mProgressPercent;
	/**
	 * Server time of the last load minus 30 seconds; null until a load supplies one, and null
	 * again after cleanCache.
	 */
	private String mCurrentTime;
	
	public SessionManager(SoapEngine soapEngine, ModelHandler modelHandler)
	{
		super(soapEngine, modelHandler);
		initColors();
	}
	
	public void getFullUserDetails(boolean isIncludeCourses, boolean includeChapters, boolean isIncludeNotification)
	{
		// On a first load (no stored time) an oversized response drops chapters; once a time is
		// stored, the caller's flag is used as given.
		if (FullUserDetailsResponseAws.isTooBig() && mCurrentTime == null) {
			includeChapters = false;
		}
		String userId = MainManager.getInstance().getAccount().getUserID();
		
		mSessionRequest = new FullUserDetailsRequestAws();
		((FullUserDetailsRequestAws)mSessionRequest).setData(isIncludeCourses, includeChapters, mCurrentTime);
		
		mSessionResponse = new FullUserDetailsResponseAws(mModelHandler, includeChapters, isIncludeNotification, mCurrentTime);
		if (mCurrentTime != null) {
			//don't show error message
			mSessionResponse.setToNotSendErrorMessage();
		}
		
        // With a value from 1 to 99, a load is running: nothing is sent and the progress is reset
        // to 0, so the following call will start a load.
        if (mProgressPercent != 0 && mProgressPercent != 100) {
        	//loading is in progress
        	mProgressPercent = 0;
			Log.w(TAG, "don't load - mProgressPercent " + mProgressPercent);
		} else {
			//don't start request if we already start
			mProgressPercent = 1;
			// With no courses in memory, the cache is read first on the thread pool; the request
			// stays in the fields until completeProgress(true) sends it.
			if (mCoursesList.isEmpty() ) { 
				try {
					new LoadFromCache(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Throwable e) {
					Log.e(TAG, "init LoadFromCache", e);
				}
				
			} else {
				Log.i(TAG, "getFullUserDetails - send request for " + userId);
            	mSoapEngine.sendRequest(mSessionRequest, mSessionResponse);
			}	
		} 
	}
	
	/**
	 * Fetches the chapters of one session by its GUID; toSave is handed to the response, which
	 * handles the result.
	 */
	public void loadChapters(Session session, boolean toSave) {
		Request request = new ChaptersRequestAws(session.getGuid());
		Response response = new ChaptersResponseAws(mModelHandler, session, toSave);
		mSoapEngine.sendRequest(request, response);
	}
	
	/**
	 * Takes a result only if it is a different list object; passing the list already held does
	 * nothing, even when currentTime is new.
	 */
	public void setCoursesList(List<Course> coursesList, Map<String, Session> sessionsHash, String currentTime) {
		if (coursesList == null) {
			Log.e(TAG, "coursesList == null");
		} else if (mCoursesList != coursesList) {
			mCoursesList = coursesList;
			mSessionsHash = sessionsHash;
			 
			// A null time leaves the stored time unchanged.
			if (currentTime != null) {
				// The Z is a quoted literal, so parse and format both use the device's default
				// zone and the 30-second shift survives the round trip.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            	try {
            		// Only the length of this sample is used: 23 characters, which allows three
            		// fraction digits. A value ending in :36.4812345Z is cut to :36.481 and given
            		// its Z back, so the fraction is read as 481 milliseconds.
            		String trimCurrentTime = "2015-06-01T15:12:36.481";
            		String parseTime = currentTime;
            		
            		//trim the milliseconds to three digits
            		if (currentTime.length() > trimCurrentTime.length()) {
						parseTime = currentTime.substring(0, trimCurrentTime.length()).concat("Z");
            		}
            		
                	Date origDate = sdf.parse(parseTime);
					//go back 30 seconds
					long newTime = origDate.getTime() - 30000L;
					origDate.setTime(newTime);
					// Stored with the same pattern, so a value ending in T12:00:30.481Z becomes
					// one ending in T12:00:00.481Z.
					mCurrentTime = sdf.format(origDate);
				} catch (ParseException e) {
					// A time that cannot be parsed is kept as received, without the 30-second
					// shift.
					mCurrentTime = currentTime;
					Log.w(TAG, "cannot reset the time", e);
				}
            }
		}
	}
	
	/**
	 * Returns a new list of copies made by the Course copy constructor, so reordering or resizing
	 * it leaves mCoursesList intact.
	 */
	public List<Course> cloneCoursesList() {
        List<Course> coursesList = new ArrayList<Course>();
        for (int i = 0; i < mCoursesList.size(); i++) {
        	coursesList.add(new Course(mCoursesList.get(i)));
		}
		return coursesList;
	}
	
	/**
	 * Returns the held list itself, not a copy.
	 */
	public List<Course> getCoursesList() {
		return mCoursesList;
	}
	
	/**
	 * Only the upper bound is clamped: with 3 courses, index 5 gives the course at 2, while a
	 * negative index reaches get unchanged. Returns null when no courses are held.
	 */
	public Course getCourse(int index) {
		if (index >= mCoursesList.size()) {
			index = mCoursesList.size() - 1;
		}
		return mCoursesList.isEmpty() ? null : mCoursesList.get(index);
	}
	
	/**
	 * Linear search by GUID that returns the first match, or null.
	 */
	public Course getCourse(String guid) {
		for (Course pCourse : mCoursesList) {
			if (pCourse.getGuid().equals(guid)) {
				return pCourse;
			}
		}
		return null;
	}
	
	public Map<String, Session> getSessionsHash() {
		return mSessionsHash;
	}
	
	public Session getSession(String guid) {
		return mSessionsHash.get(guid);
	}
	
	/**
	 * Starts LoadFromCache with false on the default serial executor. It then empties the
	 * in-memory course list, drops the stored time and resets every color count to zero.
	 */
	public void cleanCache() {
		try {
			new LoadFromCache(this, false).execute();
		} catch (Exception e) {
			Log.e(TAG, "Cannot start thread", e);
		}
		mCoursesList = new ArrayList<Course>();
		mCurrentTime = null;
		initColors();
	}
	
	/**
	 * Any nonzero value, partial steps included, refreshes both the courses and the curriculum
	 * screens.
	 */
	public void updateProgress(int progressPercent) {
		mProgressPercent = progressPercent;
		Log.i(TAG, "update cache by " + progressPercent + " %");
		if (progressPercent != 0) {
			mModelHandler.refreshGui(ModelHandler.Refresh.COURSES, null);
			mModelHandler.refreshGui(ModelHandler.Refresh.CURRICULUM, null);
		}
	}
	
	/**
	 * Marks the load finished. With toCreate, it sends the request built by the last
	 * getFullUserDetails call, so that call must have run first to fill the fields.
	 */
	public void completeProgress(boolean toCreate) {
		mProgressPercent = 100;
		Log.i(TAG, "update cache by 100 %." + (toCreate ? " send soup request" : ""));
		if (toCreate) {
			mSoapEngine.sendRequest(mSessionRequest, mSessionResponse);	
		}
		 
		mModelHandler.refreshGui(ModelHandler.Refresh.CURRICULUM_REQUEST, null);
	}
	
	/**
	 * Sets the time for the next full-details request exactly as given, without the 30-second
	 * shift that setCoursesList applies.
	 */
	public void setCurrentTime(String currentTime) {
		mCurrentTime = currentTime;
	}
	
	/**
	 * Asks the server for the webcast state of one session; the response is keyed by the session
	 * GUID.
	 */
	public void getWebcastState(Session session) {
		Request request = new WebcastStateRequestAws(session.getGuid());
		Response response = new WebcastStateResponseAws(mModelHandler, session.getGuid());
		mSoapEngine.sendRequest(request, response);
	}
	
	/**
	 * Builds a fresh palette of the course colors, each with a use count of 0. append keeps the
	 * keys sorted even when colors arrive out of order, and two resources with the same color
	 * value share one entry.
	 */
	private void initColors() {
		mColorsHash = new SparseIntArray();
		MainManager mainManager = MainManager.getInstance();
		Context context = mainManager.getContext();
		mColorsHash.append(context.getResources().getColor(R.color.course0), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course1), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course2), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course3), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course4), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course5), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course6), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course7), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course8), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course9), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course10), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course11), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course12), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course13), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course14), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course15), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course16), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course17), 0);
		mColorsHash.append(context.getResources().getColor(R.color.course18), 0);
	}
	
	/**
	 * Returns the least-used palette color and counts one more use for it. On a tie, the smallest
	 * color int wins, because the scan goes in key order and only a strictly smaller count
	 * replaces the pick: with counts 1, 0, 0, the second key is chosen.
	 */
	public int allocateColor()
	{
		//find minimum
		int minValue = mColorsHash.valueAt(0);
		int minColor = mColorsHash.keyAt(0);
		for (int i = 1; i < mColorsHash.size(); i++)
		{
			if (minValue > mColorsHash.valueAt(i))
			{
				minValue = mColorsHash.valueAt(i);
				minColor = mColorsHash.keyAt(i);
			}
		}
		setColor(minColor);
		return minColor;
	}
	
	/**
	 * Counts one more use of a color; a color outside the palette is added with a count of 1 and
	 * from then on takes part in allocateColor.
	 */
	public void setColor(int color)
	{
		int value = mColorsHash.get(color);
		mColorsHash.put(color, value+1);
	}
	
	/**
	 * Counts one use less and never goes below 0; a color that is not in the palette is left
	 * alone.
	 */
	public void deleteColor(int color) {
		int value = mColorsHash.get(color);
		if (value > 0) {
			mColorsHash.put(color, value-1);
		}
	}
}
