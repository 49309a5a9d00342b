/*
 * Keeps the recorder's course cache, the course chosen for recording and the title of the next
 * recording, and starts a recording either from the camera screen or from a picked video.
 * createRecorderCourses reloads the cache from a JSON file in Globals.getDir(0), and
 * getRecorderCourse searches whichever list was last loaded or set. startRecord reads the course
 * stored by setCurrentCourse and writes the start time and course guid into the shared
 * VideoCollector.
 */
package com.zentefen.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zentefen.communication.SoapEngine;
import com.zentefen.data.Course;
import com.zentefen.data.RecorderCourse;
import com.zentefen.gui2.CameraActivity;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecorderManager extends TransactionGateway {
	private static final String		TAG						= "Recorder";
	private List<RecorderCourse>	mRecorderCoursesList	= new ArrayList<RecorderCourse>();		// Recording courses cache
	/**
	 * Set only through setCurrentCourse; startRecord launches nothing while it is null.
	 */
	private RecorderCourse			mCurrentCourse;
	private String					mSessionTitle;											// new session record title


	public RecorderManager(SoapEngine soapEngine, InfostructureHandler modelHandler) {
		super(soapEngine, modelHandler);
	}

	public void setRecorderCourseList(List<RecorderCourse> recorderCoursesList) {
		mRecorderCoursesList = recorderCoursesList;
	}

	/**
	 * Linear search that returns the first course whose guid equals courseGuid, or null when none
	 * matches.
	 */
	public RecorderCourse getRecorderCourse(String courseGuid) {
		RecorderCourse course = null;
		for (int i = 0; i < mRecorderCoursesList.size(); i++) {
			if (mRecorderCoursesList.get(i).getGuid().equals(courseGuid)) {
				course = mRecorderCoursesList.get(i);
				break;
			}

		}
		return course;
	}

	public RecorderCourse getCurrentCourse() {
		return mCurrentCourse;
	}

	/**
	 * Keeps only the guid, ID and name of the given course in a new RecorderCourse and returns
	 * that object.
	 */
	public RecorderCourse setCurrentCourse(Course course) {
		mCurrentCourse = new RecorderCourse(course.getGuid(), course.getID(), course.getName());
		return mCurrentCourse;
	}

	public String getSessionTitle() {
		return mSessionTitle;

	}

	public void setSessionTitle(String title) {
		mSessionTitle = title;
	}


	public List<RecorderCourse> createRecorderCourses() {
		List<RecorderCourse> recorderCoursesList = new ArrayList<RecorderCourse>();
		RecorderCourse recorderCourse;
		InputStream inputStream = null;

		Log.i(TAG, "RM: start load file " + Globals.getDir(0) + "/recorder_courses.dat");

		try {
			File file = new File(Globals.getDir(0), "/recorder_courses.dat");

			inputStream = new FileInputStream(file);
			long inputSize = file.length();
			// The buffer is sized from file.length(); the loop reads until the buffer is full or
			// read returns -1 at end of file.
			byte[] buffer = new byte[(int) inputSize];

			int offset = 0;
			int numRead = 0;
			while (offset < buffer.length && (numRead = inputStream.read(buffer, offset, buffer.length - offset)) >= 0) {
				offset += numRead;
			}

			// incomplete read: leave the cached list untouched
			if (offset < buffer.length) {
				Log.e(TAG, "RM:could not completely read file " + file.getName());
				return recorderCoursesList;
			}

			// An empty file also returns an empty list without replacing the cache.
			if (buffer.length == 0) {
				Log.i(TAG, "RM: no cashe data");
				return recorderCoursesList;
			} else {

				String json = null;
				int size = 0;

				// Bytes are decoded with the platform default charset, and the text must be a JSON
				// array of course objects; an array of three objects yields three courses.
				json = new String(buffer);

				JSONArray jSonCoursesArray = new JSONArray(json);
				size = jSonCoursesArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject jSonLec = jSonCoursesArray.getJSONObject(i);
					recorderCourse = new RecorderCourse(jSonLec);
					recorderCoursesList.add(recorderCourse);
				}

			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "RM: no cache file " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "RM: createCourse", e);
		} catch (JSONException e) {
			Log.e(TAG, "RM: createCourse", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					Log.v(TAG, "RM: inputStream", ex);
				}
			}
		}

		// Reached after a full parse and also after a missing file, a read error or a JSON error,
		// so in those cases the cache becomes the partial or empty list built so far.
		mRecorderCoursesList = recorderCoursesList;
		return recorderCoursesList;
	}

	public void cleanCache() {
		mRecorderCoursesList = new ArrayList<RecorderCourse>();

	}

	/**
	 * The title and start time are stored even when no current course is set, and MainManager must
	 * already be initialised. Both branches start an activity for result with request code 11, so
	 * the result handler cannot tell the camera from the picker by code alone. The context must be
	 * an Activity.
	 */
	public void startRecord(Context context, boolean isCrateVideo, String sessionTitle) {
		setSessionTitle(sessionTitle);
		MainManager.getInstance().getVideoCollector().setStartTime(System.currentTimeMillis());

		if (getCurrentCourse() != null) {
			String courseGuidString = getCurrentCourse().getGuid();
			MainManager.getInstance().getVideoCollector().setCourseGuid(courseGuidString);

			if (isCrateVideo) {
				CameraActivity.resetRecordedFile();
				Intent intent = new Intent(context, CameraActivity.class);
				((Activity) context).startActivityForResult(intent, 11);
			} else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");

				((Activity) context).startActivityForResult(intent, 11);

			}
			
		}
	}
}
