/*
 * Runs in the background to either restore cached courses, sessions and curriculums from files in
 * Globals.getDir(0), or to delete those files and reset the in-memory managers. doInBackground
 * branches on mToCreate. When loading, it reads the course file into SessionManager, then the
 * curriculum file into the curriculum manager, then asks the watch-later manager to load. When not
 * loading, it deletes three cache files and pushes empty data. One percent of progress is
 * published only after courses load successfully, and onPostExecute reports completion to
 * SessionManager.
 */
package com.zentefen.model;

import android.os.AsyncTask;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.communication.transactions.Request;
import com.zentefen.data.Course;
import com.zentefen.data.Curriculum;
import com.zentefen.data.Session;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadFromCache extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = "LoadFromCache";
	private static final String COURSES_AND_SESSIONS = "/courses_and_sessions.dat";
	private static final String CURRICULUMS = "/curriculums.dat";

	public static final int HAS_0_PERCENT = 0;
	public static final int HAS_1_PERCENT = 1;
	public static final int HAS_100_PERCENT = 100;

	private SessionManager mSessionManager;
	/**
	 * True means load from the cache files; false means delete them and clear the managers. The
	 * constructor always overwrites this default.
	 */
	private boolean mToCreate = true;

	public LoadFromCache(final SessionManager sessionManager, final boolean toCreate) {
		mSessionManager = sessionManager;
		mToCreate = toCreate;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		// Stays false if the course file is missing, empty, or unreadable before any course
		// parsed, so no progress is published in those cases.
		boolean created = false;
		try {
			// The delete path returns before any progress is published, but onPostExecute still
			// runs afterwards.
			if (!mToCreate) {
				destroyCurriculums();
				destroyCoursesAndSessions();
				destroyRecorderCourses();
				return null;
			}

			created = createCoursesAndSessions();

			createCurriculums();

			// An unchecked exception thrown earlier in this block skips the remaining loads; it is
			// only logged by the catch below.
			MainManager.getInstance().getWatchLaterManager().load();
		} catch (final Exception e) {
			Log.e(TAG, "doInBackground 1", e);
		}

		if (!created) {
			Log.w(TAG, "createCoursesList return false");
		} else {
			if (mToCreate) {
				publishProgress(HAS_1_PERCENT);
			}
		}

		return null;
	}

	private boolean createCoursesAndSessions() {
		Log.i(TAG, "start load file " + Globals.getDir(0) + COURSES_AND_SESSIONS);

		boolean result = false;

		final ArrayList<Course> coursesList = new ArrayList<Course>();

		final HashMap<String, Session> sessionsHash = new HashMap<String, Session>();

		InputStream in = null;

		try {
			File file = new File(Globals.getDir(0), COURSES_AND_SESSIONS);

			if (!file.exists()) {
				Log.w(TAG, "file " + COURSES_AND_SESSIONS.substring(1) + " does not exist");
			} else {
				in = new FileInputStream(file);
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String line = reader.readLine();

				// Each line of the file holds one course as a JSON object. Sessions from all
				// courses go into one map keyed by GUID, so a repeated GUID keeps the session seen
				// last.
				while (line != null) {
					final JSONObject jCourse = new JSONObject(line);

					final Course course = new Course(jCourse);

					for (final Session session : course.getSessions()) {
						sessionsHash.put(session.getGuid(), session);
					}

					coursesList.add(course);

					line = reader.readLine();
				}

				Log.i(TAG, "load " + coursesList.size() + " courses");

				reader.close();
				in.close();
				in = null;
			}
		} catch (final IOException e) {
			Log.e(TAG, "init file", e);
		} catch (final JSONException e) {
			Log.e(TAG, "init file", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					Log.v(TAG, "input stream", e);
				}
			}
		}

		// Success needs at least one parsed course. The list reaches SessionManager only when a
		// web service base URL is set, yet the result is true either way.
		if (!coursesList.isEmpty()) {
			if (Request.getTagWebServiceBaseUrl() != null) {
				mSessionManager.setCoursesList(coursesList, sessionsHash, null);
			}
			result = true;
		}

		return result;
	}

	private void createCurriculums() {
		Log.i(TAG, "start load file " + Globals.getDir(0) + CURRICULUMS);

		// Exactly three slots. Only the first three array entries are read, so an array with two
		// entries throws JSONException, leaving slot 2 null.
		final Curriculum[] curriculums = new Curriculum[3];
		InputStream in = null;

		try {
			final File file = new File(Globals.getDir(0), CURRICULUMS);
			in = new FileInputStream(file);

			// The file length is cast to int, and reads repeat until the buffer is full or end of
			// stream returns -1.
			final int len = (int) file.length();
			final byte[] bytes = new byte[len];

			int offset = 0;
			int read = 0;
			while (offset < bytes.length) {
				read = in.read(bytes, offset, bytes.length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}

			// A short read happens when the stream ends before the length reported for the file,
			// for example if the file shrank meanwhile.
			if (offset < bytes.length) {
				Log.e(TAG, "could not completely read file " + file.getName());
			} else {
				if (bytes.length == 0) {
					Log.i(TAG, "no cache data");
				} else {
					final String jCurriculumsStr = new String(bytes);
					final JSONArray jCurriculums = new JSONArray(jCurriculumsStr);

					for (int i = 0; i < curriculums.length; i++) {
						final JSONObject jCurriculum = jCurriculums.getJSONObject(i);
						final Curriculum curriculum = new Curriculum(jCurriculum);
						curriculums[i] = curriculum;
						Log.i(TAG, "load curriculum " + i + ", load " + curriculum.size() + " sessions");
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// when first init, file doesn't exist, and therefore throw exception
			Log.d(TAG, "no cache file " + e.getMessage());
		} catch (final IOException e) {
			Log.e(TAG, "createCurriculums", e);
		} catch (final JSONException e) {
			Log.e(TAG, "createCurriculums", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					Log.v(TAG, "input stream", e);
				}
			}
		}

		// Curriculums are applied only when the third slot parsed and is non-empty; partial
		// results from a failed parse are dropped.
		if (curriculums[2] != null && curriculums[2].size() != 0) {
			MainManager.getInstance().getCurriculumManager().setCurriculums(curriculums);
			if (MainManager.getInstance().getGuiListener() != null) {
				MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.CURRICULUM, null);
			}
		}
	}

	private void destroyCoursesAndSessions() {
		final File file = new File(Globals.getDir(0), COURSES_AND_SESSIONS);

		// A failed delete, including a file that never existed, is only logged; the in-memory
		// reset below still happens.
		if (!file.delete()) {
			Log.w(TAG, "1didn't delete cache file " + Globals.getDir(0) + COURSES_AND_SESSIONS);
		}

		mSessionManager.setCoursesList(new ArrayList<Course>(), new HashMap<String, Session>(), null);
		if (MainManager.getInstance().getGuiListener() != null) {
			MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.COURSES, null);
		}
	}

	private void destroyCurriculums() {
		final File file = new File(Globals.getDir(0), CURRICULUMS);

		if (!file.delete()) {
			Log.w(TAG, "2didn't delete cache file " + Globals.getDir(0) + CURRICULUMS);
		}

		MainManager.getInstance().getCurriculumManager().setCurriculums(new Curriculum[3]);
		if (MainManager.getInstance().getGuiListener() != null) {
			MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.CURRICULUM, null);
		}
	}

	private void destroyRecorderCourses() {
		final File file = new File(Globals.getDir(0), "/recorder_courses.dat");

		if (!file.delete()) {
			Log.w(TAG, "3didn't delete cache file " + Globals.getDir(0)
					+ "/recorder_courses.dat");
		}

		MainManager.getInstance().getRecorderManager().setRecorderCourseList(new ArrayList<>());
	}

	@Override
	protected void onProgressUpdate(final Integer... percent) {
		// Only the first value is forwarded; doInBackground publishes one value at a time.
		mSessionManager.updateProgress(percent[0]);
	}

	@Override
	protected void onPostExecute(final Void v) {
		// Completion is reported, with the load-or-delete flag, only outside test mode and while
		// connected; otherwise SessionManager is not told the task ended.
		if (!Globals.TEST_MODE && ConnectivitySample.isConnected()) {
			mSessionManager.completeProgress(mToCreate);
		}
	}
}
