/*
 * Parses a course folder's recordings array into Session objects for the single course built in
 * the constructor. The course list, the session list and a map keyed by GUID then go to the model
 * handler. readJson reads each record through readRecord. readRecord also resets the shared root
 * URL that readChapter puts in front of chapter image links, so each record's chapters use that
 * record's own root. Deleted recordings are left out of both collections.
 */
package com.zentefen.communication.rest.session;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Chapter;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Parses sessions
 * 
 */
public class SessionsResponseAws extends Response {
	final static String TAG1 = "SR";
	/**
	 * Holds every non-deleted session in arrival order; if GUIDs repeat, the map below keeps only
	 * the last session for each GUID.
	 */
	private ArrayList<Session> mSessionsList = new ArrayList<Session>();;
	private HashMap<String, Session> mSessionsHash = new HashMap<String, Session>();
	private ArrayList<Course> mCoursesList;
	private StringBuilder mSessionRootURL;

	public SessionsResponseAws(ModelHandler modelHandler, String folderGuid) {
		super(modelHandler);

		// create valid coursesList with one course
		Course course = new Course();
		course.setGuid(folderGuid);
		mCoursesList = new ArrayList<Course>();
		mCoursesList.add(course);
	}

	@Override
	public void readJson(JsonReader reader) throws IOException {

		reader.beginArray();
		while (reader.hasNext()) {
			Session session = readRecord(reader);
			// Every session is tagged with the constructor's folder GUID, since readRecord reads
			// no course field.
			session.setCourseGuild(mCoursesList.get(0).getGuid());
			if (!session.isDeleted()) {
				mSessionsList.add(session);
				mSessionsHash.put(session.getGuid(), session);
			}
		}
		reader.endArray();

		// The same list object is stored on the course and passed to sessionsEvent, so both hold
		// the same sessions.
		mCoursesList.get(0).setSessions(mSessionsList);
	}

	private Session readRecord(JsonReader reader) throws IOException {

		Session session = new Session();
		mSessionRootURL = new StringBuilder();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			// A null value is skipped with a warning, and that session field keeps its default.
			if (reader.peek() == JsonToken.NULL) {
				Log.w(TAG1, "name" + name + ", reader.peek() == JsonToken.NULL");
				reader.skipValue();
				continue;
			}

			if ("RecordingGuid".equals(name)) {
				session.setGuid(reader.nextString());

			} else if ("RecordingTitle".equals(name)) {
				session.setTitle(reader.nextString());

			} else if ("RecordingDeleted".equals(name)) {
				session.setDeleted(reader.nextBoolean());

			} else if ("Duration".equals(name)) {
				// A fractional duration is truncated, so 12.9 becomes 12.
				session.setDuration((int) reader.nextDouble());

			} else if ("InstructorName".equals(name)) {
				session.setInstructorName(reader.nextString());

			} else if ("DateCreated".equals(name)) {
				session.setDateCreated(reader.nextString());

			} else if ("RecordingRootURL".equals(name)) {
				// Chapter URLs are built from this value, so RecordingRootURL must come before
				// Chapters in the record; otherwise chapters get bare relative paths.
				mSessionRootURL.append(reader.nextString());

			} else if ("KeyFrameURL".equals(name)) {
				session.setKeyFrameURL(reader.nextString());

			} else if ("VideoLocation".equals(name)) {
				session.setMp4Location(reader.nextString());

			} else if ("AudioLocation".equals(name)) {
				if(reader.hasNext())
					setLocation(reader, session);
				
			} else if ("Chapters".equals(name)) {
				ArrayList<Chapter> chaptersList = readChapters(reader);
				if (chaptersList != null && session.isVideo())
				{
				}
				if (chaptersList != null) {
					session.saveChapters(chaptersList);
				}
			} else
				reader.skipValue();
		}
		reader.endObject();
		return session;
	}

	/**
	 * Stores AudioLocation as the MP3 location when an MP4 location is already set and differs
	 * from the current MP3 location. Otherwise, for example when no VideoLocation has been read
	 * yet, it fills the MP4 location.
	 */
	private void setLocation(JsonReader reader, Session session) throws IOException {
		String mMp4Location = session.getMp4Location();
		if (mMp4Location.length() != 0 && !mMp4Location.equals(session.getMp3Location()))
			session.setMp3Location(reader.nextString());
		else
			session.setMp4Location(reader.nextString());
	}

	private ArrayList<Chapter> readChapters(JsonReader reader) throws IOException {
		ArrayList<Chapter> chaptersList = new ArrayList<Chapter>();

		reader.beginArray();
		while (reader.hasNext()) {
			chaptersList.add(readChapter(reader));
		}
		reader.endArray();

		return chaptersList;
	}

	private Chapter readChapter(JsonReader reader) throws IOException {
		Chapter chapter = new Chapter();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			if (reader.peek() == JsonToken.NULL) {
				Log.w(TAG1, "name" + name + ", reader.peek() == JsonToken.NULL");
				reader.skipValue();
				continue;
			}

			if ("Description".equals(name)) {
				chapter.setDescription(reader.nextString());

			} else if ("TimeStamp".equals(name)) {
				chapter.setTimeStamp(reader.nextLong());

			} else if ("ThumbnailURL".equals(name)) {
				// For example, root "R/" plus "t.jpg" gives "R/t.jpg".
				chapter.setThumbnailURL(mSessionRootURL + reader.nextString());

			} else if ("ImageURL".equals(name)) {
				chapter.setImageURL(mSessionRootURL + reader.nextString());

			} else
				reader.skipValue();
		}
		reader.endObject();

		return chapter;
	}

	@Override
	public void parse(InputStream resp) {

		if ((resp == null) && (MainManager.getInstance().getAccount().isPaamMode())) {
			// if unable to connect and paam mode is ON send an error event
			mModelHandler.communicationErrorEvent(20);
		}
		else {
			// sessionsEvent fires only when the inherited jsonParse reports success, so a failed
			// parse sends nothing.
			if (jsonParse(resp)) {
				mModelHandler.sessionsEvent(mCoursesList, mSessionsList, mSessionsHash);
			}
		}
	}

}
