/*
 * Parses the course-list JSON reply with JsonReader and merges it into the app's course model.
 * readJson walks the top object and hands the Courses array to readCourses, which reads each
 * course through readCourse, readRecordings, readRecord, readBookmark and readChapter.
 * updateCourse then either inserts the course in name order or merges it, matched by guid, into an
 * existing course. The course list, the sessions-by-guid map and the new-session list are fields
 * shared by all these steps, and session lists are kept ordered newest first by time created.
 * parse(InputStream) starts the parse, inline or on the thread pool, and communicationEvent later
 * reports the result, errors and notifications to the ModelHandler.
 */
package com.zentefen.communication.rest.full_user_details;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;

import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Bookmark;
import com.zentefen.data.Chapter;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FullUserDetailsResponseAws extends Response {
	static final boolean VARIABLE_MODE = false;
	static final boolean DEBUG_MODE = false  && VARIABLE_MODE;
    static final String TAG = "FullUserDetails";
    static final String COURSE = "course ";
    static final String NAME = "name ";

	/**
	 * Holds the stream between parse(InputStream) and parse(); parse() clears it once jsonParse2
	 * has read it.
	 */
	private InputStream mResp;
	/**
	 * Working course list, ordered by upper-cased name with a US Collator at SECONDARY strength.
	 * For an incremental read it starts as a clone of the manager's list, otherwise empty. It is
	 * what communicationEvent sends on.
	 */
	private List<Course> mCoursesList = new ArrayList<Course>();
	private Map<String, Session> mSessionsHash = new HashMap<String, Session>();
	/**
	 * Marks guids registered in mSessionsHash a second time. A later removal of such a guid clears
	 * only this mark and leaves the mSessionsHash entry, so a second removal is needed to drop it
	 * from mSessionsHash.
	 */
	private Map<String, Session> mSessionsHashNotAdded = new HashMap<String, Session>();
	/**
	 * Sessions that count as newly arrived; communicationEvent looks at no more than the first
	 * five of them when raising notifications.
	 */
	private List<Session> mNewSessionList = new ArrayList<Session>();
	private boolean mIsCourseListEmpty = true;
	/**
	 * Webcast sessions of the course now being read. readCourse gives this list to the course and
	 * then swaps in a fresh one, so the next course does not share the same list object.
	 */
	private ArrayList<Session> mTempWebcastSessionList = new ArrayList<Session>();
	/**
	 * Set per course by readCourse from CourseDeleted and read by updateCourse and
	 * deleteModifyOldCourseAndAddSessions, so each course must be merged before the next one is
	 * read.
	 */
	private boolean mCourseDeleted;
	private String mCoursesCurrentTime;
	private boolean mIsIncludeChapters;
	private boolean mIsNotificationSound;
	/**
	 * Set whenever a webcast is added, changed or removed; communicationEvent then refreshes the
	 * webcast view and may vibrate and play a sound.
	 */
	private boolean mIsWebcastEvent = false;
	private boolean mIsNewData = false;
	/**
	 * Result of jsonParse2: 0 means success, and any other value is passed to
	 * communicationErrorEvent.
	 */
	private int mParseRc;
	/**
	 * Null means a full load: the list starts empty, removeAndAddSessions collects no new sessions
	 * and a null response is not reported as an error. Non-null means the reply is merged into a
	 * clone of the current list.
	 */
	private String mOldTime;
	
	/**
	 * Root URL of the record being read, reset for each record. Chapter URLs get it as a prefix,
	 * so it only applies when RecordingRootURL comes before Chapters within that record.
	 */
	private StringBuilder mSessionRootURL;
    
    public FullUserDetailsResponseAws(ModelHandler modelHandler, boolean isIncludeChapters, boolean isNotificationSound, String oldTime) {
		super(modelHandler);
		mIsIncludeChapters = isIncludeChapters;
		mIsNotificationSound = isNotificationSound;
		mOldTime = oldTime;
	}
	
    @Override
    public void readJson(JsonReader reader) throws IOException {

        // Only ProtocolVersion, CurrentTime and Courses are used; any other key is consumed with
        // skipValue so the reader stays aligned on the next name.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("ProtocolVersion".equals(name)) {
                String protocolVersion = reader.nextString();
                // The version is saved only when it differs from the stored one; parse() checks it
                // once the whole reply has been read.
                if (!protocolVersion.equals(MainManager.getInstance().getAccount().getProtocolVersion()))
                    MainManager.getInstance().getAccount().saveProtocolVersion(protocolVersion);
                continue;
            }
            if ("CurrentTime".equals(name)) {
            	mCoursesCurrentTime = reader.nextString();
                continue;
            }
            if ("Courses".equals(name)) {
                readCourses(reader);
                continue;
            }
            reader.skipValue();
        }
        reader.endObject();
    }

    private void readCourses(JsonReader reader) throws IOException {
		// With no previous time the reply is the whole data set; otherwise it is a delta merged
		// into a copy of what the manager already holds.
		if (mOldTime == null) {
			mCoursesList = new ArrayList<Course>();
		
		}
		else
			mCoursesList = MainManager.getInstance().getSessionManager().cloneCoursesList();
		mIsCourseListEmpty = mCoursesList.isEmpty();
		// Every later add, replace or remove of a session goes through this map, which
		// communicationEvent passes on with the course list.
		mSessionsHash = MainManager.getInstance().getSessionManager().getSessionsHash();
		mSessionsHashNotAdded = new HashMap<String, Session>();
		
		reader.beginArray();
		while (reader.hasNext()) {
			Course course = readCourse(reader);
			updateCourse(course);
			// Set as soon as one course element is read, even when the merge changes nothing.
			mIsNewData = true;
		}
		reader.endArray();
    }

    private Course readCourse(JsonReader reader) throws IOException {
    	Course course = new Course();
    	// Reset for every course so a CourseDeleted flag from the previous course does not carry
    	// over.
    	mCourseDeleted = false;
    	
    	reader.beginObject();
    	String name;
        while (reader.hasNext()) {
        	name = reader.nextName();
        	
			if (!reader.hasNext()) {
				Log.w(TAG, NAME + name + " has no data");
				continue;
			}
			// Null values are skipped, so the matching field keeps the value the new Course gave
			// it.
			if (reader.peek() == JsonToken.NULL) {
				Log.w(TAG, "name" + name + ", reader.peek() == JsonToken.NULL1");
				reader.skipValue();
				continue;
			}
        	
            if ("CourseId".equals(name)) {
            	course.setID(reader.nextString());
                continue;
            }
            if ("CourseGuid".equals(name)) {
            	course.setGuid(reader.nextString());
                continue;
            }
            if ("CourseTitle".equals(name)) {
            		String courseName = reader.nextString();
            		course.setName(Globals.convertToPlainText(courseName));
                continue;
            }
            if ("CourseDeleted".equals(name)) {
            	mCourseDeleted = reader.nextBoolean();
                continue;
            }
            if ("HasNewRecordings".equals(name)) {
            	// HasNewRecordings is read only to move the reader past it; its value is
            	// discarded.
            	reader.nextBoolean();
                continue;
            }
            if ("IsRecordable".equals(name)) {
            	course.setRecordable(reader.nextBoolean());
                continue;
            }
            if ("IsInstructor".equals(name)) {
            	course.setInstructor(reader.nextBoolean());
                continue;
            }
            if ("LastUpdated".equals(name)) {
            	course.setLastUpdated(reader.nextString());
                continue;
            }
            if ("CourseType".equals(name)) {
            	course.setCourseType(reader.nextString());
                continue;
            }

            if ("Recordings".equals(name)) {
                // The guid and name passed are whatever has been read so far in this object, so
                // they are only the real values when CourseGuid and CourseTitle come before
                // Recordings.
                ArrayList<Session> sessionsList = readRecordings(reader, course.getGuid(), course.getName());
                if (sessionsList != null)
                	course.setSessions(sessionsList);
                // readRecordings fills mTempWebcastSessionList as a side effect; an empty list
                // leaves the course's webcast sessions as they were.
                if (!mTempWebcastSessionList.isEmpty()) {
                	course.setWebcastSessions(mTempWebcastSessionList);
                	mTempWebcastSessionList = new ArrayList<Session>();
                }
                continue;
            }
            reader.skipValue();
        }
        reader.endObject();

		return course;
	}

	private ArrayList<Session> readRecordings(JsonReader reader, String courseGuild, String courseName) throws IOException {
    	ArrayList<Session> sessionsList = new ArrayList<Session>();
    	reader.beginArray();
		while (reader.hasNext()) {
			Session session = readRecord(reader);
			session.setCourseGuild(courseGuild);
			// A webcast is taken only if no course in mCoursesList, which already holds the
			// courses merged earlier in this pass, has a webcast with the same guid. A deleted one
			// is still taken so its removal can be merged and notified.
			if ("Webcast".equals(session.getType())) {
				boolean isWebcastAlreadyInUsed = false;
				for (Course course : mCoursesList) {

					for (Session webcastSession: course.getWebcastSessions()){
						if (session.getGuid().equals(webcastSession.getGuid())) {
							isWebcastAlreadyInUsed =  true;
						}
					}
			}
			if ( !isWebcastAlreadyInUsed || session.isDeleted() )
				readWebcast(session, courseGuild, courseName);
			}
			else
				readNotWebcast(sessionsList, session);
		}
		reader.endArray();

    	return sessionsList;
    }
    
    /**
     * Inserts the webcast before the first older entry, so the list stays newest first and ties go
     * after existing equal times: for times 30, 20, 10 a new 20 lands at index 2. A live webcast
     * raises notification kind 2 with "courseGuid,courseName", and a deleted one raises kind 3.
     */
    private void readWebcast(Session session, String courseGuild, String courseName) throws IOException {
		boolean isSuccess = false;
		Log.i(TAG, "Webcast " + session.getTitle());
		for (int i = 0 ; i < mTempWebcastSessionList.size(); i++)
    	{
			if (session.getTimeCreated() >  mTempWebcastSessionList.get(i).getTimeCreated())
			{
				mTempWebcastSessionList.add(i, session);
				isSuccess = true;
				break;
			}
    	}
    	if (!isSuccess)
    		mTempWebcastSessionList.add(session);
    	
    	if (!session.isDeleted()) {
    		MainManager.getInstance().setNotify(2, courseGuild + "," + courseName , session);
    		mIsWebcastEvent = true;
    	}
    	else
    		MainManager.getInstance().setNotify(3, null, session);
    }
    
    /**
     * Same ordering as readWebcast: the session goes before the first entry with an older time
     * created and is appended when none is older, including on an empty list.
     */
    private void readNotWebcast(ArrayList<Session> sessionsList, Session session) throws IOException {
		boolean isSuccess = false;
    	for (int i = 0 ; i < sessionsList.size(); i++)
    	{
    		if (session.getTimeCreated() >  sessionsList.get(i).getTimeCreated())
    		{
    			sessionsList.add(i, session);
    			isSuccess = true;
    			break;
    		}
    	}
    	if (!isSuccess)
    		sessionsList.add(session);
	}
    
	/**
	 * Highest per-instance record count seen since resetSessionCount; isTooBig tests it.
	 */
	private static int sSessionCount;

	/**
	 * Records read by this response; it only ever grows and feeds the static maximum above.
	 */
	private int mSessionCount;
    private Session readRecord(JsonReader reader) throws IOException {
    	Session session = new Session();
    	// A new builder for each record keeps a previous record's root URL out of this record's
    	// chapter URLs.
    	mSessionRootURL = new StringBuilder();
    	
		mSessionCount++;
		if (sSessionCount < mSessionCount)
			sSessionCount = mSessionCount;

    	reader.beginObject();
        while (reader.hasNext()) {
        	String name = reader.nextName();
			if (!reader.hasNext()) {
				Log.w(TAG, NAME + name + " has no data");
				continue;
			}

			// Null values are skipped with a warning, so the session's setters never receive them.
			if (reader.peek() == JsonToken.NULL) {
				if (!session.isDeleted())
					Log.w(TAG, "name" + name + ", reader.peek() == JsonToken.NULL2");
				Log.w(TAG, NAME + name + ", reader reader.peek() == JsonToken.NULL");
				reader.skipValue();
				continue;
			}

			if ("RecordingGuid".equals(name)) {
                session.setGuid(reader.nextString());
                continue;
            }
            if ("RecordingTitle".equals(name)) {
                session.setTitle(reader.nextString());
                continue;
            }
            if ("RecordingDeleted".equals(name)) {
                session.setDeleted(reader.nextBoolean());
                continue;
            }
            if ("Duration".equals(name)) {
                // The cast truncates the double, so 12.9 becomes 12.
                session.setDuration((int)reader.nextDouble());
                continue;
            }
            if ("InstructorName".equals(name)) {
                session.setInstructorName(reader.nextString());
                continue;
            }
            if ("DateCreated".equals(name)) {
                session.setDateCreated(reader.nextString());
                continue;
            }
            if ("RecordingRootURL".equals(name)) {
            	mSessionRootURL.append(reader.nextString());
                continue;
            }
            if ("KeyFrameURL".equals(name)) {
            	session.setKeyFrameURL(reader.nextString());
                continue;
            }
            if ("VideoLocation".equals(name)) {
            	session.setMp4Location(reader.nextString());
                continue;
            }
            if ("RecordingType".equals(name)) {
            	session.setType(reader.nextString());
                continue;
            }
            if ("AudioLocation".equals(name)) {
            	// Audio goes into the MP4 slot when that slot is empty or equal to the MP3
            	// location, otherwise into the MP3 slot. So when AudioLocation precedes
            	// VideoLocation, the audio URL is stored first and a later VideoLocation
            	// overwrites it.
            	String mMp4Location = session.getMp4Location();
            	if (mMp4Location.length() == 0 || mMp4Location.equals(session.getMp3Location()))
            		session.setMp4Location(reader.nextString());
            	else
            		session.setMp3Location(reader.nextString());
                continue;
            }
            if ("NewRecording".equals(name)) {
            	session.setNewRecording(reader.nextBoolean());
                continue;
            }
            // Each bookmark gets the guid the session has at this point, so RecordingGuid must
            // come earlier in the record.
            if ("Bookmarks".equals(name)) {
                List<Bookmark> bookmarks = new ArrayList<Bookmark>();
                reader.beginArray();
                while (reader.hasNext()) {
                	Bookmark bookmark = readBookmark(reader);
                	bookmark.setSessionGuid(session.getGuid());
                	bookmarks.add(bookmark);
                }
                session.setBookmark(bookmarks);
                reader.endArray();
                continue;
            }
            // Chapters are always parsed to move the reader past them; handleChapters decides
            // whether they are kept.
            if ("Chapters".equals(name)) {
            	ArrayList<Chapter> chaptersList = readChapters(reader);
            	handleChapters(chaptersList, session);
                continue;
            }
			
            reader.skipValue();
        }
		reader.endObject();


		return session;
	}
    
    /**
     * One value reader per bookmark key: run consumes the value at the reader's current position
     * and stores it on the bookmark.
     */
    interface Execution {
		void run() throws IOException;
	};
	
    private Bookmark readBookmark(JsonReader reader) throws IOException {
    	final Bookmark bookmark = new Bookmark();
    	bookmark.setPending(false);
    	reader.beginObject();
		// The handlers capture this reader and this bookmark, so the map is rebuilt for every
		// bookmark.
		final HashMap<String, Execution> map = buildMap(reader, bookmark);
    	while (reader.hasNext()) {
    		if (reader.peek() == JsonToken.NULL)
    			reader.skipValue();
			if (reader.peek() == JsonToken.END_OBJECT)
				break;
    		String name = reader.nextName();
    		// Known keys run their handler, which consumes the value; unknown keys are skipped so
    		// the next nextName lines up.
    		Execution execution = map.get(name);
			if (execution != null) {
				execution.run();
			}
			else {
				reader.skipValue();
			}
    	}
    	reader.endObject();
		return bookmark;
    }

	private HashMap<String, Execution> buildMap(final JsonReader reader,
			final Bookmark bookmark) {
		HashMap<String, Execution> map = new HashMap<String, Execution>();
    	
		map.put("BookmarkId", new Execution() {
			@Override
			public void run() throws IOException{
				// BookmarkId, CreatorId, Text and ExtendedParam leave the field unset on a null
				// value.
				if (reader.peek() != JsonToken.NULL)
					bookmark.setID(reader.nextString());
			}
		});

		map.put("CreatorId", new Execution() {
			@Override
			public void run() throws IOException{
				if (reader.peek() != JsonToken.NULL)
					bookmark.setCreatorID(reader.nextString());
			}
		});

		map.put("EditType", new Execution() {
			@Override
			public void run() throws IOException{
		    	String editTypeStr = reader.nextString();
		    	// "Add" maps to 1, "Delete" to 2 and any other text to 0.
		    	bookmark.setEditType("Add".equals(editTypeStr) ? (byte) 1 : "Delete".equals(editTypeStr) ? (byte) 2 : (byte) 0);
			}
		});

		map.put("BookmarkType", new Execution() {
			@Override
			public void run() throws IOException{
		    	bookmark.setType(reader.nextString());
			}
		});

		map.put("AuthType", new Execution() {
			@Override
			public void run() throws IOException{
		    	bookmark.setAuthType(reader.nextString());
			}
		});

		map.put("Text", new Execution() {
			@Override
			public void run() throws IOException{
				if (reader.peek() != JsonToken.NULL) {
		    		String text = reader.nextString();
		        	bookmark.setText(Globals.convertToPlainText(text));
				}
			}
		});

		// Time, TimelineId and TimelineOffset are read with nextInt without a NULL check, so they
		// depend on the reply giving a number.
		map.put("Time", new Execution() {
			@Override
			public void run() throws IOException{
		        bookmark.setTime(reader.nextInt());
			}
		});

		map.put("TimelineId", new Execution() {
			@Override
			public void run() throws IOException{
					bookmark.setTimelineID(reader.nextInt());
			}
		});

		map.put("TimelineOffset", new Execution() {
			@Override
			public void run() throws IOException{
		            bookmark.setTimelineOffset(reader.nextInt());
			}
		});

		map.put("ExtendedParam", new Execution() {
			@Override
			public void run() throws IOException{
		            if (reader.peek() != JsonToken.NULL)
		            	bookmark.setExtendedParm(reader.nextString());
			}
		});
		return map;
	}
    
    
    /**
     * Chapters are stored on the session only when this response was created with chapters
     * included.
     */
    private void handleChapters(ArrayList<Chapter> chaptersList, Session session) {
    	if (chaptersList != null && mIsIncludeChapters)
    		session.saveChapters(chaptersList);
    	
    }

	private ArrayList<Chapter> readChapters(JsonReader reader) throws IOException {
		ArrayList<Chapter> chaptersList = new ArrayList<Chapter>();
		reader.beginArray();
		while (reader.hasNext()) {
			Chapter chapter = readChapter(reader);
			chaptersList.add(chapter);
		}
		reader.endArray();

		return chaptersList;
	} 

	/**
	 * Null values, and a null at the start of an entry, are skipped with a warning instead of
	 * being passed to a setter.
	 */
	private Chapter readChapter(JsonReader reader) throws IOException {
		Chapter chapter = new Chapter();
		
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.peek() == JsonToken.NULL) {
				Log.w(TAG, "reader.peek() == JsonToken.NULL");
				reader.skipValue();
				continue;
			}

			String name = reader.nextName();
			
			if (reader.peek() == JsonToken.NULL) {
				Log.w(TAG, "name" + name + ", reader.peek() == JsonToken.NULL3");
				reader.skipValue();
				continue;
			}
			
			if ("Description".equals(name)) {
				chapter.setDescription(reader.nextString());
				continue;
			}
			if ("TimeStamp".equals(name)) {
				chapter.setTimeStamp(reader.nextLong());
				continue;
			}
			if ("ThumbnailURL".equals(name)) {
				// The record's root URL is prepended as is, with no separator added: root "a/" and
				// value "t.jpg" give "a/t.jpg".
				chapter.setThumbnailURL(mSessionRootURL + reader.nextString());
				continue;
			}
			if ("ImageURL".equals(name)) {
				chapter.setImageURL(mSessionRootURL + reader.nextString());
				continue;
			}
			reader.skipValue();
		}
		reader.endObject();
		return chapter;
	}

	private void updateCourse(Course course) {
    	// The else below pairs with the inner if. A course unknown by guid and not deleted is
    	// added, an unknown deleted course only logs a warning, and a known course was already
    	// merged or removed inside deleteModifyOldCourseAndAddSessions.
    	if (deleteModifyOldCourseAndAddSessions(course))
    	if (!mCourseDeleted) {
    		removeAndAddSessions(course);
    		// Walks backwards so removing index i does not shift the entries still to be visited.
    		// Deleted webcasts are dropped and the rest are registered by guid.
    		for (int i = course.getWebcastSessions().size() - 1 ; i >= 0 ; i--)
    		{
        		if (course.getWebcastSession(i).isDeleted()) 
        				course.removeWebcastSession(i);
        		else
        		{
        			if (mSessionsHash.get(course.getWebcastSession(i).getGuid()) != null){
                		mSessionsHashNotAdded.put(course.getWebcastSession(i).getGuid(), course.getWebcastSession(i));
        			}
            		mSessionsHash.put(course.getWebcastSession(i).getGuid(), course.getWebcastSession(i));

        		}
    		}

    		// Inserts the course before the first one whose upper-cased name sorts after it, so
    		// "beta" goes ahead of "Delta" and equal names go after existing ones. A new Collator
    		// is made on every pass of the loop.
    		boolean isSuccess = false;
			for (int i = 0 ; i < mCoursesList.size(); i++){
				Collator courseComperator = Collator.getInstance(Locale.US);
				courseComperator.setStrength(Collator.SECONDARY);
				if (courseComperator.compare(mCoursesList.get(i).getName().toUpperCase(Locale.US), course.getName().toUpperCase(Locale.US)) > 0) {
					mCoursesList.add(i, course);
    				isSuccess = true;
    				break;
    			}
			}
			if (!isSuccess)
	    		mCoursesList.add(course);
    		
    		Log.d(TAG, COURSE + course.getName() + " been added with " + course.getSessions().size() + " sessions");
    	}
    	else
    		Log.w(TAG, "Cannot delete course " + course.getName() + " - not exist1");
	}

	/**
	 * Returns true only when no course in mCoursesList has this guid. A match is either deleted or
	 * updated in place, and the method returns false.
	 */
	private boolean deleteModifyOldCourseAndAddSessions(Course course) {
		int i = 0;
		while (i < mCoursesList.size()) {
			if (mCoursesList.get(i).getGuid().equals(course.getGuid())) {
				if (mCourseDeleted) {
		    		// Deleting a course frees its colour, removes it and its sessions, and skips
		    		// every field update below.
		    		MainManager.getInstance().getSessionManager().deleteColor(mCoursesList.get(i).getColor());
					deleteCourseFromDB(i);
					Log.d(TAG, COURSE + course.getName() + " deleted");
					return false;
				}
				if (!mCoursesList.get(i).getID().equals(course.getID())) {
					mCoursesList.get(i).setID(course.getID());
					Log.d(TAG, COURSE + course.getGuid() + " set to " + course.getGuid());
				}
				if (!mCoursesList.get(i).getName().equals(course.getName())) {
					mCoursesList.get(i).setName(course.getName());
					Log.d(TAG, COURSE + course.getName() + " set to " + course.getName());
					
					// A renamed course is taken out and put back in name order, and i is moved to
					// its new index so the updates below touch the same course.
					Course tCourse = mCoursesList.remove(i);
					boolean isSuccess = false;
					for (int j = 0 ; j < mCoursesList.size(); j++)
						{
							Collator courseComperator = Collator.getInstance(Locale.US);
							courseComperator.setStrength(Collator.SECONDARY);
							if (courseComperator.compare(mCoursesList.get(j).getName().toUpperCase(Locale.US), tCourse.getName().toUpperCase(Locale.US)) > 0) {
								mCoursesList.add(j, tCourse);
				    			isSuccess = true;
				    			break;
				    		}
						}
					if (!isSuccess)
			    		mCoursesList.add(tCourse);
					// the renamed course moved; keep updating it at its new position
					i = mCoursesList.indexOf(tCourse);
				}
				
				
				// The stored course copies these values from the incoming one only when they
				// differ.
				if (mCoursesList.get(i).getNumberOfNewRecordings() != course.getNumberOfNewRecordings()) {
					mCoursesList.get(i).setNumberOfNewRecordings(course.getNumberOfNewRecordings());
					Log.d(TAG, COURSE + course.getName() + " number of recordings " + course.getNumberOfNewRecordings());
				}
				if (mCoursesList.get(i).getLastUpdate() != course.getLastUpdate()) {
					mCoursesList.get(i).setLastUpdate(course.getLastUpdate());
					Log.d(TAG, COURSE + course.getName() + " last updated " + course.getDateLastUpdate());
				}
				if (mCoursesList.get(i).isRecordable() != course.isRecordable())
					mCoursesList.get(i).setRecordable(course.isRecordable());
				// The stored course's lists are updated in place, and the incoming course's lists
				// are emptied by the merge.
				if (course.getSessions() != null) {
					Log.d(TAG, "compare courses with sessions " + course.getSessions().size() + " : "+ mCoursesList.get(i).getSessions().size());

					sessionChanging(course, i);
				}
				if (course.getWebcastSessions() != null) {
					webcastSessionChanging(course, i);
				}
				return false;
			}
			i++;
		}
		return true;
	}

	private void deleteCourseFromDB(int i) {
		// Removes the course at index i, deletes each session's downloaded file if there is one,
		// updates the guid maps and raises notification kind 3 per session.
		List<Session> sessionsList = mCoursesList.remove(i).getSessions();
		for (int j = 0; j < sessionsList.size(); j++) 
		{
			if (SessionDownloadCenter.getInstance().getSessionFile(sessionsList.get(j).getUrl()) != null)
				SessionDownloadCenter.getInstance().delete(sessionsList.get(j).getUrl());
			Session session = sessionsList.get(j);
			// A guid marked as registered twice loses only its mark; otherwise its mSessionsHash
			// entry is removed.
			if (mSessionsHashNotAdded.get(session.getGuid()) == null)
				mSessionsHash.remove(session.getGuid());
			else
				mSessionsHashNotAdded.remove(session.getGuid());
			MainManager.getInstance().setNotify(3, null, session);
		}
	}

	private void sessionChanging(Course course, int i) {
		List<Session> sessionsList = mCoursesList.get(i).getSessions();
		// Drains the incoming sessions from the front. Each one either replaces or removes its
		// match by guid or, if new and not deleted, is added in time order.
		while (!course.getSessions().isEmpty()) {
			Session currentSession = course.getSessions().remove(0);
			boolean isSessionUsed = sessionChangingRemove(course.getName(), currentSession, mCoursesList.get(i).getName(), sessionsList);
			// A recording whose guid matches a webcast of the stored course replaces that webcast,
			// so the webcast entry is removed.
			List<Session> sessionsWebcastList = mCoursesList.get(i).getWebcastSessions();
			for (int j = 0; j < sessionsWebcastList.size(); j++){
				if (currentSession.getGuid().equals(sessionsWebcastList.get(j).getGuid())){
					mCoursesList.get(i).removeWebcastSession(j);
					break;
				}
			}
			if (!isSessionUsed) {
				if (currentSession.isDeleted())
					Log.i(TAG, "Cannot delete session " + currentSession.getTitle() + " - not exist2");
				else {
					addSessionToList(sessionsList, currentSession);
				}
			}
		}
	}

	private void webcastSessionChanging(Course course, int i) {
		List<Session> webcastSessionsList = mCoursesList.get(i).getWebcastSessions();
		// Drains the incoming webcasts. Known ones are replaced or removed by
		// webcastSessionChangingInner, and new live ones are inserted newest first and registered
		// by guid.
		while (!course.getWebcastSessions().isEmpty()) {
			Session currentSession = course.getWebcastSessions().remove(0);
			boolean isSessionUsed = webcastSessionChangingInner(webcastSessionsList, currentSession, i, course);
			if (!isSessionUsed) {
				if (currentSession.isDeleted())
					Log.i(TAG, "Cannot delete session " + currentSession.getTitle() + " - not exist3");
				else {
					boolean isSuccess = false;
					for (int j = 0 ; j < webcastSessionsList.size() ; j++)
			    	{
			    		
			    		if ( currentSession.getTimeCreated() >  webcastSessionsList.get(j).getTimeCreated())
			    		{
			    			webcastSessionsList.add(j, currentSession);
							mIsWebcastEvent = true;
			    			isSuccess = true;
			    			break;
			    		}
			    	}
					if (!isSuccess)
					{
						webcastSessionsList.add(currentSession);
						mIsWebcastEvent = true;
					}
					
					if (mSessionsHash.get(currentSession.getGuid()) != null) {
						mSessionsHashNotAdded.put(currentSession.getGuid(), currentSession);
					}
					mSessionsHash.put(currentSession.getGuid(), currentSession);
					
				}
			}
		}
	}

	private void removeAndAddSessions(Course course) {
		// Walks backwards so removals do not skip entries. Deleted sessions are removed and
		// notified with kind 3. Live ones are registered by guid and, on an incremental read only,
		// queued as new.
		for (int i = course.getSessions().size() - 1 ; i >= 0 ; i--) {
			Session session = course.getSession(i);
			if (session.isDeleted()) {
				course.removeSession(i);
				MainManager.getInstance().setNotify(3, null, session);
			}
			else {
				if (mSessionsHash.get(session.getGuid()) != null){
					mSessionsHashNotAdded.put(session.getGuid(), course.getSession(i));
				}
				mSessionsHash.put(session.getGuid(), course.getSession(i));
				if (mOldTime != null)
					mNewSessionList.add(session);
			}
		}
	}
	
	/**
	 * Finds the stored session with the same guid and stops at the first match, so sessionChanges
	 * is at most 1. A deleted match is removed together with its downloaded file and notified with
	 * kind 3. A live match is replaced in place, or moved when its time created changed. Returns
	 * whether a match was found.
	 */
	private boolean sessionChangingRemove(String currentCourseName, Session currentSession, String orgCourseName, List<Session> sessionsList) {
		int sessionChanges = 0;
		boolean isSessionUsed = false;
		for (int j = 0; j < sessionsList.size(); j++) {
			if (sessionsList.get(j).getGuid().equals(currentSession.getGuid())) {
				isSessionUsed =  true;
				if (currentSession.isDeleted()) {
					sessionChanges++;
					Log.d(TAG, orgCourseName + "-> remove " + sessionsList.get(j).getTitle());
					Session session = sessionsList.remove(j);
					if (SessionDownloadCenter.getInstance().getSessionFile(session.getUrl()) != null)
						SessionDownloadCenter.getInstance().delete(session.getUrl());
					if (mSessionsHashNotAdded.get(session.getGuid()) == null)
						mSessionsHash.remove(session.getGuid());
					else
						mSessionsHashNotAdded.remove(session.getGuid());
					MainManager.getInstance().setNotify(3, null, currentSession);
					Log.d(TAG, "session " + currentSession.getTitle() + " is deleted");
				} else {
					sessionChanges++;
					// A changed time created means the old position may no longer be in order, so
					// the entry is removed and reinserted before the first older session.
					if (sessionsList.get(j).getTimeCreated() != currentSession.getTimeCreated())
					{
						sessionsList.remove(j);
						boolean isSuccess = false;
						for (int i = 0 ; i < sessionsList.size(); i++)
						{	
							if (currentSession.getTimeCreated() >  sessionsList.get(i).getTimeCreated())
							{	
								sessionsList.add(i, currentSession);
								isSuccess = true;
								break;
							}
						}
						if (!isSuccess)
							sessionsList.add(currentSession);
					}
					else
						sessionsList.set(j, currentSession);
					if (mSessionsHash.get(currentSession.getGuid()) != null) {
						mSessionsHashNotAdded.put(currentSession.getGuid(), currentSession);
					}
					mSessionsHash.put(currentSession.getGuid(), currentSession);
				}
			 break;
			}
		}
		if (sessionChanges > 0) {
			if (mIsNotificationSound)
				Log.d(TAG, "course " + currentCourseName + " bring " + sessionChanges + " sessions for " + currentSession.getTitle());
		}
		else { //(sessionChanges == 0)
			Log.d(TAG, "course " + currentCourseName + " bring new session " + currentSession.getTitle());
		}
		return isSessionUsed;
	}

	/**
	 * Inserts newest first, registers the guid, marking it when it is already present, and queues
	 * the session for notification.
	 */
	private void addSessionToList(List<Session> sessionsList, Session currentSession) {
		boolean isSuccess = false;
		for (int j = 0 ; j < sessionsList.size(); j++)
    	{
			if ( currentSession.getTimeCreated() >  sessionsList.get(j).getTimeCreated())
			{
				sessionsList.add(j, currentSession);
    			isSuccess = true;
    			break;
    		}
    	}
    	if (!isSuccess)
    		sessionsList.add(currentSession);    		
    	
    	if (mSessionsHash.get(currentSession.getGuid()) != null) {
    		mSessionsHashNotAdded.put(currentSession.getGuid(), currentSession);
    	}
    	mSessionsHash.put(currentSession.getGuid(), currentSession);
    	mNewSessionList.add(currentSession);
	}
	
	/**
	 * Same matching as sessionChangingRemove but for webcasts: no downloaded file is deleted and
	 * no notification is raised, but every match sets mIsWebcastEvent.
	 */
	private boolean webcastSessionChangingInner(List<Session> webcastSessionsList, Session currentSession, int i, Course course) {
		int webcastSessionChanges = 0;
		boolean isSessionUsed = false;
		for (int j = 0; j < webcastSessionsList.size(); j++) {
			if (webcastSessionsList.get(j).getGuid().equals(currentSession.getGuid())) {
				isSessionUsed =  true;
				if (currentSession.isDeleted()) {
					webcastSessionChanges++;
					Log.d(TAG, mCoursesList.get(i).getName() + "-> remove " + webcastSessionsList.get(j).getTitle());
					Session session = webcastSessionsList.remove(j);
					mIsWebcastEvent = true;
					if (mSessionsHashNotAdded.get(session.getGuid()) == null)
						mSessionsHash.remove(session.getGuid());
					else
						mSessionsHashNotAdded.remove(session.getGuid());
					Log.d(TAG, "webcast session " + currentSession.getTitle() + " is deleted");
				} else
				{
					webcastSessionChanges++;
					mIsWebcastEvent = true;
					if (webcastSessionsList.get(j).getTimeCreated() != currentSession.getTimeCreated())
					{
						webcastSessionsList.remove(j);
						boolean isSuccess = false;
						for (int k = 0 ; k < webcastSessionsList.size(); k++)
						{
							if (currentSession.getTimeCreated() >  webcastSessionsList.get(k).getTimeCreated())
							{
								webcastSessionsList.add(k, currentSession);
								isSuccess = true;
								break;
							}
						}
						if (!isSuccess)
							webcastSessionsList.add(currentSession);
					}
					else
						webcastSessionsList.set(j, currentSession);

					if (mSessionsHash.get(currentSession.getGuid()) != null) {
						mSessionsHashNotAdded.put(currentSession.getGuid(), currentSession);
					}
					mSessionsHash.put(currentSession.getGuid(), currentSession);
				}
				break;
			}
		}
		if (webcastSessionChanges > 0) {
			Log.d(TAG, "course " + course.getName() + " bring " + webcastSessionChanges + " webcast sessions");
		}
		return isSessionUsed;
	}

	@Override
	public void parse(InputStream resp) {
    	// A missing reply on an incremental read is reported as error event 2 and nothing is
    	// parsed.
    	if (resp==null && mOldTime != null)
    		mModelHandler.communicationErrorEvent(2);
    	else {
	    	mResp = resp;
			// In one account mode parsing runs on the calling thread; otherwise
			// CacheSessionRunnableAws is started on the shared thread-pool executor.
			if (MainManager.getInstance().getAccount().isPaamMode()) {
				parse();
			} else {
				new CacheSessionRunnableAws(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
    	}
	}

	public boolean parse() {
		// The stream is read once and then released; a nonzero code is kept for
		// communicationEvent.
		mParseRc = jsonParse2(mResp);
		mResp = null;

		// A protocol version that fails the account's check is reported as error event 8 even when
		// the parse succeeded.
		if (!MainManager.getInstance().getAccount().checkProtocolVersion())
    			mModelHandler.communicationErrorEvent(8);
			
		return mParseRc == 0;
	}

	public List<Course> getCoursesList() {
		return mCoursesList;
	}
	
	public void communicationEvent() {
		// The else further down pairs with the inner if, so nothing happens when the base URL is
		// null, and error handling runs only when it is set and mParseRc is not 0.
		if (Request.getTagWebServiceBaseUrl() != null)
			if (mParseRc == 0) {
			Log.i(TAG, "send courses list with " + mCoursesList.size() + " courses");
			// An empty result resets progress and reports error 11 only when the manager has no
			// courses either.
			if (mCoursesList.isEmpty()) {
				MainManager.getInstance().getSessionManager().updateProgress(0);
				if (MainManager.getInstance().getSessionManager().getCoursesList().isEmpty())
					mModelHandler.communicationErrorEvent(11);
				Log.w(TAG, "parse: got empty courses list");
			} else {
				mModelHandler.coursesListEvent(mCoursesList, mSessionsHash, mCoursesCurrentTime);
				Log.d(TAG, "new notifications " + mNewSessionList.size());
				boolean toNotifySound = true;
				// At most five new sessions are notified. The first non-Student one uses kind 1
				// when sound is enabled, and every later one uses kind 0.
				for (int i=0; i<mNewSessionList.size() && i<5; i++)
				{
					Course currentCourse = null;
					for (Course course : mCoursesList) {
						if (course.getGuid().equals(mNewSessionList.get(i).getCourseGuid()))
						{
							currentCourse = course;
							break;
						}
					}
					if (currentCourse != null)
					{
						Session currentSession = null;
						for (Session session : currentCourse.getSessions()) {
							if (session.getGuid().equals(mNewSessionList.get(i).getGuid()))
							{
								currentSession = session;
								break;
							}
						}
						// A missing match is only logged; the notification still uses the entry
						// from mNewSessionList.
						if (currentSession == null)
							Log.e(TAG, "not find session for " + mNewSessionList.get(i).getGuid() );
						// Sessions of type "Student" are not notified and do not use up the single
						// sound notification.
						if (!"Student".equals(mNewSessionList.get(i).getType())) {
							Log.d(TAG, "notify for course " + currentCourse.getName() + ", " + mNewSessionList.get(i).getGuid() + " name " + mNewSessionList.get(i).getTitle());
							MainManager.getInstance().setNotify((toNotifySound && mIsNotificationSound) ? 1 : 0, currentCourse.getName() , mNewSessionList.get(i));
							toNotifySound = false;
						}
						else
							Log.d(TAG, "don't notify for student at recording " + mNewSessionList.get(i).getGuid());
					}
				}
				if (mIsWebcastEvent) {
					mModelHandler.refreshGui(ModelHandler.Refresh.WEBCAST, "");
	    			if(mIsNotificationSound){
	        			Globals.vibrate();
	        			Globals.notificationSound();
	    			}
				}
			}
		} else {
			MainManager.getInstance().getSessionManager().updateProgress(0);
			// Exceptions thrown by the error handler are logged and not passed on.
			try {
				mModelHandler.communicationErrorEvent(mParseRc);
			} catch (Exception e) {
				Log.w(TAG, "CommunicationErrorEvent", e);
			}
		}
	}
	
	public boolean isIncludeChapters() {
		return mIsIncludeChapters;
	}

	public String getCurrentTime() {
		return mCoursesCurrentTime;
	}

	public boolean isDataChanged() {
		return mIsNewData;
	}

	/**
	 * True once any single response has read more than 200 records since the last reset: 150 and
	 * then 250 records give a maximum of 250, so true.
	 */
	public static boolean isTooBig() {
		return sSessionCount > 200;
	}

	/**
	 * Resets the static maximum; it does not touch any instance's own count.
	 */
	public static void resetSessionCount() {
		sSessionCount = 0;
	}
}
