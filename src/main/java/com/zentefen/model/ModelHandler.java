/*
 * Declares the callbacks through which the communication layer reports results and state changes
 * to the model, with one method per kind of result. It also holds the Refresh tags used to say
 * what the GUI should redraw. Implementations receive parsed data objects as parameters.
 */
package com.zentefen.model;

import com.zentefen.data.Account;
import com.zentefen.data.Bookmark;
import com.zentefen.data.BookmarkResponse;
import com.zentefen.data.ClosedCaption;
import com.zentefen.data.Course;
import com.zentefen.data.Curriculum;
import com.zentefen.data.RecorderCourse;
import com.zentefen.data.Session;
import com.zentefen.data.UploadProperties;

import java.util.List;
import java.util.Map;

// interface between upper layer (model) and the lower layer(communication and helpers)
// all notify events comes from the communication layer to the handler
public interface ModelHandler {
	
		/**
		 * Interface fields are implicitly static and final, so this value is shared by every
		 * implementation.
		 */
		public static final String RECORDER_PUT_COMPLETED = "recorder put completed";
		
		/**
		 * Names which part of the GUI, or which connection, transfer or recording state, a
		 * refreshGui call concerns.
		 */
		static public enum Refresh {
			ALL,
			CURRICULUM,			COURSES,			CHAPTERS,						SEARCH, 
			UPLOAD,				UPLOAD_PROGRESS,	DOWNLOAD, 						BOOKMARKS,
			LOG_NEW_VIEWING,	LOG_PLAYBACK_EVENT,	SEND_EMAIL, 					CONNECTION_LOST,
			CONNECTION_FOUND,	RECORDING_COURSES,	CHOSE_CHAPTER,					BOOKMARK_FRAGMENT,
			BOOKMARK_CHOSEN,	BOOKMARK_DELETE, 	CURRICULUM_REQUEST, 			WEBCAST,
			LOGOUT_REGISTER_DEVICE,	WEBCAST_STATE,	WATCH_LATER,					DELETE_SESSION,
			DISMISS_PROGRESS}

		public void coursesListEvent( List<Course> myCourses, Map<String, Session> chapters, String guid);
		public void sessionsEvent(List<Course> courseList, List<Session> sessionList, Map<String, Session> chapters);
		/**
		 * The two-argument form carries a Refresh tag and a message; the no-argument form carries
		 * neither.
		 */
		public void refreshGui(Refresh refreshAction, String msg);
		public void refreshGui();
		public void bookmarkEvent(String sessionGuid, List<BookmarkResponse> bookmarkResponseList );
		public void closedCaptionEvent(String sessionGuid, List<ClosedCaption> closedCaptionList );
		public void communicationErrorEvent(int errCode);
		public void curriculumsEvent(Curriculum [] curr);
		public void accountEvent(Account account);
		
		public void recorderUploadEventAws(UploadProperties uploadProperties);
		/**
		 * Reports the end of the upload identified by id, with isSuccess false on failure.
		 */
		public void recorderUploadCompleteEvent(int id,boolean isSuccess);
		public void recorderStateEvent(String courseGuid, String webcastGuid, boolean isStarted);
		public void recorderCreateEvent(String webcastGuid );
		public void webcastStateEvent(String courseGuid, String webcastGuid);
		public void sessionBookmarkEvent(String sessionGuid, List<Bookmark> bookmarkList );
		public void connectEvent(boolean connect);
		public void recorderCourseEvent(List<RecorderCourse> recorderCourseList, boolean isClearCache);
		public void advancedSettingsEvent(String customerName);
		/**
		 * Delivers all eight mobile configuration values in one call, in the same order as the
		 * fields of MobileConfigurationManager.
		 */
		public void mobileConfigurationEvent(String copyrightyear, String AccessOptions, boolean isInstructor,
				String userMessage,String helpDeskEmail,String caliperUrl,String customerName,String userFriendlyName);

}
