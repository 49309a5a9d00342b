/*
 * Holds one recorded session's metadata and its chapter list. A session is built from a JSON
 * object, copied from another session, or filled through setters, and toJson writes the same keys
 * the JSON constructor reads. Chapters are loaded lazily: getChapters and getChapter read them
 * from a file in Globals.getDir(2) only while the in-memory list is empty. That file is named
 * after the hash of the Mp4Location and holds one line of {"chapters":[...]} JSON written by
 * saveChapters. saveChapters writes only the file, so a later load is what brings the saved
 * chapters into memory.
 */
package com.zentefen.data;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	
	 static final String TAG = "Session";
	
	 public static final String M4V = ".m4v";
	 public static final String MP4 = ".mp4";
	 public static final String HLS = ".m3u8";
	
	 private String mGuid = "";
	 private String mTitle = "";
	 private String mMp4Location = "";
	 private String mMp3Location = "";
	 private int mDuration;
	 private String mInstructorName = "";
	 private String mType = "";
	 private long mTimeCreated; // milli seconds since 1970
	 private String mKeyFrameURL = "";
	 private String mCourseGuid = "";
	 private boolean mIsNewRecording = false;
	 private List<Chapter> mChapters = new ArrayList<Chapter>(); // loaded from file only when needed
	 private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	 private boolean mIsDeleted = false;
	
	 public Session() {
	 }

	/**
	 * All required keys are read in one try, so the first missing or mistyped key stops the rest:
	 * fields read before it keep their values and the later ones keep their defaults. Mp4Location
	 * is read on its own, so its absence leaves it as "" and only logs.
	 */
	public Session(JSONObject sess) {
		mChapters = new ArrayList<Chapter>();
		
		try {
			mTitle = sess.getString("Title");
			mGuid = sess.getString("guid");
			mDuration = sess.getInt("Duration");
			mInstructorName = sess.getString("InstructorName");
			mTimeCreated = sess.getLong("TimeCreated");
			mKeyFrameURL = sess.getString("KeyFrameURL");
			mCourseGuid = sess.getString("CourseGuid");
			mIsNewRecording = sess.getBoolean("IsNewRecording");
		} catch (JSONException e) {
			Log.e(TAG, "Session", e);
		}

		try {
			mMp4Location = sess.getString("Mp4Location");
		} catch (JSONException e) {
			Log.v(TAG, "Session " + mTitle + " have not mMp4Location", e);
		}
	}

	/**
	 * Chapters are copied one by one with Chapter's copy constructor, and nothing is loaded from
	 * file. The loop runs over the source's in-memory list, so it does nothing when that list is
	 * empty. mBookmarks is assigned by reference, so both sessions share one bookmark list.
	 * mIsDeleted is not copied and stays false.
	 */
	public Session(Session session) {
		mGuid = session.mGuid;
		mTitle = session.mTitle;
		mMp4Location = session.mMp4Location;
		mMp3Location = session.mMp3Location;
		mDuration = session.mDuration;
		mInstructorName = session.mInstructorName;
		mType = session.mType;
		mTimeCreated = session.mTimeCreated;
		mKeyFrameURL = session.mKeyFrameURL;
		mCourseGuid = session.mCourseGuid;
		mIsNewRecording = session.mIsNewRecording;
		for (int i = 0; i < session.mChapters.size(); i++) {
			if (session.isEmptyChaptersAtMemory() == false)
				mChapters.add(new Chapter(session.getChapter(i)));
		}
		mBookmarks = session.mBookmarks;
	}

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String id) {
		mGuid = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getMp4Location() {
		return mMp4Location;
	}

	public void setMp4Location(String path) {
		mMp4Location = path;
	}
	
	public String getMp3Location() {
		// When no mp3 path is set, one is derived only if the account protocol is null or "1". The
		// last three characters of the mp4 path are replaced, so "a/b.mp4" gives "a/b.mp3" and
		// "a/b.m4v" also gives "a/b.mp3". Otherwise the stored value is returned, which may be "".
		if(mMp3Location.isEmpty()  && !mMp4Location.isEmpty()){
			String protocol = MainManager.getInstance().getAccount().getProtocolVersion();
			if((protocol==null) || "1".equals(protocol)){
				String mp3Path = mMp4Location.substring(0,mMp4Location.length() -3) + "mp3";
				return mp3Path;
			}
		}
		return mMp3Location;
	}

	public void setMp3Location(String path) {
		mMp3Location = path;
	}

	/**
	 * The type is decided only by the ending of the Mp4Location, so a location with any other
	 * extension, or "", counts as not video.
	 */
	public boolean isVideo() {
		return mMp4Location.endsWith(M4V) || mMp4Location.endsWith(MP4)
				|| mMp4Location.endsWith(HLS);
	}

	public String getUrl() {
	return mMp4Location;
	}
	
	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public String getInstructorName() {
		return mInstructorName;
	}

	public void setInstructorName(String teachers) {
		mInstructorName = teachers;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	//format the date according to the regional settings of the device
	public String getDateCreated() {
		// Uses the device's date-only format for the app context, so the output depends on the
		// device locale settings.
		Date date = new Date(mTimeCreated);
		android.text.format.DateFormat DF = new android.text.format.DateFormat();
		java.text.DateFormat dateFomat = DF.getDateFormat(MainManager
				.getInstance().getContext());
		String strDate = dateFomat.format(date);
		return strDate;
	}
	
	public long getTimeCreated() {
		return mTimeCreated;
	}

	/**
	 * Tries the pattern with fractional seconds first, then the one without. 'Z' is matched as
	 * literal text and the time is read as UTC. If both fail, mTimeCreated keeps its old value.
	 */
	public void setDateCreated(String date) {
		SimpleDateFormat SSdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
		SSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date tempDate = SSdf.parse(date);
			mTimeCreated = tempDate.getTime();
		} catch (ParseException e1) {
			try {
				SimpleDateFormat SSSdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				SSSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date tempDate = SSSdf.parse(date);
				mTimeCreated = tempDate.getTime();
			} catch (ParseException e) {
				Log.w(TAG, "time conversion2 " + e.getMessage());
			}

		}
	}

	public String getKeyFrameURL(boolean mobile) {
		String ans = mKeyFrameURL;
		return ans;
	}

	public void setKeyFrameURL(String keyFrameURL) {
		mKeyFrameURL = keyFrameURL;
	}

	public String getCourseGuid() {
		return mCourseGuid;
	}

	public void setCourseGuild(String courseID) {
		this.mCourseGuid = courseID;
	}

	/**
	 * An empty in-memory list triggers a file read on every call, and it stays empty if there is
	 * no file or the file fails to parse.
	 */
	public List<Chapter> getChapters() {
		if (mChapters.isEmpty())
			loadChaptersFromFile();
		return mChapters;
	}

	public Chapter getChapter(int index) {
		if (mChapters.isEmpty())
			loadChaptersFromFile();

		Chapter chapter;
		// An index past the end is logged and answered with the last chapter. For example, index 5
		// with 3 chapters returns the chapter at index 2, and an empty list returns null. A
		// negative index is passed on to ArrayList.get, which throws.
		if (index >= mChapters.size()) {
			Log.e(TAG, "getChapters index" + index + ", size " + mChapters.size());
			if (mChapters.isEmpty())
				chapter = null;
			else
				chapter = mChapters.get(mChapters.size() - 1);
		} else
			chapter = mChapters.get(index);
		return chapter;
	}
	
	public boolean isWatchLater() {
		return MainManager.getInstance().getWatchLaterManager().isExist(this);
	}

	/**
	 * Checks only the in-memory list and never loads from file, unlike getChapters.
	 */
	public boolean isEmptyChaptersAtMemory() {
		return mChapters.isEmpty();
	}

	public void setChapters(List<Chapter> chapters) {
		mChapters = chapters;
	}

	public void forgetChapters() {
		mChapters = new ArrayList<Chapter>();
	}

	/**
	 * The given list is written to the chapter file, and any earlier content is overwritten
	 * because append is false. An empty list is still saved, as {"chapters":[]}. mChapters itself
	 * is not changed, and nothing is written if chaptersToJson returns null.
	 */
	public void saveChapters(List<Chapter> chapters) {
		if (chapters.isEmpty())
			Log.w(TAG, "save empty list at " + getMp4Location().hashCode()
					+ ", " + getMp4Location());

		String res = chaptersToJson(chapters);
		if (res != null) {
			PrintWriter pw = null;
			FileOutputStream fileOutputStream = null;
			try {
				File file;
				file = new File(Globals.getDir(2),
						Integer.toString(getMp4Location().hashCode()));
				if (!file.exists())
					file.createNewFile();
				fileOutputStream = new FileOutputStream(file, false);
				pw = new PrintWriter(fileOutputStream, true);
				pw.println(res);
			} catch (Exception e) {
				Log.e(TAG, "save", e);
			} finally {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
					if (pw != null)
						pw.close();
				} catch (Exception e) {
					Log.v(TAG, "save", e);
				}
			}
		}
	}
	
	/**
	 * Shares the other session's list object rather than copying it, so changes through either
	 * session show in both.
	 */
	public void copyChapters(Session session) {
		mChapters = session.mChapters;
	}


	/**
	 * Writes the keys the JSON constructor reads, plus Mp4Location. The mp3 location, type,
	 * deleted flag, bookmarks and chapters are not included, and null is returned if any put
	 * fails.
	 */
	public String toJson() {
		JSONObject jsn = new JSONObject();
		try {
			jsn.put("Title", mTitle);
			jsn.put("guid", mGuid);
			jsn.put("Duration", mDuration);
			jsn.put("Mp4Location", mMp4Location);
			jsn.put("InstructorName", mInstructorName);
			jsn.put("TimeCreated", mTimeCreated);
			jsn.put("KeyFrameURL", mKeyFrameURL);
			jsn.put("CourseGuid", mCourseGuid);
			jsn.put("IsNewRecording", mIsNewRecording);
		} catch (JSONException e) {
			Log.e(TAG, "chapter", e);
			return null;
		}

		return jsn.toString();
	}

	private void loadChaptersFromFile() {
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		String content = null;
		try {
			// With no Mp4Location there is no file name to use, so nothing is read and mChapters
			// is left as it was.
			if (!mMp4Location.isEmpty()) {
				File file;
				file = new File(Globals.getDir(2),
						Integer.toString(mMp4Location.hashCode()));
				if (file.exists()) {
					inputStream = new FileInputStream(file);
					reader = new BufferedReader(new InputStreamReader(
							inputStream));
					// Only the first line is read; saveChapters writes the whole JSON with a
					// single println, so it fits on one line.
					content = reader.readLine();
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "loadChaptersFromFile1" + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "loadChaptersFromFile2", e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				Log.v(TAG, "load", e);
			}

		}

		if (content != null) {
			jSonToChapters(content);
		}

	}

	/**
	 * mChapters is replaced only after the content parses as a JSON object. If a later chapter
	 * fails, the new list keeps the chapters added before the failure. If the "chapters" key is
	 * missing, the list is left empty.
	 */
	private void jSonToChapters(String content) {
		try {
			JSONObject json = new JSONObject(content);

			mChapters = new ArrayList<Chapter>();
			Chapter chapter;
			JSONArray chaptersArray = json.getJSONArray("chapters");
			for (int i = 0; i < chaptersArray.length(); i++) {
				JSONObject chapt = chaptersArray.getJSONObject(i);
				chapter = new Chapter(chapt);
				mChapters.add(chapter);
			}
		} catch (Exception e) {
			Log.e(TAG, "loadChaptersFromFile3", e);
		}
	}

	/**
	 * Wraps the array under the "chapters" key that jSonToChapters looks for, and returns null on
	 * failure.
	 */
	public String chaptersToJson(List<Chapter> chapters) {
		JSONObject json = new JSONObject();
		try {
			JSONArray chaptersArray = chaptersToJsonInner(chapters);
			json.put("chapters", chaptersArray);
		} catch (JSONException e) {
			Log.e(TAG, "chaptersToJson", e);
			return null;
		}

		return json.toString();
	}

	/**
	 * A chapter whose toJson output does not parse as a JSON object is logged and skipped, so the
	 * array can be shorter than the list.
	 */
	public JSONArray chaptersToJsonInner(List<Chapter> chapters) {
		Chapter chapter;
		JSONArray chaptersArray = new JSONArray();
		Iterator<Chapter> iterator = chapters.iterator();
		while (iterator.hasNext()) {
			try {
				chapter = iterator.next();
				String jsonString = chapter.toJson();
				JSONObject chapt = new JSONObject(jsonString);
				chaptersArray.put(chapt);
			} catch (JSONException e) {
				Log.v(TAG, "chaptersToJson", e);
			}
		}
		return chaptersArray;
	}

	public void setDeleted(boolean val) {
		mIsDeleted = val;
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	public void setNewRecording(boolean b) {
		mIsNewRecording = b;
		
	}

	public boolean isNewRecording() {
		return mIsNewRecording;
	}

	public void setBookmark(List<Bookmark> bookmarks) {
		mBookmarks = bookmarks;
		
	}
	
	public List<Bookmark> getBookmarks() {
		return mBookmarks;	
	}
}
