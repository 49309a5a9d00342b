/*
 * Handles taps on notification actions. The intent's action string carries an action name and a
 * session id, split at the first comma. "WATCH NOW" and "WEBCAST" open a player. With no GUI
 * listener in MainManager, startProgramAndRecording relaunches the splash screen with extras
 * naming the session; otherwise startRecording starts the video or slides player directly. "WATCH
 * LATER" marks the session for later, and the four media actions go to the GUI listener or,
 * without one, stop the status bar player service. The notification manager is cached in a static
 * field shared by every receiver instance.
 */
package com.zentefen.gui2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.gui.GuiEventListener;
import com.zentefen.gui.R;
import com.zentefen.gui.SlidesPlayerActivity;
import com.zentefen.gui.SplashActivity;
import com.zentefen.gui.VideoPlayerActivity;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "NotificationBroadcastReceiver";

	private static NotificationManager mNotificationManager;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// the action string has the form "<action>,<session id>"
		final String actionSessionId = intent.getAction();
		
		// For example "WEBCAST,abc,def" gives action "WEBCAST" and sessionId "abc,def". An action
		// string with no comma makes indexOf return -1, and substring then throws.
		final String action = actionSessionId.substring(0, actionSessionId.indexOf(","));
		final String sessionId = actionSessionId.substring(actionSessionId.indexOf(',') + 1, actionSessionId.length());

		Log.d(TAG, "action " + action + ", sessionId " + sessionId);
		
		if (mNotificationManager == null) {
			// Fetched on the first broadcast only and reused afterwards, since the field is
			// static.
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// If need to run Player but MainManager instance is null then create
		// new
		if (MainManager.getInstance() == null) {
			// The branches below call getInstance() without a context, so the context form is
			// called first when no instance exists yet.
			MainManager.getInstance(context);
		}
		
		if (action.equals("WATCH NOW")) {
			
			// cancel the notification
			mNotificationManager.cancel((sessionId == null ? 0 : sessionId.hashCode()));
			
			// Start Player for session if was selected "Watch now" link in
			// topic_playing notification
			if (MainManager.getInstance().getGuiListener() == null) {
				// run the slide player from application
				Log.i(TAG, "start the program from notification with session " + sessionId);
				// With no GUI listener registered, the player is reached through SplashActivity
				// instead of being started from this receiver.
				startProgramAndRecording(sessionId, false);
			} else {
				// run the Player from already run application
				final Session session = MainManager.getInstance().getSessionManager().getSession(sessionId);
				
				startRecording(session, false);
			}

			// Collapses the notification shade once the action has been handled.
			Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(it);
			
		} else if (action.equals("WATCH LATER")) {

			// cancel the notification
			mNotificationManager.cancel((sessionId == null ? 0 : sessionId.hashCode()));
			
			final Session session = MainManager.getInstance().getSessionManager().getSession(sessionId);
			// An unknown id is only logged. A session already marked is left alone, so there is no
			// second entry, toast or analytics event.
			if (session == null) {
				Log.w(TAG, "Try to activate non exist session " + sessionId);
			} else if (!session.isWatchLater()){
				MainManager.getInstance().getWatchLaterManager().addWatchLater(session);
				final Toast toast = Toast.makeText(MainManager.getInstance().getContext(),
						MainManager.getInstance().getContext().getResources().getText(R.string.Add_Watch_Later), Toast.LENGTH_SHORT);
				toast.show();
				if (MainManager.getInstance().getGuiListener() != null) {
					// Redraws the curriculum so the new watch-later mark becomes visible.
					MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.CURRICULUM, null);
				}
				
				Globals.onFlurryEvent("WATCH LATER", "", "");

			}

			Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(it);
			
		} else if (action.equals("WEBCAST")) {
			
			// cancel the notification
			mNotificationManager.cancel((sessionId == null ? 0 : sessionId.hashCode()));
			
			// the session id has the form "<course guid>,<session guid>"
			final String courseGuid = sessionId.substring(0, sessionId.indexOf(","));
			// A second split at the first comma: "abc,def" gives course guid "abc" and session
			// guid "def".
			final String sessionGuid = sessionId.substring(sessionId.indexOf(',') + 1, sessionId.length());
			
			if (MainManager.getInstance().getGuiListener() != null) {
				// run the Player from already run application
				final Course course = MainManager.getInstance().getSessionManager().getCourse(courseGuid);
				// Linear search of the course's webcast sessions. If no guid matches, nothing is
				// started.
				for (Session session : course.getWebcastSessions()) {
					if (session.getGuid().equals(sessionGuid)) {
						
						startRecording(session, true);
						
						break;
					}
				}
			} else {
				// run the slide player from application
				Log.i(TAG, "start the program from notification with webcast " + sessionId);
				// Only the session guid is passed on; the course guid is dropped on this path.
				startProgramAndRecording(sessionGuid, true);
			}

		} else if (action.equals("action_previous") || action.equals("action_play") || action.equals("action_pause") || action.equals("action_next")) {

			// check the player already run
			if (MainManager.getInstance().getGuiListener() == null) {
				// Media buttons have nowhere to go without a GUI listener. The service is told to
				// stop, and the method returns before the final log line.
				Intent i = new Intent(context, StatusBarPlayerService.class);
				i.setAction("action_stop");
				context.startService(i);
				return;
			} else {
				// The part after the comma is handed over together with the media action name.
				MainManager.getInstance().getGuiListener().action(sessionId, action);
			}
		}
		
		Log.i(getClass().getName(), "notification finish");
		
	}
	
	
	/**
	 * The extras tell the splash screen to open the player for this guid. FLAG_ACTIVITY_NEW_TASK
	 * lets the launch happen from the context MainManager holds.
	 */
	private void startProgramAndRecording(final String sessionGuid, final boolean isWebcast) {
		Context context = MainManager.getInstance().getContext();
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("RunPlayer", true);
		intent.putExtra("sessionGuid", sessionGuid);
		intent.putExtra("isWebcast", isWebcast);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	
	/**
	 * Returns false when the session or its course guid is missing, or its URL is empty; these are
	 * reported to the GUI listener with codes 20 and 19. It also returns false after launching the
	 * slides player, and true only after launching the video player.
	 */
	protected boolean startRecording(final Session session, final boolean isWebcast) {

		boolean ret = true;
		
		final Context context = MainManager.getInstance().getContext();
		final GuiEventListener guiListener = MainManager.getInstance().getGuiListener();

		if (session == null || session.getCourseGuid() == null) {
			Log.w(TAG, session == null ? "session is null" : "course GUID " + session.getCourseGuid() + ", session " + session);
			guiListener.onCommunicationError(20);
			ret = false;
		} else {
			// Call for the player (a video or slides)
			String url = session.getUrl();
			if (url.isEmpty()) {
				Log.w(TAG, "url.isEmpty for session " + session);
				guiListener.onCommunicationError(19);
				ret = false;
			} else {
				// Playback started from a notification always begins at zero.
				int startTimeMsec = 0;
				Log.d(TAG, "SlidePlay " + url + ", startTimeMsec " + startTimeMsec + ", course " + session.getCourseGuid() + ", session " + session.getGuid());

				// check if downloading or available
				final SessionFile sessionFile = SessionDownloadCenter.getInstance().getSessionFile(url);
				boolean isBuffered = false;
				// Buffered is true only when the download center has a file for this URL and
				// isWhole() reports it complete. A missing or partial file gives false.
				if (sessionFile==null) {
					isBuffered = false;
				} else if (sessionFile.isWhole()) {
					isBuffered = true;
				} else {
					isBuffered = false;
				}
				
				Intent intent;
				if (session.isVideo()) {
					intent = new Intent(context, VideoPlayerActivity.class);
					VideoPlayerActivity.resetRunCounter();
				} else { 
					intent = new Intent(context, SlidesPlayerActivity.class);
					ret = false;
				}
				
				intent.putExtra("url", url);
				intent.putExtra("startTimeMsec", startTimeMsec);
				intent.putExtra("courseGuid", session.getCourseGuid());
				intent.putExtra("sessionGuid", session.getGuid());
				intent.putExtra("buffer", isBuffered);
				// This key is "is webcast" with a space, unlike the "isWebcast" extra sent to the
				// splash screen. The player must read this exact key.
				intent.putExtra("is webcast", isWebcast);
				
				// Start in a new task, bringing an existing player to the front
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				// Clear Player screen fast before starting a new
				((Activity)context).overridePendingTransition(0, 0);
				
				((Activity)context).startActivityForResult(intent, 21);

				// Logged only when a player was actually launched, never on the error paths.
				Globals.onFlurryEvent("Play", "", "Notification");
			}
		}
		
		return ret;
	}
	
}
