/*
 * Parses a full-user-details reply on a background thread and merges it into the courses the
 * session manager already holds. When the reply left out chapters, they are copied over from the
 * old courses by GUID; colors are copied the same way, and any that are still missing are then
 * allocated. publishProgress(50) then runs the response's communicationEvent on the UI thread.
 * After a successful parse, the list is saved if the data changed, and a request for chapters
 * follows if chapters were left out and the reply was not too big.
 */
package com.zentefen.communication.rest.full_user_details;

import android.os.AsyncTask;

import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONObject;

public class CacheSessionRunnableAws extends AsyncTask<Void, // params
												   Integer, // progress
												   List<Course> // result
											       > {
	final static String TAG = "CacheSessionRunnable";
	private FullUserDetailsResponseAws mFullUserDetailsResponse;
	
	public CacheSessionRunnableAws(FullUserDetailsResponseAws fullUserDetailsResponse) {
		mFullUserDetailsResponse = fullUserDetailsResponse;
	}
	
	@Override
	protected List<Course> doInBackground(Void... params) {

		// The merge and the progress update below run even when parse fails; rc only decides
		// whether saving and the chapter request happen.
		boolean rc = mFullUserDetailsResponse.parse();
		
		List<Course> coursesList = mFullUserDetailsResponse.getCoursesList();
		List<Course> oldCoursesList = MainManager.getInstance().getSessionManager().getCoursesList();
		
		if ( !mFullUserDetailsResponse.isIncludeChapters() && oldCoursesList != null ) {
			copyChapters(oldCoursesList, coursesList);
		}

		// Colors are copied before allocation so that matching courses keep their old color and
		// only courses still at 0 get a new one.
		copyColors(oldCoursesList, coursesList);
		allocateColors(coursesList);
		
		publishProgress(50);
		Log.i("CacheSessionRunnable", "load courses. isIncludeChapters " + mFullUserDetailsResponse.isIncludeChapters());
		Thread.yield();
		
		if (rc) {
			if ( mFullUserDetailsResponse.isDataChanged() ) {
				save(coursesList);
			}
			Log.i("CacheSessionRunnable", "archive completed");
			if ( !mFullUserDetailsResponse.isIncludeChapters() 
				 && !FullUserDetailsResponseAws.isTooBig() ) {
				// load chapters after courses and sessions
				MainManager.getInstance().getSessionManager().setCurrentTime(null);
				MainManager.getInstance().getSessionManager().getFullUserDetails(true, true, false);
			}
		}
		
		return coursesList;
	}

	// save courses+sessions+chapters in internal storage
	private void save(List<Course> coursesList) {
		PrintWriter printWriter = null;
		try {
			// The list is written to a temp file first, so courses_and_sessions.dat is replaced
			// only after the whole write has finished without error.
			File fileTmp = new File(Globals.getDir(0), "/courses_and_sessions.dat.temp");
			if(!fileTmp.exists()) {
				fileTmp.createNewFile();
			}
			printWriter = new PrintWriter(fileTmp);
			
			JSONObject jCourse;
			// Each course is written as one JSON object per line; a course whose toJSON returns
			// null is left out.
			for ( int i = 0 ; i < coursesList.size() ; i++ ) {
				jCourse = coursesList.get(i).toJSON();
				if ( jCourse != null ) {
					printWriter.println(jCourse.toString());
				} 
			}
			printWriter.flush();
			// PrintWriter does not throw on write errors, so checkError is the only way to see a
			// failure. On error the method returns and the existing data file is not touched.
			if ( printWriter.checkError() ) {
				Log.e(TAG, "file not written " + fileTmp);
				return;
			}
		
			File file = new File(Globals.getDir(0), "/courses_and_sessions.dat");
			
			// The temp file replaces the old file directly; the old file is deleted only if that fails
			if ( !fileTmp.renameTo(file) ) {
				if ( !file.delete() )
					Log.v(TAG, "file not deleted " + file);
				if ( !fileTmp.renameTo(file) )
					Log.v(TAG, "file not renamed " + fileTmp);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "save", e);
		} finally {
			if (printWriter != null)
				try {
					printWriter.close();
				} catch (Exception e) {
					Log.v(TAG, "printWriter.close", e);
				}
		}
	}
	
	private void copyChapters(List<Course> oldCoursesList, List<Course> coursesList) {
		// For each old session that holds chapters in memory, finds the new session with the same
		// GUID and copies the chapters across. Old sessions with no match in the new list are
		// skipped.
		for ( int i = 0 ; i < oldCoursesList.size() ; i++ ) {
			List<Session> sessions = oldCoursesList.get(i).getSessions();
			for ( int j = 0 ; j < sessions.size() ; j++ ) {
				Session oldSession = sessions.get(j);
				// copy sessions with chapters
				if ( !oldSession.isEmptyChaptersAtMemory() ) 
					copyChaptersInner(coursesList, oldSession);
			}
		}
	}

	private void copyChaptersInner(List<Course> coursesList, Session oldSession) {
		// look for the session at the new course list.
		for ( int i2 = 0 ; i2 < coursesList.size() ; i2++ ) {
			List<Session> sessions = coursesList.get(i2).getSessions();
			for ( int j2 = 0 ; j2 < sessions.size() ; j2++ ) {
				Session session = sessions.get(j2);
				if ( oldSession.getGuid().equals(session.getGuid()) ) {
					// original session found - copy chapters
					session.copyChapters(oldSession);
					
					Log.i(TAG, "copy chapters for session " + i2 + "," + j2 + " ; " + session.getGuid());
					// Setting i2 to the size together with the break ends both loops at the first
					// GUID match, so only one new session receives the chapters.
					i2 = coursesList.size();  // looping over courses ends
					break;       // looping over sessions ends
				}
			}
		}
	}
	
	private void copyColors(List<Course> oldCoursesList, List<Course> coursesList) {
		if ( oldCoursesList == null )
			return;
		// copy course colors
		for ( Course oldCourse : oldCoursesList ) {
			for ( Course course : coursesList ) {
				if ( oldCourse.getGuid().equals(course.getGuid()) ) {
					course.setColor(oldCourse.getColor());
				}
			}
		}
	}
	
	// allocate course colors
	private void allocateColors(List<Course> coursesList) {
		for ( Course course : coursesList ) {
			// A color of 0 is treated as unassigned and gets the next color from the session
			// manager.
			if (  course.getColor() == 0 ) {
				course.setColor(MainManager.getInstance().getSessionManager().allocateColor());
			}
		}
	}
	
	/**
	 * The system calls this to perform work in the UI thread and delivers
	 * the progress from publishProgress()
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		Log.i("CacheSessionRunnable", "onProgressUpdate " + progress[0] );
		// This runs on the UI thread for the single publishProgress(50) call, so
		// communicationEvent fires once, after the merge and before the save.
		mFullUserDetailsResponse.communicationEvent();
	}
	
	/**
	 * The system calls this to perform work in the UI thread and delivers
	 * the result from doInBackground()
	 */
	@Override
	protected void onPostExecute(List<Course> coursesList) {

		Log.i("CacheSessionRunnable", "onPostExecute");
	
	}
}
