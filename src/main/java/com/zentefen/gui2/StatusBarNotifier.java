/*
 * Posts Android status-bar notifications for new recordings, live webcasts, upload results and
 * downloads, and can cancel them. Callers hand an event code, a headline and a session to onData,
 * which fills a Bundle and, where a key-frame image is wanted, fetches it on a worker thread and
 * parks it in a shared bitmap map before posting a Message to the handler. The handler, created in
 * init, dispatches on the code to a builder method. That method creates the channel on Android O
 * and later, takes the parked bitmap out of the map and posts through NotificationManager. init
 * must run before onData or exit, and exit cancels everything and clears the handler's memory and
 * the bitmap map.
 */
package com.zentefen.gui2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zentefen.data.Session;
import com.zentefen.gui.R;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StatusBarNotifier {

	private static final String TAG = "StatusBarNotifier";
	/**
	 * Vibration timing for the recording and webcast channels: start after 0 ms, then vibrate for
	 * 500 ms.
	 */
	private long[] notifyVibrationPattern = { 0, 500 };
	/**
	 * Bundle keys written by onData and read back in handleMessage.
	 */
	public final static String HEADLINE = "headline";
	public final static String DETAILS = "details";
	public final static String SESSION_ID = "sessionId";
	public final static String SESSION_IMAGE_URL = "SESSION_IMAGE_URL";
	/**
	 * Action prefixes that getPendingBroadcastIntent joins to an id with a comma, e.g. "WATCH
	 * NOW,abc".
	 */
	public final static String ACTION_WATCH_NOW = "WATCH NOW";
	public final static String ACTION_UPLOAD = "UPLOAD";
	public final static String ACTION_WEBCAST = "WEBCAST";
	public final static String ACTION_WATCH_LATER = "WATCH LATER";
	/**
	 * Values for Message.what, passed into onData and dispatched on in handleMessage.
	 */
	public final static int NEW_SESSION = 0;
	public final static int NEW_SESSION_WITH_SOUND = 1;
	public final static int WEBCAST = 2;
	public final static int RECORDING_CANCEL = 3;
	public final static int UPLOAD_COMPLETED = 4;
	public final static int UPLOAD_FAIL = 5;
	public final static int DOWNLOAD = 6;

	private NotificationManager mNotificationManager;
	private Context mContext;
	private EventHandler mHandler;
	/**
	 * Images fetched by onData's worker threads, keyed by url.hashCode() and guarded by
	 * synchronizing on the map itself. The notify methods remove each entry as they read it, so a
	 * fetched image serves a single notification.
	 */
	private SparseArray<Bitmap> mBitmaps = new SparseArray<>();


	/**
	 * Built with no Looper argument in init, so it is bound to that thread's Looper and every
	 * notify method below runs on that thread.
	 */
	private class EventHandler extends Handler {
		/**
		 * Last details and headline shown. The new-session branch compares against them to skip an
		 * identical repeat, and exit resets both to empty.
		 */
		String mDetails = "";
		String mHeadline = "";

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NEW_SESSION || msg.what == NEW_SESSION_WITH_SOUND) {
				String headline = (String) msg.getData().get(HEADLINE);
				if (headline == null) {
					headline = "Zentefen";
				}
				// Repeat suppression: if "Math" with "Lecture 3" was the last pair shown, the same
				// pair arriving again posts nothing, while a change in either string posts.
				// TextUtils.equals counts two nulls as equal.
				if (!TextUtils.equals(mDetails, (String) msg.getData().get(DETAILS)) || !TextUtils.equals(headline, mHeadline)) {
					mHeadline = headline;
					mDetails = (String) msg.getData().get(DETAILS);
					String sesId = (String) msg.getData().get(SESSION_ID);
					Log.i(TAG, "notify headline " + headline + ", details " + mDetails);
					notifyRecording(mHeadline, mDetails, sesId, (String) msg.getData().get(SESSION_IMAGE_URL));
				}
			} else if (msg.what == WEBCAST) {
				mHeadline = (String) msg.getData().get(HEADLINE);
				mDetails = (String) msg.getData().get(DETAILS);
				String sesId = (String) msg.getData().get(SESSION_ID);
				Log.i(TAG, "webcast notify headline " + mHeadline + ", details " + mDetails);
				notifyWebcast(mHeadline, sesId);
			} else if (msg.what == RECORDING_CANCEL) {
				String sesId = (String) msg.getData().get(SESSION_ID);
				// Uses the same id that notifyRecording posts under, the hash of the session guid,
				// so this removes that session's recording notification. A null guid throws a
				// NullPointerException here.
				mNotificationManager.cancel(sesId.hashCode());
			}else if (msg.what == UPLOAD_COMPLETED) {
				mHeadline = (String) msg.getData().get(HEADLINE);
				// For upload codes the headline key carries the text that notifyUpload shows as
				// its content line.
				notifyUpload(mHeadline,true);
			} else if (msg.what == UPLOAD_FAIL) {
				mHeadline = (String) msg.getData().get(HEADLINE);
				notifyUpload(mHeadline,false);
			}
			else if (msg.what == DOWNLOAD) {
				mHeadline = (String) msg.getData().get(HEADLINE);
				mDetails = (String) msg.getData().get(DETAILS);
				String sesId = (String) msg.getData().get(SESSION_ID);
				String url= (String) msg.getData().get(SESSION_IMAGE_URL);
				notifyDownload(mHeadline, mDetails, sesId, url);
			}
		}

		/**
		 * Posts under the hash of sessionId, or 0 when it is null, so a later notification for the
		 * same session replaces this one. Both the tap and the first action fire the watch-now
		 * broadcast, and the second action fires watch-later.
		 */
		private void notifyRecording(String courseName, String sessionName, String sessionId, final String url) {
			// Build content
			String bigContentTitle = mContext.getResources().getString(R.string.Course_course_name, courseName);
			String largeContentTitle = mContext.getResources().getString(R.string.Recording_name_is_available, sessionName);
			String contentTitle = mContext.getResources().getString(R.string.New_recording_is_available);
			String bigContentText = mContext.getResources().getString(R.string.notification_recording, sessionName, courseName);

			PendingIntent broadcastIntent = getPendingBroadcastIntent(sessionId, ACTION_WATCH_NOW);
			PendingIntent laterBroadcastIntent = getPendingBroadcastIntent(sessionId, ACTION_WATCH_LATER);
			Bitmap bitmap = null;
			// A bitmap is found only when onData's worker fetched one and put SESSION_IMAGE_URL in
			// the bundle; otherwise the large icon stays null.
			if (url != null) {
				synchronized (mBitmaps) {
					bitmap = mBitmaps.get(url.hashCode());
					mBitmaps.remove(url.hashCode());
				}
			}
			// Channels exist only from API 26. The builder below must use the same channel id as
			// this channel for the notification to go to it there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(mContext.getString(R.string.new_recording_channel_id),
						mContext.getString(R.string.new_recording_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setVibrationPattern(notifyVibrationPattern);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(),
					mContext.getString(R.string.new_recording_channel_id))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(bigContentTitle)
					.setContentText(largeContentTitle)
					.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle).bigText(bigContentText))
					.setLargeIcon(bitmap)
					.setColor(mContext.getResources().getColor(R.color.notification_button_blue))
					.setAutoCancel(true)
					.setContentIntent(broadcastIntent)
					.setGroup("recording")
					.setGroupSummary(true)
					.setPriority(Notification.PRIORITY_MAX);
			builder.addAction(R.drawable.watch_now, mContext.getResources().getString(R.string.WATCH_NOW), broadcastIntent);
			builder.addAction(R.drawable.watch_later, mContext.getResources().getString(R.string.WATCH_LATER), laterBroadcastIntent);
			Notification notification = builder.build();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager =
					(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(sessionId == null ? 0 : sessionId.hashCode(), notification);

		}

		/**
		 * Fetches the image on its own thread and posts only if the fetch succeeds; on failure
		 * nothing is shown. The builder must already hold its content and intents, since only the
		 * icon and the two actions are added here.
		 */
		public void notifyRecordingWithBitmap(final NotificationCompat.Builder builder, final PendingIntent broadcastIntent,
				final PendingIntent laterBroadcastIntent, final String sesId, final String url) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = getBitmapFromWeb(url);
					if (bitmap != null) {
						builder.setLargeIcon(bitmap);
						builder.addAction(R.drawable.watch_now, mContext.getResources().getString(R.string.WATCH_NOW),
								broadcastIntent);
						builder.addAction(R.drawable.watch_later, mContext.getResources().getString(R.string.WATCH_LATER),
								laterBroadcastIntent);
						Notification notification = builder.build();
						notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
						NotificationManager notificationManager =
								(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(sesId == null ? 0 : sesId.hashCode(), notification);
					}
				}
			}).start();
		}

		private void notifyWebcast(String course, String sesId) {
			// Check if we already notify - read from local saved file
			boolean notified = updateRecordingsFile(sesId);
			if (notified) {
				Log.i(TAG, "already notify, not need to notify again");
				return;
			}

			// The headline is expected as "guid,name": "c1,Physics" gives courseGuid "c1" and
			// courseName "Physics". With no comma, indexOf gives -1 and substring throws.
			String courseGuid = course.substring(0, course.indexOf(","));
			String courseName = course.substring(course.indexOf(',') + 1, course.length());
			// The tap action then carries both ids, e.g. "WEBCAST,c1,s9".
			PendingIntent broadcastIntent = getPendingBroadcastIntent(courseGuid + "," + sesId, ACTION_WEBCAST);
			// Build content
			String bigContentTitle = mContext.getResources().getString(R.string.A_webcast_is_live_now);
			String largeContentTitle = mContext.getResources().getString(R.string.Open_the_app);
			String contentTitle = mContext.getResources().getString(R.string.Open_the_app_now, courseName);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(mContext.getString(R.string.webcast_channel_id),
						mContext.getString(R.string.webcast_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setVibrationPattern(notifyVibrationPattern);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(),
					mContext.getString(R.string.webcast_channel_id))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(bigContentTitle)
					.setContentText(largeContentTitle)
					.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(bigContentTitle).bigText(contentTitle))
					.setColor(mContext.getResources().getColor(R.color.notification_button_blue))
					.setAutoCancel(true)
					.setContentIntent(broadcastIntent)
					.setGroup("webcast")
					.setGroupSummary(true)
					.setPriority(Notification.PRIORITY_MAX);
			Notification notification = builder.build();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager =
					(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(sesId == null ? 0 : sesId.hashCode(), notification);
		}

		/**
		 * The completed flag picks the title, and sesId is shown as the content text. Every upload
		 * result posts under id 0, so each one replaces the previous one.
		 */
		private void notifyUpload(String sesId,boolean completed) {
			PendingIntent broadcastIntent = getPendingBroadcastIntent(sesId,ACTION_UPLOAD);
			// Build content
			String bigContentTitle = null;
			if (completed)
				bigContentTitle = mContext.getResources().getString(R.string.Upload_completed) ;
			else
				bigContentTitle = mContext.getResources().getString(R.string.Upload_fail) ;
			String largeContentTitle = sesId;
			// Low importance and no vibration pattern, unlike the recording and webcast channels.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(mContext.getString(R.string.upload_channel_id),
						mContext.getString(R.string.upload_channel_name), NotificationManager.IMPORTANCE_LOW);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(),
					mContext.getString(R.string.upload_channel_id))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(bigContentTitle)
					.setContentText(largeContentTitle)
					.setColor(mContext.getResources().getColor(R.color.notification_button_blue))
					.setAutoCancel(true)
					.setContentIntent(broadcastIntent)
					.setGroup("upload")
					.setGroupSummary(true)
					.setPriority(Notification.PRIORITY_MAX);
			Notification notification = builder.build();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager =
					(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, notification);
		}

		/**
		 * Called with the headline, details, session guid and image URL in that order. Content
		 * title is title and content text is sesId, and the tap intent uses the UPLOAD prefix with
		 * sesId. It posts under sessionId's hash, so sessionId must be non-null.
		 */
		private void notifyDownload(String sesId, String title, String sessionId,String url) {
			PendingIntent broadcastIntent = getPendingBroadcastIntent(sesId,ACTION_UPLOAD);
			// Build content
			String bigContentTitle = sesId;
			String largeContentTitle = title;
			Bitmap bitmap = null;
			if (url != null) {
				synchronized (mBitmaps) {
					bitmap = mBitmaps.get(url.hashCode());
					mBitmaps.remove(url.hashCode());
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(mContext.getString(R.string.download_channel_id),
						mContext.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(),
					mContext.getString(R.string.download_channel_id))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(largeContentTitle)
					.setContentText(bigContentTitle)
					.setLargeIcon(bitmap)
					.setColor(mContext.getResources().getColor(R.color.notification_button_blue))
					.setAutoCancel(true)
					.setContentIntent(broadcastIntent)
					.setGroup("download")
					.setGroupSummary(true)
					.setPriority(Notification.PRIORITY_MAX);
			Notification notification = builder.build();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager =
					(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(sessionId.hashCode(), notification);
		}

		/**
		 * getBroadcast matches existing PendingIntents by Intent.filterEquals, which compares the
		 * action. Each action-and-id pair therefore gets its own PendingIntent despite the fixed
		 * request code 25, and with flags 0 an existing match is returned unchanged.
		 */
		private PendingIntent getPendingBroadcastIntent(String sesId, String action) {
			Intent myIntent = new Intent(mContext, NotificationBroadcastReceiver.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myIntent.setAction(action + "," + sesId);
			PendingIntent broadcastIntent = PendingIntent.getBroadcast(mContext, 25, myIntent, 0);
			return broadcastIntent;
		}

	}

	/**
	 * Must be called before onData or exit, on a thread that has a Looper, because the handler
	 * binds to the calling thread.
	 */
	public void init(Context context) {
		mHandler = new EventHandler();
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Upload codes use only the headline, so session may be null for them. Every other code reads
	 * title, guid and key-frame URL from session, which must then be non-null.
	 */
	public void onData(final int dataType, final String headline, final Session session) {
		final Message msg = new Message();
		msg.what = dataType;
		final Bundle data = new Bundle();
		data.putString(HEADLINE, headline);
		// The same Bundle and Message objects are filled on the worker threads below and posted
		// from there.
		if (dataType == UPLOAD_COMPLETED || dataType == UPLOAD_FAIL) {
			msg.setData(data);
			mHandler.sendMessage(msg);
		} else {
			data.putString(DETAILS, session.getTitle());
			data.putString(SESSION_ID, session.getGuid());
			final String url = session.getKeyFrameURL(true);
			// DOWNLOAD always posts, with the image if the fetch succeeded and without it
			// otherwise.
			if (dataType == DOWNLOAD) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = getBitmapFromWeb(url);
						if (bitmap != null) {
							synchronized (mBitmaps) {
								mBitmaps.put(url.hashCode(), bitmap);
							}
							data.putString(SESSION_IMAGE_URL, url);
						}
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				}).start();
			} else if ((dataType != NEW_SESSION && dataType != NEW_SESSION_WITH_SOUND)
					|| url == null) {
				// Webcast and cancel events, and new-session events without an image URL, are
				// posted at once without a fetch.
				msg.setData(data);
				mHandler.sendMessage(msg);
			} else {
				// A new-session event that has an image URL but no session url is logged and
				// dropped, so no notification is posted.
				if (session.getUrl() == null) {
					Log.w(TAG, "asked to notify session without url "
							+ session.getGuid());
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = getBitmapFromWeb(url);
						if (bitmap != null) {
							synchronized (mBitmaps) {
								mBitmaps.put(url.hashCode(), bitmap);
							}
							data.putString(SESSION_IMAGE_URL, url);
						}
						msg.setData(data);
						mHandler.sendMessage(msg);
						// Before API 26 the sound and vibration are played here after posting.
						// From API 26 on, what plays depends on the channel.
						if (dataType == NEW_SESSION_WITH_SOUND && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							Globals.vibrate();
							Globals.notificationSound();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Cancels every notification posted by this app, not just those from this class, and resets
	 * the repeat memory so the next new-session event always posts.
	 */
	public void exit() {
		mNotificationManager.cancelAll();
		mHandler.mDetails = "";
		mHandler.mHeadline = "";
		synchronized (mBitmaps) {
			mBitmaps.clear();
		}
	}

	/**
	 * Name of the list of notified webcast guids, kept under Globals.getDir(0).
	 */
	private static final String NOTIFICATION_SESSIONS = "/notification_sessions.dat";

	/**
	 * Checks whether the session guid was already recorded; if not, records it
	 * at the top of the file.
	 */

	private boolean updateRecordingsFile(String guid) {
		// Reads lines until the guid is found, keeping the lines seen before it. Any read failure
		// is only logged, so the method then goes on as if the guid were absent.
		boolean existGuid = false;
		InputStream inputStream = null;
		Log.i(TAG, "open file " + Globals.getDir(0) + NOTIFICATION_SESSIONS);
		BufferedReader bufferedReader = null;
		List<String> localSessions = new ArrayList<String>();
		try {
			try {
				File sessionsFile = new File(Globals.getDir(0),
						NOTIFICATION_SESSIONS);
				if (sessionsFile.exists()) {
					inputStream = new FileInputStream(sessionsFile);
					bufferedReader = new BufferedReader(new InputStreamReader(
							inputStream));
					String line = bufferedReader.readLine();
					while (line != null) {
						// Stopping at a match is enough, because a found guid returns true below
						// without the file being rewritten.
						if (guid.equals(line)) {
							existGuid = true;
							break;
						} else {
							localSessions.add(line);
						}
						line = bufferedReader.readLine();
					}
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "loadFile0" + e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "loadFile", e);
			}
		} finally {
			// Closes the raw stream first, then the reader wrapping it.
			try {
				if (inputStream != null)
					inputStream.close();
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (Exception e) {
				Log.v(TAG, "bufferedReader.close", e);
			}
		}
		if (existGuid) {
			return true;
		}

		// Save the session id in recording file.append data at top
		PrintWriter printWriter = null;
		try {
			try {
				/** our data file */
				File sessionsFileTemp = new File(Globals.getDir(0),
						NOTIFICATION_SESSIONS);
				// PrintWriter truncates the file and rewrites it with the new guid first and at
				// most five earlier entries, so the file never holds more than six. For example,
				// a..f plus g becomes g,a,b,c,d,e.
				printWriter = new PrintWriter(sessionsFileTemp);
				printWriter.println(guid);
				for (int i = 0; i < localSessions.size() && i < 5; i++) {
					printWriter.println(localSessions.get(i));
				}
				printWriter.flush();
			} catch (Exception e) {
				Log.e(TAG, "save", e);
				// A failed write returns false, so the caller still posts the webcast
				// notification.
				return false;
			}
		} finally {
			if (printWriter != null) {
				try {
					printWriter.close();
				} catch (Exception e) {
					Log.v(TAG, "printWriter.close", e);
				}
			}
		}
		// Reached only when the guid was not found, so this is always false.
		return existGuid;
	}


	/**
	 * Looks in Globals.getDir(3) for a file named by the URL's hash in decimal, e.g. a hash of -42
	 * gives the name "-42".
	 */
	private Bitmap getBitmap(String url) {
		int filehashcode = url.hashCode();
		String filename = String.valueOf(filehashcode);
		File file = new File(Globals.getDir(3), filename);
		Bitmap bmp = decodeFile(file);
		Log.v(TAG, "getBitmap - load from file " + url);
		return bmp;
	}

	/**
	 * Returns null when the file is missing, when decoding runs out of memory, or when
	 * BitmapFactory cannot decode the data.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			FileInputStream fis = new FileInputStream(f);
			b = BitmapFactory
					.decodeStream(fis, null, o);

		} catch (FileNotFoundException e) {
			Log.i(TAG, "decodeFile " + e.getMessage());
		} catch (OutOfMemoryError oome) {
			Log.w(TAG, "decodeFile", oome);
		}
		return b;
	}

	/**
	 * Does blocking network I/O, so it is only called from worker threads here. It returns null on
	 * any failure, including a null url, which the URL constructor rejects with a
	 * MalformedURLException, and data BitmapFactory cannot decode.
	 */
	private Bitmap getBitmapFromWeb(@Nullable String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				try {
					in.close();
				} catch (Exception e) {
					Log.v(TAG, "getBitmapFromWeb close", e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getBitmapFromWeb", e);
			return null;
		}
	}
}
