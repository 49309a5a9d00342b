/*
 * Builds the archive for one recording: a zip holding Class/Session.xml,
 * Class/Projector/Screen.xml and the recorded video, with the XML text assembled from fixed
 * fragments plus the fields below. fillRecordingTime and fillRecordingDimension need to run before
 * activate, since both XML entries read the fields they set. activate then gathers course and
 * account data, derives the archive name from a fresh session GUID and writes the three entries in
 * order. The helpers share mWriteFailed so activate can report any failed write. They also share
 * mSrcName, which createScreenFile extends with the video's extension before copyVideo uses it as
 * the entry name.
 */
package com.zentefen.utilities;

import android.content.Context;
import android.os.Build;

import com.zentefen.data.RecorderCourse;
import com.zentefen.model.MainManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.TimeZone;

public class RecorderXmlFactory {
	public static final String TAG = "Recorder";
	public final static int FILE_MULTIPLE = 5;
	public final static int FILE_LENGTH = 200000;
	
	private static final String SIR_HEIGHT = "height=\"";
	private static final String SIR_WIDTH = "width=\"";
	private static final String SIR_COURSE_TITLE = "<PROP name=\"CourseTitle\" value=\"";
	private static final String SIR_INSTRUCTOR_TITLE = "<PROP name=\"InstructorTitle\" value=\"";
	
	private static final String STR_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SESSION><HEAD><PROPS><PROP name=\"FormatVersion\" value=\"1.0\"/>";
	private static final String STR_DURATION = "<PROP name=\"Duration\" value=\"";
	private static final String STR_SESSION_DATE_TIME = "<PROP name=\"SessionDateTime\" value=\"";
	private static final String STR_TIME_ZONE = "<PROP name=\"TimeZone\" value=\"";
	private static final String STR_SESSION_GUID = "<PROP name=\"SessionGUID\" value=\"";
	private static final String STR_COURSE_GUID = "<PROP name=\"CourseGUID\" value=\"";
	private static final String STR_COURSE_ID = "<PROP name=\"CourseId\" value=\"";
	private static final String STR_INSTRUCTOR_ID = "<PROP name=\"InstructorId\" value=\"";
	private static final String STR_SESSION_TITLE = "<PROP name=\"SessionTitle\" value=\"";
	private static final String STR_CREATOR_VER = "<PROP name=\"CreatorApp\" value=\"AndroidTegRecorder\"/><PROP name=\"CreatorVer\" value=\"";
	private static final String STR_DRM_KEY = "<PROP name=\"DrmKey\" value=\"DRM_KEY_PLACEHOLDER\"";
	private static final String STR_RECORDING_MODE = "<PROP name=\"MultiAVStreams\" value=\"false\"/><PROP name=\"RecordingMode\" value=\"&lt;mobile os=&quot;Android&quot; app_ver=&quot;";
	private static final String STR_OS_MODE = "&quot; app_ver=&quot;";
	private static final String STR_TIME_LINE = "<TMLN time=\"0\" dur=\"";
	private static final String STR_SGMTS = "type=\"VideoAudio\"><SGMTS><SGMT inx=\"1\" type=\"VideoAudio\" fmt=\"";
	private static final String STR_SGMTS2 = "\" time=\"0\" dur=\"";

	private static final String STR_SEGMENT = "<SGMTS><SGMT inx=\"1\" type=\"Play\" tmln-id=\"0\" time=\"0\" dur=\"";
	private static final String STR_CONTROL = "</SGMTS></TMLN><DATA><CTRLS><CTRL id=\"Projector\"><LAYER z-order=\"1\" stream-id=\"Screen\" src=\"Projector/Screen.xml\"/></CTRL></CTRLS></DATA></SESSION>";
	private static final String STR_DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA id=\"Screen\" time=\"0\" stream=\"true\" dur=\"";
	private static final String STR_SGMT_END = "/></SGMT></SGMTS></DATA>";
	private static final String STR_SRC = "timer=\"true\" mute=\"false\" src=\"";
	private static final String STR_SMPL = "<SMPL inx=\"1\" time=\"0\" ftime=\"0\" dur=\"";

	private int mHeight;
	private int mWidth;
	private String mZipName;
	private String mTitle;
	private String mDuration;
	private String mTimeZone;

	private String mSessionDateTime;
	private String mCourseId;
	private String mCourseGUID;
	private String mInstructorId;
	private String mInstructorTitle;
	private String mCourseTitle;

	private String mSessionGUID;
	private String mSrcName = "Instructional";
	/**
	 * Reset at the start of each activate call and set by any helper whose write or closeEntry
	 * throws; activate turns it into its return value.
	 */
	private boolean mWriteFailed;

	private static final String SCREEN_FILE = "Screen";
	/***
	 * Fill duration of  class, request timezone 
	 * @param msecs 
	 */
	public void fillRecordingTime(long current, int msecs) {

		// The zone offset, daylight saving included, is taken from the default zone at the
		// recording time.
		mDuration = Integer.toString(msecs);
		// getOffset returns milliseconds east of UTC for that instant, so a zone in daylight
		// saving yields its summer offset.
		long diff = TimeZone.getDefault().getOffset(current);
		// Integer division truncates toward zero and drops minutes: 19800000 ms (+5:30) gives 5,
		// and -12600000 ms (-3:30) gives -3.
		int diffInHous = (int) (diff / (1000 * 60 * 60));
		// %+03d forces a sign and pads to three characters, so 5 becomes "GMT+05:00" and -1
		// becomes "GMT-01:00".
		mTimeZone = String.format("%s%+03d%s", "GMT", diffInHous, ":00");

		// The start time is already UTC.
		mSessionDateTime = Long.toString(current);
		Log.i(TAG,  "TimeZone" + mTimeZone + ", current " + System.currentTimeMillis() + ", timeUtc " + current);

	}

	public void fillRecordingDimension(int height, int width) {
		mHeight = height;
		mWidth = width;
	}

	private static final String SESSION_FILE = "Session";

	/***
	 * Fill Course information
	 * @param course
	 */
	private void fillSessionData(RecorderCourse course) {

		mCourseId = course.getID();
		mCourseGUID = course.getGuid();
		mCourseTitle = course.getName();
		
		// A new GUID is made on every call, so each activate produces a differently named archive
		// even for the same course and title.
		mSessionGUID = Globals.createGUID();
	}
	/***
	 * Fill Instructor information
	 */
	private void fillInstructorData(){
		// Instructor
		mInstructorId = MainManager.getInstance().getAccount().getUserID();
		mInstructorTitle = MainManager.getInstance().getAccount().getFriendlyName();
	}

	/***
	 * Create zip name
	 * @param sessionTitle
	 */
	private void fillZipName(String sessionTitle) {
		String zipTitle = null;
		mTitle = sessionTitle;
		// The raw title is kept in mTitle for getTitle, while only the converted form goes into
		// the file name.
		zipTitle = Globals.createNanHtmlName(sessionTitle);
		// Relies on mSessionGUID, which is why activate calls fillSessionData before fillZipName.
		mZipName = "Class_" + zipTitle + "_" + mSessionGUID + ".zip";
	}

	private static final String SRC_DEFAULT_NAME = "Instructional";

	/***
	 * Create Zip file by video stream, course and sessionTitle
	 * @param videoInput
	 * @param course
	 * @param sessionTitle
	 * @param pathName
	 * @return true if the zip file was written
	 */
	public boolean activate(InputStream videoInput, RecorderCourse course,
			String sessionTitle, String pathName) {

		boolean ok = false;
		mWriteFailed = false;
		fillSessionData(course);
		fillInstructorData();
		fillZipName(sessionTitle);

		ZipOutputStream zosClass = null;
		BufferedOutputStream output = null;

		// Only FileNotFoundException is caught here. The helpers log their own errors and set
		// mWriteFailed, so ok also shows that every write succeeded.
		try {
			// Create zip file
			final String out = Globals.getDir(6) + "/"
					+ mZipName;
			output = new BufferedOutputStream(new FileOutputStream(out));
			zosClass = new ZipOutputStream(output);
			
			// Entries are deflated at level 0, so the XML and video bytes go into the archive
			// uncompressed.
			zosClass.setLevel(Deflater.NO_COMPRESSION);
			// The order matters: createScreenFile sets mSrcName from the video path, and copyVideo
			// then uses that name for the video entry.
			createSessionFile(zosClass, "Class");
			createScreenFile(zosClass, "Class/Projector",pathName );
			copyVideo(zosClass, videoInput, "Class/Projector");

			ok = !mWriteFailed;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "RXF: activate ", e);
		}  finally {
			try {
				if (zosClass != null) {
					// Closing the zip stream writes its central directory, so a failure here
					// leaves an unusable archive and turns ok back to false.
					zosClass.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				ok = false;
				Log.v(TAG, "ZipOutputStream.close", e);
			}
		}

		return ok;
	}
	/***
	 * Copy Class.zip from the assets into the local directory
	 * @param context
	 */
	public void copyClassZip(Context context) {
		Globals.blockSleepMode(true);
		OutputStream out = null;
		InputStream in = null;
		try {
			in = context.getAssets().open("Class.zip");
			byte[] buffer = new byte[4096];
			File srcFile = new File(Globals.getDir(6), "Class.zip");
			// An existing copy is never overwritten, so the copy happens only once per install
			// directory.
			if (srcFile.exists()) {
				return;
			}
			try {
				out = new FileOutputStream(srcFile);
			} catch (FileNotFoundException e1) {
				Log.e(TAG, "RXF: copyClassZip1", e1);
				return;
			}
			BufferedOutputStream bout = new BufferedOutputStream(out, 4096);
			int readCount = 0;
			// read returns -1 at the end of the asset; the loop stops on any non-positive count.
			while ((readCount = in.read(buffer, 0, buffer.length)) > 0) {
				bout.write(buffer, 0, readCount);
			}
			bout.flush();

			bout.close();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "RXF: copyClassZip2", e);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {
					Log.v(TAG, "fileOutputStream", e2);
				}
				// A failed copy removes the partial file so the existence check above does not
				// later accept it as complete.
				new File(Globals.getDir(6), "Class.zip").delete();
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.v(TAG, "fileOutputStream", e);
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.v(TAG, "inputStream", e);
			}
			// Runs on every path, including both early returns, so the sleep block set at the
			// start is always lifted.
			Globals.blockSleepMode(false);
		}
	}

	/**
	 * Writes Session.xml as one XML document: the HEAD properties first, then a TMLN element with
	 * one segment and the control that points at Projector/Screen.xml.
	 */
	private void createSessionFile(ZipOutputStream zosClass, String directory) {
		ZipEntry zipEntry;

		try {
			zipEntry = new ZipEntry(directory + "/"
					+ SESSION_FILE + ".xml");
			Log.d(TAG, "RXF: append: " + zipEntry.getName());

			zosClass.putNextEntry(zipEntry);

			zosClass.write(String.format("%s", STR_FORMAT).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_DURATION, mDuration).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_SESSION_DATE_TIME,
					mSessionDateTime).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_TIME_ZONE, mTimeZone).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_SESSION_GUID, mSessionGUID).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_COURSE_GUID, mCourseGUID).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_COURSE_ID, mCourseId).getBytes());

			zosClass.write(String.format("%s%s\"/>", STR_INSTRUCTOR_ID, mInstructorId).getBytes());
			// The title comes from the recorder manager rather than from activate's sessionTitle
			// argument.
			String sessionTitle = Globals.createNanFileName(MainManager.
					getInstance().getRecorderManager().getSessionTitle());
			// Unlike the course and instructor titles, '&' and apostrophes are removed here rather
			// than escaped.
			sessionTitle = sessionTitle.replaceAll("&", "");
			sessionTitle = sessionTitle.replaceAll("'", "");
			zosClass.write(String.format("%s%s\"/>", STR_SESSION_TITLE, sessionTitle).getBytes());

			// '&' must be escaped first so the other entities are not escaped twice
			mCourseTitle=mCourseTitle.replaceAll("&", "&#38;");
			mCourseTitle=mCourseTitle.replaceAll("\"", "&#34;");
			mCourseTitle=mCourseTitle.replaceAll("<", "&#60;");
			mCourseTitle=mCourseTitle.replaceAll(">", "&#62;");
			zosClass.write(String.format("%s%s\"/>", SIR_COURSE_TITLE, mCourseTitle).getBytes());
			// String.valueOf turns a null friendly name into the text "null" instead of throwing.
			String instructorTitle = String.valueOf(mInstructorTitle).replaceAll("&", "&#38;")
					.replaceAll("\"", "&#34;").replaceAll("<", "&#60;").replaceAll(">", "&#62;");
			zosClass.write(String.format("%s%s\"/>", SIR_INSTRUCTOR_TITLE,
					instructorTitle).getBytes());


			zosClass.write(String.format("%s%s\"/>", STR_CREATOR_VER, Globals.getVersion(false)).getBytes());
			zosClass.write(String.format("%s/>", STR_DRM_KEY).getBytes());
			// The RecordingMode value is itself markup, so it is written entity-encoded inside the
			// attribute; this write also closes PROPS and HEAD.
			zosClass.write(String.format("%s%s%s%s%s", STR_RECORDING_MODE,
					Globals.getVersion(false), STR_OS_MODE, Build.VERSION.RELEASE, "&quot;&gt;\"/></PROPS></HEAD>")
					.getBytes());
			// Leaves TMLN open; STR_CONTROL closes it after the segment.
			zosClass.write(String.format("%s%s\">", STR_TIME_LINE, mDuration).getBytes());
			zosClass.write(String.format("%s%s\"/>", STR_SEGMENT, mDuration).getBytes());

			zosClass.write(String.format("%s", STR_CONTROL).getBytes());
		} catch (Exception e) {
			mWriteFailed = true;
			Log.e(TAG, "RXF: createSessionFile", e);
		}
		// closeEntry runs even after a write failure so the zip stream can still accept the next
		// entry.
		try {
			zosClass.closeEntry();
		} catch (IOException e) {
			mWriteFailed = true;
			Log.e(TAG, "RXF: createSessionFile", e);
		}

	}

	/**
	 * Writes the Screen.xml stream description: total duration, the video format taken from the
	 * file extension, frame size, and one sample whose src names the video entry.
	 */
	private void createScreenFile(ZipOutputStream zosClass, String directory, String pathName) {
		ZipEntry zipEntry;
		try {
			zipEntry = new ZipEntry(directory + "/" + SCREEN_FILE + ".xml");
			Log.d(TAG, "RXF: append: " + zipEntry.getName());

			zosClass.putNextEntry(zipEntry);

			String ext = "UK";
			// For "rec.mp4", ext is "mp4" and mSrcName becomes "Instructional.mp4", which is both
			// the src written below and the entry name copyVideo uses. A path with no dot keeps
			// ext "UK" and leaves mSrcName as is.
			int dot = pathName.lastIndexOf('.');
			if (dot != -1) {
				ext = pathName.substring(dot + 1);
				mSrcName = mSrcName + '.' + ext;
			}

			zosClass.write(String
					.format("%s%s\" %s%s%s%s\" ", STR_DATA, mDuration, STR_SGMTS, ext, STR_SGMTS2,
							mDuration).getBytes());
			// Width and height come from fillRecordingDimension; if it was never called both are
			// 0.
			zosClass.write(String.format("%s%d\" %s%d\">", SIR_WIDTH, mWidth, SIR_HEIGHT, mHeight)
					.getBytes());

			zosClass.write(String.format("%s%s\" %s%s\" %s", STR_SMPL, mDuration, STR_SRC, mSrcName,
					STR_SGMT_END).getBytes());

		} catch (Exception e) {
			mWriteFailed = true;
			Log.e(TAG, "RXF: createScreenFile1", e);
		}
		try {
			zosClass.closeEntry();
		} catch (IOException e) {
			mWriteFailed = true;
			Log.e(TAG, "RXF: createScreenFile2", e);
		}
	}

	/**
	 * Streams the video into the archive in 16 KB chunks under directory/mSrcName. The input is
	 * read to its end but not closed here, so the caller keeps ownership of it.
	 */
	private void copyVideo(ZipOutputStream zosClass, InputStream videoInput , String directory) {
		ZipEntry zipEntry;
		byte[] buffer = new byte[16384];
		int readCount;

		// With null input no video entry is added, and the archive holds only the two XML entries.
		if (videoInput != null) {
			try {
				zipEntry = new ZipEntry(directory + "/" + mSrcName);
				Log.i(TAG, "RXF: copyVideo append: " + zipEntry.getName());

				zosClass.putNextEntry(zipEntry);
				int total = 0;
				while ((readCount = videoInput.read(buffer)) != -1) {
					zosClass.write(buffer, 0, readCount);
					total += readCount;
				}
				Log.i(TAG, "RXF: copyVideo appended: " + zipEntry.getName() + ", bytes " + total + " done");
			} catch (Exception e) {
				mWriteFailed = true;
				Log.e(TAG, "RXF: copyClassZip3", e);
			}
		}
		try {
			zosClass.closeEntry();
		} catch (IOException e) {
			mWriteFailed = true;
			Log.e(TAG, "RXF: createScreenFile", e);
		}
	}


	/**
	 * Returns the archive's size in bytes on disk, read from the file rather than tracked during
	 * writing; File.length gives 0 if the file is absent.
	 */
	public int  getNumberSegment() {
		File file =new File(Globals.getDir(6),mZipName);
		return (int)file.length();
	}

	public String getZipName() {
		// Null until activate has run fillZipName.
		return mZipName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSessionGUID() {
		// Null until activate has run; a later activate call replaces it with a new GUID.
		return mSessionGUID;
	}

}
