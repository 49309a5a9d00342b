/*
 * Requests a course's sessions through the SOAP engine and, in Paam mode, picks the account's Paam
 * session from the returned list, saves it as JSON in paam_session.dat and launches a player for
 * it. activatePaamSession restores that saved session from the same file and plays it again if its
 * guid matches. Both paths end in chooseChapter, which checks the download center for a fully
 * downloaded copy and starts VideoPlayerActivity or SlidesPlayerActivity for result on the
 * MainManager context, which must be a FragmentActivity. mPaamSession is set only by
 * activatePaamSession.
 */
package com.zentefen.model;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.session.SessionsRequestAws;
import com.zentefen.communication.rest.session.SessionsResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.gui.SlidesPlayerActivity;
import com.zentefen.gui.VideoPlayerActivity;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public class CourseSessionsManager extends TransactionGateway {

	private static final String TAG = "CourseSessionsManager";
	private Session mPaamSession;
	
	public CourseSessionsManager(SoapEngine soapEngine, ModelHandler modelHandler) {
		super(soapEngine, modelHandler);
	}
	
	/** get getSessions request */
    public void getCourseSession(String courseGuid, String sessionGuid, boolean includeSessions) {
		// The last two request arguments are fixed at false and 0L; the response gets the model
		// handler and course guid so the reply is delivered back through the model handler.
		Request request = new SessionsRequestAws(courseGuid,  sessionGuid, includeSessions, false, 0L);
		Response sessionsResponse = new SessionsResponseAws(mModelHandler, courseGuid);
		mSoapEngine.sendRequest(request, sessionsResponse);
    }

	/**
	 * Only acts in Paam mode. The first session whose guid equals the account's Paam session guid
	 * is saved and played, and the method returns at once.
	 */
	public void setSessions(List<Session> sessionsList) {
		if(MainManager.getInstance().getAccount().isPaamMode()){
			String sessionGuid = MainManager.getInstance().getAccount().getPaamSessionGuid();
			for (Session session : sessionsList) {
				if(session.getGuid().equals(sessionGuid)){
					savePaamSession(session);
					chooseChapter(MainManager.getInstance().getAccount().getPaamCourseGuid(), session);
					return;
				}
			}
			// Reached only when no session matches, which includes an empty list.
			mModelHandler.communicationErrorEvent(20); 
		}
	}

	/**
	 * Overwrites any earlier file; errors are only logged, so setSessions still goes on to play
	 * the session when saving fails.
	 */
	private void savePaamSession(Session session) {
		OutputStream outputStream = null;
		try{
			File path = Globals.getDir(0);
			File file = new File(path, "/paam_session.dat");

			outputStream = new FileOutputStream(file);
			outputStream.write(session.toJson().getBytes());
		}catch(Exception e){
			Log.e(TAG, "save" + e.getMessage());
		}finally{
			try{
				if(outputStream!=null){
					outputStream.close();
				}
			}catch(IOException e){Log.v(TAG, "outputStream", e);}
		}		
	}

	/**
	 * Returns false when the file is missing or does not parse (the exception is caught) or when
	 * the stored guid differs; otherwise returns chooseChapter's result. mPaamSession is replaced
	 * even on a guid mismatch.
	 */
	public boolean activatePaamSession(String courseGuid, String sessionGuid){
		InputStream inputStream = null;
		try {
			String fileName="/paam_session.dat";
			File path = Globals.getDir(0);
			File file = new File(path, fileName);			
			// The buffer is sized from the file length; the read count is used only in the log
			// line.
			byte[] buf=new byte[(int)file.length()];
			inputStream = new FileInputStream(file);
			int count = inputStream.read(buf);
			String json = new String(buf);
			JSONObject jSession = new JSONObject(json);
			mPaamSession = new Session(jSession);

			if(!mPaamSession.getGuid().equals(sessionGuid)){
				return false;
			}
			Log.i(TAG, "lose session " + sessionGuid + ", read " + count);
			return chooseChapter(courseGuid, mPaamSession);

		} catch (Exception e) {
			Log.w(TAG, "save", e);
		}finally{
			try{
				if(inputStream!=null){
					inputStream.close();
				}
			}catch(IOException e){Log.v(TAG, "inputStream", e);}
		}

		return false;
	}
	
	/**
	 * Returns true only when a video session is launched; a slides launch returns false, and an
	 * empty URL reports error 19 and returns false without launching anything. The start time is
	 * always 0.
	 */
	public boolean chooseChapter(String courseGuid, Session session) {
		boolean playState = true;
		String playUrl = session.getUrl(); 
		int startTimeMsec = 0;
		
		if( playUrl.isEmpty() ){
			Log.i(TAG,"url.isEmpty");
			MainManager.getInstance().getGuiListener().onCommunicationError(19);
			playState = false;
		}else{
			Log.d(TAG, "SlidePlay " + playUrl + ", startTimeMsec " + startTimeMsec + ", course " + courseGuid + ", session " + session.getGuid());

			boolean fileDownloaded = false;
			// A cached file counts as downloaded only when it is whole; with no cache entry the
			// "buffer" extra is false.
			SessionFile sessionFile = SessionDownloadCenter.getInstance().getSessionFile(playUrl);
			if(sessionFile != null){
				fileDownloaded = sessionFile.isWhole();
			}
			
			Intent intent;
			if(session.isVideo()){
				intent = new Intent(MainManager.getInstance().getContext(), VideoPlayerActivity.class);
				// Reset before each video launch.
				VideoPlayerActivity.resetRunCounter();
			}else{
				intent = new Intent(MainManager.getInstance().getContext(), SlidesPlayerActivity.class);			
				playState = false;
			}

			intent.putExtra("url", playUrl);
			intent.putExtra("startTimeMsec", startTimeMsec);
			intent.putExtra("courseGuid", courseGuid);
			intent.putExtra("sessionGuid", session.getGuid());
			intent.putExtra("buffer", fileDownloaded);
									 
			((FragmentActivity)MainManager.getInstance().getContext()).startActivityForResult(intent, 21);
			Globals.onFlurryEvent("Play", "","from C15");
		}
		return playState;
	}

	public Session getPaamSession() {
		return mPaamSession;
	}
}
