/*
 * Receives model events from communication responses and routes them to the managers owned by
 * MainManager and to the GUI listener. The listener may be null, so every GUI call checks it
 * first. In Paam mode, course and session events end in CourseSessionsManager.setSessions, which
 * plays the chosen session. Recorder events form a chain: upload properties start an upload, state
 * events report its outcome, and recorderUploadCompleteEvent reloads the recorder on a background
 * thread when connectivity allows. The static sUploadFileName carries the last uploaded recording
 * id until it is read.
 */
package com.zentefen.model;

import android.os.Build;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Account;
import com.zentefen.data.Bookmark;
import com.zentefen.data.BookmarkResponse;
import com.zentefen.data.ClosedCaption;
import com.zentefen.data.Course;
import com.zentefen.data.Curriculum;
import com.zentefen.data.RecorderCourse;
import com.zentefen.data.Session;
import com.zentefen.data.UploadProperties;
import com.zentefen.gui.GuiEventListener;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.List;
import java.util.Map;

public class InfostructureHandler implements ModelHandler {
	
	private static final String RECORDER = "Recorder";
	private MainManager mMainManager;
	/**
	 * Static, so the id outlives this instance; set on each successful upload and cleared by
	 * getAndResetUploadFileName.
	 */
	private static String sUploadFileName;

	public InfostructureHandler(MainManager mainManager) {
		mMainManager = mainManager;
	}

	@Override
	public void accountEvent(Account account) {
		mMainManager.getAccountManager().setAccountData(account);		
	}

	@Override
	public void refreshGui() {
		// Full refresh with no text.
		refreshGui(Refresh.ALL, null);
	}
	
	@Override
	public void refreshGui(Refresh refresh, String text) {
		GuiEventListener guiListener = mMainManager.getGuiListener();
		if(guiListener != null){
			guiListener.refresh(refresh, text);
		}		
	}

	@Override
	public void coursesListEvent( List<Course> coursesList, Map<String,Session> sessionsHash, String lastSyncTime) {
		mMainManager.getSessionManager().setCoursesList(coursesList, sessionsHash, lastSyncTime);
		mMainManager.getSessionManager().updateProgress(100);
		if(mMainManager.getAccount().isPaamMode()){
			String paamCourseGuid = mMainManager.getAccount().getPaamCourseGuid();
			for (Course course : coursesList) {
				if(course.getGuid().equals(paamCourseGuid)){
					mMainManager.getCourseSessionsManager().setSessions(course.getSessions());	
					return;
				}
			}
			communicationErrorEvent(20);
		}
		for (Course course : MainManager.getInstance().getSessionManager().getCoursesList()) {
			for(int i=0; i<course.getWebcastSessions().size(); i++){
		    	Session sessionWebcast = course.getWebcastSession(i);
				MainManager.getInstance().getSessionManager().getWebcastState( sessionWebcast );
			}
		}
	}

	@Override
	public void sessionsEvent(List<Course> coursesList, List<Session> sessions, Map<String, Session> sessionsHash) {
		if(mMainManager.getAccount().isPaamMode()){
			mMainManager.getSessionManager().setCoursesList(coursesList, sessionsHash, null);
			mMainManager.getCourseSessionsManager().setSessions(sessions);
		}
	}

	@Override
	public void webcastStateEvent(String sessionGuid, String state) {
		// Only these three states remove a session. The labeled break stops both loops after the
		// first matching guid, so no further index is read after removeWebcastSession.
		if( "Stopped".equals(state) || "Error".equals(state) || "NotFound".equals(state) ){
			coursesLoop:
			for (Course course : mMainManager.getSessionManager().getCoursesList()) {
				for(int i=0; i<course.getWebcastSessions().size(); i++){ 
			    	Session sessionWebcast = course.getWebcastSession(i);
			    	if( sessionWebcast.getGuid().equals(sessionGuid) ){
			    		course.removeWebcastSession(i);
						MainManager.getInstance().setNotify(3, null, sessionWebcast);
						Log.d("webcastStateEvent", "course.removeWebcastSession");
			    		break coursesLoop;
			    	}
				}
				
			}
		}
		// Runs for every state; the text is guid and state joined by a comma, such as
		// "abc,Stopped".
		refreshGui(Refresh.WEBCAST_STATE, sessionGuid + "," + state);
	}

	@Override
	public void curriculumsEvent(Curriculum[] curriculums) {
		mMainManager.getCurriculumManager().setCurriculums(curriculums);
		refreshGui(Refresh.CURRICULUM, "");
	}

	@Override
	public void connectEvent(boolean isSuccess) {
		GuiEventListener guiListener = mMainManager.getGuiListener();
		if(guiListener != null){
			guiListener.onCommunicationCompleted(GuiEventListener.Event.CONNECT, isSuccess);
		}
	}

	@Override
	public void communicationErrorEvent(int connectionErrorState) {
		// Code 17 is never passed to the GUI.
		if( connectionErrorState != 17 ){
			GuiEventListener guiListener = mMainManager.getGuiListener();
			if(guiListener != null){
				guiListener.onCommunicationError(connectionErrorState);
			}			
		}
	}

	@Override
	public void recorderCreateEvent(String recorderGuid) {
		mMainManager.getVideoCollector().sendGetRecorderParameterAws(recorderGuid);
		mMainManager.getRecorderRecordsManager().setLineOpen();
	}
	
	@Override
	public void recorderCourseEvent(List<RecorderCourse> recorderCoursesListOrg, boolean isValid) {
		List<RecorderCourse> recorderCoursesList = recorderCoursesListOrg;
		
		if(recorderCoursesList == null){
			recorderCoursesList = mMainManager.getRecorderManager().createRecorderCourses();
		}
		mMainManager.getRecorderManager().setRecorderCourseList(recorderCoursesList); 
		refreshGui(Refresh.RECORDING_COURSES, "");
	}

	@Override
	public void recorderUploadEventAws(UploadProperties uploadProperties) {
		// The state notification comes first; the properties are stored before the upload starts.
		mMainManager.getRecorderUploaderManager().notifyRecordingState("Uploading");
		mMainManager.getRecorderRecordsManager().setUploadProperties(uploadProperties);
		mMainManager.getRecorderUploaderManager().uploadRecordingAws(uploadProperties);
	}
	
	@Override
	public void recorderUploadCompleteEvent(int state, final boolean longWait) {
		mMainManager.getRecorderUploaderManager().setState(state);
		boolean isWifiSettings = mMainManager.getAccount().getRecordingWifiSetting();
		if( (isWifiSettings && ConnectivitySample.isWifiConnectted()) || 
				((isWifiSettings == false) && ConnectivitySample.isConnected()) ){
			
	        new Thread(new Runnable() {
				public void run() {
		        	mMainManager.getRecorderRecordsManager().loadRecorder(longWait);
				}
			}).start();
		}
	}
	
	@Override
	public void recorderStateEvent(String recorderState, String recordingId, boolean completionStatus) {
		Log.d(RECORDER, "IH:  recorderState " + recorderState + ", name " + recordingId + ", isSuccess " + completionStatus);

		if(recorderState == "recorder put completed"){
			if(completionStatus){
				if(mMainManager.getRecorderUploaderManager().notifyUploadedCompleted() == false ){
					recorderUploadCompleteEvent(4, true);
				}
			}else{
				if( mMainManager.getRecorderRecordsManager().isLastActivation() ){
					String recordingState = "UploadingError";
					mMainManager.getRecorderUploaderManager().notifyRecordingState(recordingState);
					Globals.onFlurryEvent("Recorder","fail",Build.DEVICE);		
				}
				recorderUploadCompleteEvent(4, true);
			}
		}else if(recorderState == "Uploaded"){
			if(completionStatus){
				mMainManager.setNotify(4, "Recording - " + mMainManager.getRecorderUploaderManager().getTitle(), null);
				mMainManager.getRecorderRecordsManager().delete(recordingId, true);
				Globals.onFlurryEvent( RECORDER, "succeed", "");
				refreshGui(Refresh.UPLOAD, "");
				recorderUploadCompleteEvent(5, false);
				sUploadFileName = recordingId;
			}else{
				mMainManager.getRecorderRecordsManager().increaseLineCounter();
				recorderUploadCompleteEvent(4, true);	
			}		
		}
	}
	
	/**
	 * Each id is returned once; later calls return null until another upload succeeds.
	 */
	public static String getAndResetUploadFileName() {
		String tempFileName = sUploadFileName;
		sUploadFileName = null;
		return tempFileName; 
	}

	@Override
	public void bookmarkEvent(String sessionGuid, List<BookmarkResponse> bookmarksResponse) {
		mMainManager.getBookmarkManager().sent(bookmarksResponse);
		mMainManager.getBookmarkManager().getSessionBookmarks(sessionGuid);
	}

	@Override
	public void sessionBookmarkEvent(String sessionGuid, List<Bookmark> bookmarksList) {
		GuiEventListener guiListener = mMainManager.getGuiListener();
		if(guiListener != null){
			guiListener.sessionBookmarks(sessionGuid, bookmarksList);
		}
	}

	@Override
	public void closedCaptionEvent( String sessionId, List<ClosedCaption> ccList) {
		GuiEventListener guiListener = mMainManager.getGuiListener();
		if(guiListener != null){
			guiListener.closedCaptions(sessionId, ccList);
		}
	}

	@Override
	public void advancedSettingsEvent(String limitRecordingTime) {
		mMainManager.getAdvancedSettingsManager().setLimitRecordingTime(limitRecordingTime);
	}
	
	@Override
	public void mobileConfigurationEvent(String customerName, String userFriendlyName, boolean isInstructor, String userMessage, String accessOptions, String helpDeskEmail, String copyrightYear, String caliperUrl){
		mMainManager.getmMobileConfigurationManager().setCustomerName(customerName);
		mMainManager.getmMobileConfigurationManager().setUserFriendlyName(userFriendlyName);
		mMainManager.getmMobileConfigurationManager().setIsInstructor(isInstructor);
		mMainManager.getmMobileConfigurationManager().setUserMessage(userMessage);
		mMainManager.getmMobileConfigurationManager().setAccessOptions(accessOptions);
		mMainManager.getmMobileConfigurationManager().setHelpDeskEmail(helpDeskEmail);
		mMainManager.getmMobileConfigurationManager().setCopyrightYear(copyrightYear);
		mMainManager.getmMobileConfigurationManager().setCaliperUrl(caliperUrl);
	}
}
