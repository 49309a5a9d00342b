/*
 * Base activity for playing one session's media with chapter slides, bookmarks, closed captions
 * and viewing reports. onCreate reads the extras (saved state first, then the intent), picks the
 * session and builds the media player, media controller and caption controller. onPrepared then
 * requests a viewing-log id, bookmarks and captions, and their answers come back through refresh,
 * sessionBookmarks and closedCaptions. startPlayback and seekTo record the chapter indexes that
 * were listened to. sendLogViewingReport drains that record, both from onStop and from a
 * background loop that runs every five minutes. Bookmarks are kept in mListBookmarks, sorted by
 * real time and mirrored as marks on the controller; subclasses supply clean() and the slide view.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zentefen.data.Bookmark;
import com.zentefen.data.Chapter;
import com.zentefen.data.ClosedCaption;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.gui2.ClosedCaptionController;
import com.zentefen.gui2.MediaController;
import com.zentefen.gui2.StatusBarPlayerService;
import com.zentefen.model.ModelHandler.Refresh;
import com.zentefen.utilities.ExtendMediaPlayer;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.ImageLoader;
import com.zentefen.utilities.Log;
import com.zentefen.utilities.StreamingMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePlayerActivity extends BaseActivity implements MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnLongClickListener,
		MediaController.MediaPlayerControl {

	/**
	 * Used as a delay in milliseconds: showTitleForSeconds hides the title after 3000 ms.
	 */
	protected static final int WITHIN_MSEC_DONT_SEEK = 3000;
	/**
	 * Request code for BookmarkAddActivity, matched in onActivityResult.
	 */
	public static final int ADD_BOOKMARK_ACTIVITY = 13;

	protected static final String TAG = "Player";
	/**
	 * Keys into mExtras. onSaveInstanceState writes them back, so a recreated activity reads them
	 * from the saved bundle instead of the intent.
	 */
	public static final String URL_TAG = "url";
	public static final String START_TIME_TAG = "startTimeMsec";
	public static final String BUFFER_TAG = "buffer";
	public static final String COURSE_GUID_TAG = "courseGuid";
	public static final String SESSION_GUID_TAG = "sessionGuid";
	public static final String NOT_FIRST_TIME_TAG = "notFirstTime";
	/**
	 * True means playback must stay paused once ready. startPlayback consumes the flag and resets
	 * it to false.
	 */
	public static final String PAUSE_STATE_TAG = "pauseStateTime";
	/**
	 * A missing or zero speed means normal speed, 1.0.
	 */
	public static final String SPEED = "speed";
	public static final String IS_WEBCAST = "is webcast";
	public static final String IS_PAUSING = "is pausing";

	protected ExtendMediaPlayer mMediaPlayer;
	protected Session mSession;
	protected MediaController mMediaController;
	protected String mMovieString;
	protected String mCourseGuid;
	protected ImageView mImageView;
	protected ImageLoader mImageLoader;
	protected List<Chapter> mChapterList;
	protected boolean mIsPlaying = false;
	protected PlaybackParams mPlaybackParams;
	/**
	 * Set when the speed changes while not playing; start() applies the pending speed and clears
	 * this flag.
	 */
	protected boolean mToSetVariableSpeed = false;
	/**
	 * In the video subclass, doNotify never shows a chapter below this index;
	 * resetLastMinChapterIndex sets it back to 0.
	 */
	protected int mLastMinChapterIndex;
    protected BasePlayerPaamMenu mBasePlayerPaamMenu;

	/**
	 * Either the saved instance state or the intent extras. It is also written to, for example to
	 * clear PAUSE_STATE_TAG.
	 */
	protected Bundle mExtras;
	protected ClosedCaptionController mClosedCaptionController;
	/**
	 * Static, so the fullscreen choice toggled by a long click carries over to every later player
	 * activity created in the process.
	 */
	private static boolean mIsFullscreen = true;

	/**
	 * Chapter indexes entered, in order and possibly repeated. Access is guarded by synchronizing
	 * on the activity, which is the same lock sendLogViewingReport holds.
	 */
	protected ArrayList<Integer> mChapterListenIndexesList = new ArrayList<>();
	/**
	 * Chapters already sent in a report, so each chapter is reported at most once per activity
	 * instance.
	 */
	protected ArrayList<Chapter> mChaptersReportedList = new ArrayList<>();
	/**
	 * Chapter index at the last report tick or back press. -1 means unknown, and the report then
	 * assumes play reached the last chapter.
	 */
	private int mLastIndex = -1;
	private List<Bookmark> mListBookmarks = new LinkedList<>();
	/**
	 * Viewing-log id taken from the LOG_NEW_VIEWING refresh. While it is null,
	 * prepareFromCommunication asks for a new one.
	 */
	private String mLogWatchID;
	/**
	 * Set by orientationChanged so the next onConfigurationChanged skips its analytics event.
	 */
	private boolean mIsOrientationChangedFromBar = false;
	/**
	 * Cycles 0..3 to animate the trailing dots in the loading message.
	 */
	private int mDialogDotCounter;
    /**
     * Last logged percentage, kept only so a log line is written when the value changes.
     */
    private int mOldBufferPercentage = -1;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over intent extras, so the start time and pause state stored
		// in onSaveInstanceState win after recreation.
		mExtras = savedInstanceState;
		if (mExtras == null) {
			mExtras = getIntent().getExtras();
		}
		// Finishes when there is no session manager or course guid. Outside PAAM mode it also
		// finishes when the session guid is unknown; in PAAM mode an unknown session falls back to
		// the PAAM session below.
		if (mMainManager.getSessionManager() == null
				|| mExtras.getString(COURSE_GUID_TAG) == null
				|| (mMainManager.getSessionManager().getSession(mExtras.getString(SESSION_GUID_TAG)) == null && !mMainManager
						.getAccount().isPaamMode())) {
			finish();
			return;
		}
		mCourseGuid = mExtras.getString(COURSE_GUID_TAG);
		mSession = mMainManager.getSessionManager().getSession(mExtras.getString(SESSION_GUID_TAG));
		if (mSession == null && mMainManager.getAccount().isPaamMode()) {
			mSession = mMainManager.getCourseSessionsManager().getPaamSession();
			if (mSession == null) {
				finish();
				return;
			}
		}

		mMovieString = mExtras.getString(URL_TAG);
		if (mIsFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mMediaController = new MediaController(this);

		Log.d(TAG, "onCreate extras.size=" + mExtras.size() + " movieString=" + mMovieString);

		// PlaybackParams needs API 23. getFloat returns 0 for a missing key, which is treated as
		// speed 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPlaybackParams = new PlaybackParams();
			float speed = 1f;
			if (mExtras.getFloat(SPEED) != 0) {
				speed = mExtras.getFloat(SPEED);
			}
			mPlaybackParams.setSpeed(speed);
		}

		// Must exist before onCreateMediaPlayer, which hands the new player to this controller.
		mClosedCaptionController = new ClosedCaptionController(this);

		onCreateMediaPlayer();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(mSession.getTitle());

		if (Globals.isTablet()) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary3)));
		}
		// Webcasts get an empty chapter list. Otherwise, when the session has no chapters, a load
		// is requested, and refreshChapters handles the CHAPTERS refresh for this session.
		if (mExtras.getBoolean(IS_WEBCAST)) {
			mChapterList = new ArrayList<>();
		} else {
			try {
				mChapterList = mSession.getChapters();
			} catch (Exception e) {
				Log.v(TAG, "Session.getChapters", e);
			}
			if (mChapterList == null || mChapterList.isEmpty()) {
				mMainManager.getSessionManager().loadChapters(mSession, true);
				Log.w(TAG, "cannot pulling chapters");
			}
		}
		mImageLoader = new ImageLoader(R.drawable.stub);
		// The caller receives the session guid even if the activity is closed early afterwards.
		setResult(RESULT_OK, new Intent().putExtra("session guid", mSession.getGuid()));
		if (mMainManager.getAccount().isPaamMode()){            // The PAAM application should always open in Landscape view.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Analytics label: Webcast; for VideoPlayerActivity, Video buffer or Video stream
		// depending on BUFFER_TAG; otherwise Audio.
		Globals.onFlurryEvent("Playback", "", mExtras.getBoolean(IS_WEBCAST) ? "Webcast" : this instanceof
				VideoPlayerActivity ? mExtras.getBoolean(BUFFER_TAG) ? "Video buffer" : "Video stream" : "Audio");
	}

	protected void onCreateMediaPlayer() {
		// BUFFER_TAG chooses the StreamingMediaPlayer. Every later cast to StreamingMediaPlayer in
		// this class is guarded by the same flag or by an instanceof check.
		mMediaPlayer = mExtras.getBoolean(BUFFER_TAG) ? new StreamingMediaPlayer() : new ExtendMediaPlayer();
		mMediaPlayer.init(this, this);

		mMediaPlayer.setStartTimeMsec(mExtras.getInt(START_TIME_TAG));
		Log.i(TAG, "set start time " + mExtras.getInt(START_TIME_TAG));

		// The loading dialog (id 2 buffered, 1 otherwise) appears only on a first launch, when
		// either no underlying player exists yet or, in buffer mode, this URL is still loading.
		// waitingFollower then re-checks the dialog after a timeout.
		if ((!mExtras.getBoolean(NOT_FIRST_TIME_TAG) && !mMediaPlayer.isMediaPlayerExist())
				|| (!mExtras.getBoolean(NOT_FIRST_TIME_TAG) && mExtras.getBoolean(BUFFER_TAG) && ((StreamingMediaPlayer) mMediaPlayer)
				.isMediaBeenLoading(mMovieString))) {
			showFragmentDialog(mExtras.getBoolean(BUFFER_TAG) ? 2 : 1);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					waitingFollower();
				}

			})).start();
		}

		(new Thread(new Runnable() {
			@Override
			public void run() {
				sendLogViewingReportLoop();
			}

		})).start();

		mClosedCaptionController.setMediaPlayer(mMediaPlayer);
	}

	/**
	 * Adds the Chapters and Bookmarks tabs and appends an add-bookmark button to the tab widget.
	 * The button is hidden for courses of type Public, Past or PublicPast.
	 * ChaptersFragment.setSession is a static setter called right after the Chapters tab is added.
	 */
	void createTabs(int id, int tabcontent) {
		FragmentTabHost mTabHost = (FragmentTabHost) findViewById(id);
		mTabHost.setup(this, getSupportFragmentManager(), tabcontent);

		mTabHost.addTab(mTabHost.newTabSpec((String) getResources().getText(R.string.Chapters)).setIndicator(
				getResources().getText(R.string.Chapters)), ChaptersFragment.class, null);
		ChaptersFragment.setSession(mSession);
		mTabHost.addTab(mTabHost.newTabSpec((String) getResources().getText(R.string.Bookmarks)).setIndicator(
				getResources().getText(R.string.Bookmarks)), BookmarkFregment.class, null);

		TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
		View tabBookmarkAdd = getLayoutInflater().inflate(R.layout.bookmark_button, new LinearLayout(this), false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tabBookmarkAdd.setLayoutParams(params);
		tw.addView(tabBookmarkAdd);
		ImageButton addB = (ImageButton) tabBookmarkAdd.findViewById(R.id.addBookmarkButton);

		Course course = mMainManager.getSessionManager().getCourse(mCourseGuid);
		if (course != null
				&& ("Public".equals(course.getType()) || "Past".equals(course.getType()) || "PublicPast".equals(course.getType()))) {
			addB.setEnabled(false);
			addB.setVisibility(View.GONE);
		} else {
			addB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addBookmark();
				}
			});
		}
	}

	/**
	 * Passes the current position to the add screen; the result returns through onActivityResult
	 * with ADD_BOOKMARK_ACTIVITY.
	 */
	public void addBookmark() {
		Log.d(TAG, "add bookmark");
		Intent i = new Intent(this, BookmarkAddActivity.class);
		i.putExtra("media player current position", mMediaPlayer.getCurrentPosition());
		i.putExtra("media_guid", mSession.getGuid());
		startActivityForResult(i, ADD_BOOKMARK_ACTIVITY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The extras are copied first so the values put below override them. Without a player, the
		// earlier START_TIME_TAG from the extras is kept.
		outState.putAll(mExtras);
		super.onSaveInstanceState(outState);
		// NOT_FIRST_TIME_TAG suppresses the loading dialog and its timeout thread on recreation.
		outState.putBoolean(NOT_FIRST_TIME_TAG, true);
		outState.putBoolean(PAUSE_STATE_TAG, !mIsPlaying);
		if (mMediaPlayer.isMediaPlayerExist()) {
			outState.putInt(START_TIME_TAG, getCurrentPosition());
		}
		Log.d(TAG, "onSaveInstanceState outState.size=" + outState.size() + ", time="
				+ mMediaPlayer.getStartTimeMsec());
	}

	/**
	 * Video dismisses only the buffered progress bar here. Audio first seeks to the saved start
	 * time and then dismisses the same dialog id that onCreateMediaPlayer showed.
	 */
	public void onPrepared(MediaPlayer mediaPlayer, int startPositionMsec) {

		try {
			mMediaPlayer.setPrepared();

			if (getDialog() != null) {
				if (this instanceof VideoPlayerActivity) {
					if (mExtras.getBoolean(BUFFER_TAG)) {
						dismissFragmentDialog(PROGRESS_BAR_KEY);
					}
				} else {
					if (mMediaPlayer.getStartTimeMsec() != 0) {
						mMediaPlayer.seekTo(mMediaPlayer.getStartTimeMsec());
					}
					dismissFragmentDialog(mExtras.getBoolean(BUFFER_TAG) ? 2 : 1);
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "PROGRESS_BAR_KEY", e);
		}

		// Audio gets the chosen speed as soon as it is prepared; video does not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(this instanceof VideoPlayerActivity)) {
			mMediaPlayer.setPlaybackParams(mPlaybackParams);
		}

		prepareFromCommunication();

		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					Log.v(TAG, "sleep1", e);
				}
				loadBookmarksFromFile();
			}

		})).start();

		// Audio starts by itself unless it was restored in the paused state.
		if (!(this instanceof VideoPlayerActivity) && !mExtras.getBoolean(PAUSE_STATE_TAG)) {
			mMediaPlayer.start();
		}
	}

	/**
	 * Asks for a viewing-log id only once; mLogWatchID is later set by the LOG_NEW_VIEWING
	 * refresh. Webcasts skip bookmarks and captions, and captions are requested only when the
	 * account setting is on.
	 */
	private void prepareFromCommunication() {
		if (mLogWatchID == null) {
			String sessionGuid = mSession.getGuid();
			mMainManager.getLogManager().sendLogNewViewingReport(sessionGuid);
		}
		if (!mExtras.getBoolean(IS_WEBCAST)) {
			mMainManager.getBookmarkManager().getSessionBookmarks(mSession.getGuid());
			if (mMainManager.getAccount().getClosedCaptionSetting()) {
				mMainManager.getClosedCaptionManager().getClosedCaptions(mSession.getGuid());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// Each stop sends a report flagged as session completed, which passes even when play time
		// has not grown since the last report.
		sendLogViewingReport(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// onCreate can finish before creating the player, so mMediaPlayer may be null here, and
		// then nothing else is cleaned up.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isMediaPlayerExist()) {
				mMediaPlayer.releaseListener();
			}
			if (mMediaPlayer.isMediaPlayerExist()) {
				// Lets the controller update its pause/play state before the player is released.
				onCompletion(mMediaPlayer);
			}
			clean();
			mMediaPlayer.release();
			mMediaController.onDestroy();
			mClosedCaptionController.pause();
			mSession.forgetChapters();

			// Tells the status-bar service to stop.
			Intent intent = new Intent(this, StatusBarPlayerService.class);
			intent.setAction("action_stop");
			startService(intent);
		}
	}

	abstract protected void clean();

	/**
	 * Returns the index of the last chapter whose timestamp is at or before the position, stopping
	 * at the first later chapter, so chapters must be sorted by timestamp. Index 0 is returned
	 * when the position precedes chapter 1, or when the list is empty. Example: timestamps 0,
	 * 60000, 120000 and position 90000 give 1.
	 */
	protected int actualIndex(int currentPosition) {
		int actualIdx = 0;
		int chapterListSize = mChapterList.size();
		for (int nextIdx = 1; nextIdx < chapterListSize
				&& currentPosition >= mChapterList.get(nextIdx).getTimeStamp(); nextIdx++) {
			Log.v(TAG, "actualIdx=" + actualIdx + " nextIdx=" + nextIdx + " chapter_timestamp="
					+ mChapterList.get(nextIdx).getTimeStamp() + " currentPosition=" + currentPosition + " "
					+ mChapterList.get(nextIdx).getDescription());
			actualIdx = nextIdx;
		}
		return actualIdx;
	}

	/**
	 * Records the chapter. With an existing player and no full load, it re-attaches the listener
	 * and resumes unless a one-shot restored pause is pending. Otherwise it shows the slide and
	 * loads the media: initAudio when buffered, or a progressive-download data source, finishing
	 * the activity if that fails.
	 */
	protected void startPlayback(int newActualIndex, boolean goToTimeStamp, boolean fullLoading) {
		mIsPlaying = true;
		synchronized (this) {
			mChapterListenIndexesList.add(newActualIndex);
		}
		if (mMediaPlayer.isMediaPlayerExist() && !fullLoading) {
			mMediaPlayer.setListener(goToTimeStamp);
			if (mExtras.getBoolean(PAUSE_STATE_TAG)) {
				mExtras.putBoolean(PAUSE_STATE_TAG, false);
				mIsPlaying = false;
			} else {
				mMediaPlayer.start();
			}
		} else {
			Log.d(TAG, "startPlayback slides");
			try {
				displayCurrentSlide(newActualIndex, null);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "chapterIdx " + newActualIndex + ", mChapterList.size " + mChapterList.size(), e);
				// The chapter index is out of range for the list, so the load is reported as error
				// 23 and stopped.
				onCommunicationError(23);
				return;
			}
			if (mExtras.getBoolean(BUFFER_TAG)) {
				((StreamingMediaPlayer) mMediaPlayer).initAudio(mMovieString);
			} else {
				Log.d(TAG, "setDataSource and prepare");
				if (!mMediaPlayer.setDataSourcePrepare(mMovieString + "?ProgressiveDownload=true")) {
					finish();
				}
				mMediaPlayer.setListener(goToTimeStamp);
				if (mExtras.getBoolean(PAUSE_STATE_TAG)) {
					mExtras.putBoolean(PAUSE_STATE_TAG, false);
					mIsPlaying = false;
				}
			}
		}
	}

	/**
	 * The image is shown only when chapters exist and doNotify found an image or thumbnail URL.
	 */
	public void displayCurrentSlide(int chapterIdx, String statusBar) {
		String imageURL = doNotify(chapterIdx, statusBar);
		if (mChapterList.isEmpty()) {
			Log.w(TAG, "mChapterList.isEmpty");
		} else if (imageURL != null) {
			boolean newImageDisplayed = mImageLoader.displayImage(imageURL, mImageView);
			Log.d(TAG, "chapterIdx=" + chapterIdx + " chapterTimeStamp=" + mChapterList.get(chapterIdx).getTimeStamp()
					+ " currentPosition=" + (!mMediaPlayer.isMediaPlayerExist() ? "N" : mMediaPlayer.getCurrentPosition())
					+ " isNewImage=" + newImageDisplayed + " isChild=" + isChild() + " URL=" + imageURL);
		}
	}

	/**
	 * Uses the chapter's image URL, or its thumbnail when there is no image. With a status-bar
	 * action, when not finishing and on API 24 or higher, it also updates the notification service
	 * with a one-based chapter number: index 0 is sent as "1".
	 */
	protected String doNotify(int chapterIdx, String statusBar) {
		if (this instanceof VideoPlayerActivity && chapterIdx < mLastMinChapterIndex) {
			chapterIdx = mLastMinChapterIndex;
		}
		String imageURL = null;
		if (!mChapterList.isEmpty()) {
			imageURL = mChapterList.get(chapterIdx).getImageURL();
			if (imageURL == null) {
				imageURL = mChapterList.get(chapterIdx).getThumbnailURL();
			}
		}

		if ((statusBar != null) && !isFinishing() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			Intent intent = new Intent(this, StatusBarPlayerService.class);
			intent.setAction(statusBar);
			intent.putExtra("session", mSession.getTitle());
			intent.putExtra("session guid", mSession.getGuid());
			intent.putExtra("chapter index", Integer.toString(chapterIdx + 1));
			intent.putExtra("chapter", mChapterList.isEmpty() ? "" : mChapterList.get(chapterIdx).getDescription());
			intent.putExtra("session url", mSession.getKeyFrameURL(false));
			intent.putExtra("url", imageURL);
			startService(intent);
		}

		return imageURL;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "onLowMemory");
	}

	public void onControllerHide() {
		// Failures while hiding are logged only.
		try {
			mMediaController.hide();
		} catch (Exception e) {
			Log.d(TAG, "onControllerHide", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged " + newConfig.orientation);
		if (mBasePlayerPaamMenu != null) {
			mBasePlayerPaamMenu.onConfigurationChanged(newConfig);
		}
		// In landscape, the action bar is hidden and the title shown for 3 s, except in PAAM mode.
		// Portrait shows the bar again.
		if (mMediaController.toRescaleScreenSize()) {
			mMediaController.fitSize();
		}

		mMediaController.resizeScreenButton();
		boolean isLandscapeScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscapeScreen) {
		    if (!mMainManager.getAccount().isPaamMode()){
                getSupportActionBar().hide();
                showTitleForSeconds();
            }
		} else {
			getSupportActionBar().show();
		}
		// Rotations started by orientationChanged are not counted as analytics events; the flag is
		// reset here instead.
		if (!mIsOrientationChangedFromBar) {
			Globals.onFlurryEvent("View switched", "", isLandscapeScreen ? "Landscape" : "Portrate");
		} else {
			mIsOrientationChangedFromBar = false;
		}
	}


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mBasePlayerPaamMenu != null) {
            mBasePlayerPaamMenu.onPostCreate();
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The PAAM menu gets the first chance to handle the item; the home arrow behaves like
		// back.
		if (mBasePlayerPaamMenu != null && mBasePlayerPaamMenu.onOptionsItemSelected(item)){
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sleeps on a background thread and hides the title on the UI thread after
	 * WITHIN_MSEC_DONT_SEEK.
	 */
	protected void showTitleForSeconds() {
		final TextView titleTextView = (TextView) findViewById(R.id.image_title);
		titleTextView.setVisibility(View.VISIBLE);
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(WITHIN_MSEC_DONT_SEEK);
				} catch (Exception e) {
					Log.v(TAG, "sleep2", e);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						titleTextView.setVisibility(View.GONE);
					}
				});
			}
		})).start();
	}

	/**
	 * Works only while a ProgressDialog is showing. The message shows megabytes read followed by 0
	 * to 3 dots that cycle on each call. The maximum changes only for a positive, different
	 * length, and progress is rounded: 2.6 gives 3. A log line is written only at whole megabytes.
	 */
	public void setDialogText(float contentRead, int contentLength) {

		if (getDialog() != null && getDialog().isShowing() && getDialog() instanceof ProgressDialog) {
			String str = (String) getText(R.string.wait_loading_progress);
			str = MessageFormat.format(str, contentRead);
			mDialogDotCounter++;
			mDialogDotCounter %= 4;
			str = str + (mDialogDotCounter == 0 ? "   " : mDialogDotCounter == 1 ? ".  " : mDialogDotCounter == 2 ? ".. "
					: "...");
			ProgressDialog dialog = (ProgressDialog) getDialog();
			dialog.setIndeterminate(false);
			if (dialog.getMax() != contentLength && contentLength > 0) {
				dialog.setMax(contentLength);
			}
			dialog.setMessage(str);
			dialog.setProgress((int) (contentRead + 0.5));

			if (contentRead == (int) (contentRead)) {
				Log.d(TAG, "message: " + str + ", contentLength: " + contentLength);
			}
		}
	}

	/**
	 * Waits 15 s when buffered and 60 s otherwise. Without buffering, a still-showing progress
	 * dialog is replaced by the NO_PROGRESS dialog. With buffering, that happens only when
	 * progress is still 0 and the dot counter is 0, meaning setDialogText was not called or was
	 * called a multiple of four times.
	 */
	private void waitingFollower() {
		try {
			Thread.sleep(mExtras.getBoolean(BUFFER_TAG) ? 15000 : 60000);
		} catch (Exception e) {
			Log.v(TAG, "sleep3", e);
		}
		if (!isFinishing() && getDialog() != null && getDialog().isShowing() && getDialog() instanceof ProgressDialog) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mExtras.getBoolean(BUFFER_TAG)) {
						dismissFragmentDialog(PROGRESS_KEY);
						showFragmentDialog(NO_PROGRESS_KEY);
					} else {
						if (getDialog() != null && ((ProgressDialog) getDialog()).getProgress() == 0
								&& mDialogDotCounter == 0) {
							showFragmentDialog(NO_PROGRESS_KEY);
						}
					}
				}
			});
		}
	}

	/**
	 * The first report comes 5 minutes (300000 ms) after creation, then one every 5 minutes while
	 * the activity is not finishing and the player exists. Each tick stores the current chapter in
	 * mLastIndex first.
	 */
	private void sendLogViewingReportLoop() {
		try {
			Thread.sleep(300000);
		} catch (Exception e) {
			Log.v(TAG, "sleep4", e);
		}
		while (!isFinishing() && mMediaPlayer.isMediaPlayerExist()) {
			mLastIndex = actualIndex(mMediaPlayer.getCurrentPosition());
			sendLogViewingReport(false);
			try {
				Thread.sleep(300000);
			} catch (Exception e) {
				Log.v(TAG, "sleep5", e);
			}
		}
	}

	/**
	 * Sends only when chapters were recorded, total play time is positive, play time grew or
	 * completion is requested, and chapters exist or this is a webcast. Play and pause times are
	 * rounded to seconds: 1499 ms gives 1 and 1500 gives 2.
	 */
	synchronized private void sendLogViewingReport(boolean toSendSessionCompleted) {
		if (!mChapterListenIndexesList.isEmpty()) {
			long lastTotalPlayTime = mMediaPlayer.getLastTotalPlayTime();
			long TotalPlayTime = mMediaPlayer.getTotalPlayTime();
			if (TotalPlayTime > 0 && (TotalPlayTime > lastTotalPlayTime || toSendSessionCompleted)
					&& (!mChapterList.isEmpty() || mExtras.getBoolean(IS_WEBCAST))) {
				long TotalPauseTime = mMediaPlayer.getTotalPauseTime();
				int lastIndex = -1;
				ArrayList<Chapter> chapterListenList = new ArrayList<>();
				// Consecutive repeats are collapsed and chapters already reported are skipped.
				for (int index : mChapterListenIndexesList) {
					if (index != lastIndex) {
						if (!mExtras.getBoolean(IS_WEBCAST) && !mChaptersReportedList.contains(mChapterList.get(index))) {
							chapterListenList.add(mChapterList.get(index));
							mChaptersReportedList.add(mChapterList.get(index));
						}
						lastIndex = index;
					}
				}

				// Chapters after the last recorded index up to mLastIndex (or up to the last
				// chapter when it is -1) count as played through. Example: recorded [0,0,2] with
				// mLastIndex 4 reports 0, 2, 3 and 4.
				if (!mExtras.getBoolean(IS_WEBCAST)) {
					int fromIndex = mChapterListenIndexesList.get(mChapterListenIndexesList.size() - 1);
					mLastIndex = mLastIndex > -1 ? mLastIndex : mChapterList.size() - 1;
					for (int index = fromIndex + 1; index <= mLastIndex; index++) {
						if (!mChaptersReportedList.contains(mChapterList.get(index))) {
							chapterListenList.add(mChapterList.get(index));
							mChaptersReportedList.add(mChapterList.get(index));
						}
					}
				}
				mMainManager.getLogManager().sendLogViewingReport(mSession.getGuid(), mLogWatchID,
						(int) ((TotalPlayTime + 500) / 1000), (int) ((TotalPauseTime + 500) / 1000), chapterListenList,
						toSendSessionCompleted, mMediaPlayer.getDuration(), true);
				// The next report continues from the chapter reached now, and mLastIndex becomes
				// unknown again.
				mChapterListenIndexesList.clear();
				mChapterListenIndexesList.add(mLastIndex);
				mLastIndex = -1;
			}
		}
	}

	/**
	 * Only applies a speed deferred by setVariableSpeed; it does not itself call start on
	 * mMediaPlayer.
	 */
	@Override
	public void start() {
		if (mToSetVariableSpeed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mMediaPlayer.setPlaybackParams(mPlaybackParams);
			mToSetVariableSpeed = false;
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {

        // Buffered media counts as fully buffered once the player exists. Otherwise playback
        // progress is used as the percentage.
        if (mMediaPlayer.isMediaPlayerExist() && mExtras.getBoolean(BUFFER_TAG)) {
            return 100;
        }
        // The long multiplication keeps position*100 from overflowing int for media longer than
        // about 6 hours. Example: 90000 of 360000 ms gives 25.
        int percentage = !mMediaPlayer.isMediaPlayerExist() ? 0 : (int) ((long) mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration());
        if (percentage != mOldBufferPercentage) {
            mOldBufferPercentage = percentage;
            Log.d(TAG, "getBufferPercentage=" + percentage);
        }
        return percentage;

	}

	@Override
	public int getCurrentPosition() {
		return !mMediaPlayer.isMediaPlayerExist() ? 0 : mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// The session duration is in seconds.
		return mSession.getDuration() * 1000;
	}

	@Override
	public boolean isPlaying() {
		// Reports the activity's flag rather than asking the player.
		return !mMediaPlayer.isMediaPlayerExist() ? false : mIsPlaying;
	}

	/**
	 * Only records listening here. It adds the chapters from the last recorded index+1 up to the
	 * current position's chapter, then the target's chapter. Example: last recorded 1, now in
	 * chapter 3, seeking to chapter 0 adds 2, 3 and 0. At least one index must already be
	 * recorded.
	 */
	@Override
	public void seekTo(int msec) {
		synchronized (this) {
			int currentIndex = actualIndex(mMediaPlayer.getCurrentPosition());
			for (int index = mChapterListenIndexesList.get(mChapterListenIndexesList.size() - 1) + 1; index <= currentIndex; index++) {
				mChapterListenIndexesList.add(index);
			}
			mChapterListenIndexesList.add(actualIndex(msec));
		}
	}

	@Override
	public boolean setVariableSpeed(float speed) {
		boolean ret = true;
		if (mMediaPlayer.isMediaPlayerExist()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mPlaybackParams.setSpeed(speed);
				if (mIsPlaying) {
					mMediaPlayer.setPlaybackParams(mPlaybackParams);
				} else {
					mToSetVariableSpeed = true;
				}
				mClosedCaptionController.setVariableSpeed(speed);
			}
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void resetLastMinChapterIndex() {
		mLastMinChapterIndex = 0;
	}

	/**
	 * Handles notification actions, ignoring those for another session; play and pause both go
	 * through the controller's toggle.
	 */
	@Override
	public void action(String sessionGuid, String action) {
		if (!mSession.getGuid().equals(sessionGuid)) {
			Log.w(TAG, "action for the wrong session " + sessionGuid);
		} else if (action.equals("action_play") || action.equals("action_pause")) {
			mMediaController.updatePausePlay();
			Globals.onFlurryEvent("notification", "", isPlaying() ? "pause" : "play");
		} else if (action.equals("action_previous")) {
			preview(true);
			Globals.onFlurryEvent("notification", "", "Next Chapter");
		} else if (action.equals("action_next")) {
			next(true);
			Globals.onFlurryEvent("notification", "", "Next Chapter");
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.d(TAG, "onCompletion currentPosition=" + mMediaPlayer.getCurrentPosition());
		// If still marked as playing, the controller updates its pause/play state.
		if (isPlaying()) {
			mMediaController.updatePausePlay();
		}
	}

	@Override
	public void onProgress(int hashCode, long contentRead, long contentLength) {

		// Handles only the download of this activity's URL, matched by hash, in streaming mode.
		if (hashCode == mMovieString.hashCode() && mMediaPlayer instanceof StreamingMediaPlayer) {

			// Long division gives tenths of a megabyte: 2,560,000 bytes gives 25, shown as 2.5.
			// The length is rounded to whole megabytes: 2,600,000 gives 3.
			float totalMB = contentRead / 100000;
			setDialogText(totalMB / 10.0f, (int) ((contentLength + 500000) / 1000000));

			// Once the whole file is read and nothing is playing, the player is created and
			// started off the UI thread, and the activity finishes if that fails.
			if (contentRead == contentLength
					&& contentLength != 0
					&& (!mMediaPlayer.isMediaPlayerExist() || !mMediaPlayer.isPlaying())) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						if (!((StreamingMediaPlayer) mMediaPlayer).createAndPlay()) {
							finish();
						}
					}

				})).start();
			}
		}

	}

	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick");
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			try {
				mMediaController.show();
			} catch (Exception e) {
				Log.i(TAG, "onClick", e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
	}

	/*
	 * on back key, also finish a player activity that started this one
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean paamBackProceed = true;
			List<GuiEventListener> guiListeners = mMainManager.getGuiListeners();
			// Inspects the listener just below the top of the list, with the index clamped into
			// range: a size of 3 gives index 1, a size of 1 gives 0.
			int guiIndex = guiListeners.size() - 2;
			if (guiIndex < 0) {
				guiIndex = 0;
			}
			if (guiIndex >= guiListeners.size()) {
				guiIndex = guiListeners.size() - 1;
			}
			GuiEventListener guiEventListener = guiListeners.get(guiIndex);
			if (guiEventListener instanceof BasePlayerActivity) {
				// remove old player from stack
				Log.i(TAG, "remove BasePlayerActivity that activate BasePlayerActivity");
				((Activity) guiEventListener).finish();
			}

			if (mMediaPlayer.isMediaPlayerExist()) {
                // In PAAM mode the menu may consume back. Otherwise the current chapter is saved
                // in mLastIndex for the report that onStop sends.
                if (mMainManager.getAccount().isPaamMode()) {
                    paamBackProceed = mBasePlayerPaamMenu.onBackPressed();
                }
                if (paamBackProceed) {
                    mLastIndex = actualIndex(mMediaPlayer.getCurrentPosition());
                    super.onBackPressed();
                } else {
                    // Back was consumed, so playback resumes if the menu says it was playing.
                    if (BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
                        mMediaController.updatePausePlay();
                    }
                    return true;
                }
			} else {
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onLongClick(View view) {
		// The static flag also decides fullscreen in later onCreate calls.
		mIsFullscreen = !mIsFullscreen;
		Log.i(TAG, "onLongClick isFullscreen " + mIsFullscreen);
		if (mIsFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return true;
	}

	public void refreshMediaController() {
		// Re-showing refreshes the controller while it is visible and paused.
		if (mMediaController.isShowing() && !mMediaPlayer.isPlaying()) {
			mMediaController.show();
		}
	}

	public void delBookmark(Bookmark bookmark) {
		mMediaController.delBookmark(bookmark);
	}

	protected void loadBookmarksFromFile() {
		FileInputStream fstream = null;
		BufferedReader bufferedReader = null;
		final List<Bookmark> bookmarkList = new ArrayList<>();

		try {

			// One file per session, named by the hash of the session guid, with one JSON bookmark
			// per line. A malformed line stops reading, and the lines already read are dropped.
			File file = new File(Globals.getDir(5),
					Integer.toString(mSession.getGuid().hashCode()));
			if (!file.exists()) {
				return;
			}
			fstream = new FileInputStream(file);

			bufferedReader = new BufferedReader(new InputStreamReader(fstream));
			String strLine = bufferedReader.readLine();
			while (strLine != null) {
				JSONObject json = new JSONObject(strLine);
				bookmarkList.add(new Bookmark(json));
				strLine = bufferedReader.readLine();
			}
			// The list is applied and the bookmark fragment refreshed on the UI thread.
			if (!bookmarkList.isEmpty()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sessionBookmarks(bookmarkList);
						refresh(Refresh.BOOKMARK_FRAGMENT, null);
					}
				});
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "loadBookmarksFromFile1" + e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, "loadBookmarksFromFile2", e);
		} catch (Exception e) {
			Log.e(TAG, "loadBookmarksFromFile3", e);
		} finally {
			try {
				if (fstream != null) {
					fstream.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
				Log.v(TAG, "close", e);
			}
		}

	}

	@Override
	public void sessionBookmarks(final String sessionGuid, final List<Bookmark> listBookmarks) {
		super.sessionBookmarks(sessionGuid, listBookmarks);
		// A null guid is accepted for any session. Existing marks are cleared before the rebuild,
		// so marks are not duplicated.
		if ((sessionGuid == null || sessionGuid.equals(mSession.getGuid()))) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mMediaController.delAllBookmarks();
					sessionBookmarks(listBookmarks);
					refresh(Refresh.BOOKMARK_FRAGMENT, "Communication");
				}

			});
		}
	}

	/**
	 * Replaces mListBookmarks by insertion sort on real time; equal times keep their arrival
	 * order. Kept bookmarks have statusAuth 2 or are the user's own. When statusAuth is not 1,
	 * mark types 1 to 3 become 4 and others 0. Other bookmarks get only a negative mark, -1-type:
	 * type 2 gives -3.
	 */
	public void sessionBookmarks(List<Bookmark> listBookmarks) {
		mListBookmarks = new LinkedList<>();
		for (int i = 0; i < listBookmarks.size(); i++) {
			int j;
			for (j = 0; j < mListBookmarks.size()
					&& mListBookmarks.get(j).getRealTime() <= listBookmarks.get(i).getRealTime(); j++) {
				;
			}
			if (listBookmarks.get(i).getStatusAuth() == 2 || listBookmarks.get(i).isMyBookmark()) {
				mListBookmarks.add(j, listBookmarks.get(i));
				int statusType = listBookmarks.get(i).getStatusType();
				if (listBookmarks.get(i).getStatusAuth() != 1) {
					if (statusType == 1 || statusType == 2 || statusType == 3) {
						statusType = 4;
					} else {
						statusType = 0;
					}
				}
				mMediaController.addBookmarkMark(listBookmarks.get(i).getRealTime(), statusType, listBookmarks.get(i));
			} else {
				Log.i(TAG, "don't add private not mine book mark to the list " + listBookmarks.get(i).getID());
				mMediaController.addBookmarkMark(listBookmarks.get(i).getRealTime(), -1
						- listBookmarks.get(i).getStatusType(), listBookmarks.get(i));
			}

		}
		if (mMainManager.getAccount().isPaamMode()) {
			mBasePlayerPaamMenu.refreshBookmarks();
		}

	}

	/**
	 * Inserts after any bookmarks with an equal time. The mark type is the status type when
	 * statusAuth is 1, otherwise 4.
	 */
	public void sessionBookmark(Bookmark bookmark) {
		int i;
		for (i = 0; i < mListBookmarks.size()
				&& mListBookmarks.get(i).getRealTime() <= bookmark.getRealTime(); i++) {
			;
		}
		mListBookmarks.add(i, bookmark);
		byte bookmarkType = bookmark.getStatusAuth() == 1 ? bookmark.getStatusType()
				: (byte) 4;
		mMediaController.addBookmarkMark(bookmark.getRealTime(), bookmarkType, mListBookmarks.get(i));

		refresh(Refresh.BOOKMARK_FRAGMENT, null);
		if (mMainManager.getAccount().isPaamMode()) {
			mBasePlayerPaamMenu.refreshBookmarks();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

		Log.v(TAG, "onActivityResult");

		if (requestCode == ADD_BOOKMARK_ACTIVITY && resultCode == RESULT_OK) {
			// The account's user type is overridden by the course: 1 means not instructor, 2 means
			// instructor.
			boolean isInstructor = "Instructor".equals(mMainManager.getAccount().getUserType());

			Course course = mMainManager.getSessionManager().getCourse(mCourseGuid);

			if (course != null) {
				if (course.getIsInstructor() == 1) {
					isInstructor = false;
				} else if (course.getIsInstructor() == 2) {
					isInstructor = true;
				}
			}
			Bookmark bookmark = new Bookmark(data.getByteExtra("statusType", (byte) 0),
					(byte) 1, data.getStringExtra("text"), true, isInstructor);
			bookmark.setTimelineOffset(data.getIntExtra("mMediaPlayerCurrentPosition", 0));
			bookmark.setSessionGuid(data.getStringExtra("mSessionGuid"));

			// The bookmark is queued as pending and shown locally right away.
			mMainManager.getBookmarkManager().addPendingBookmark(bookmark);
			sessionBookmark(bookmark);

		}
		// In PAAM mode, returning from any started activity resumes playback if it was playing.
		if (mMainManager.getAccount().isPaamMode()
				&& BasePlayerPaamMenu.getPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
			mMediaController.updatePausePlay();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void refresh(Refresh refresh, final String refreshObject) {
		super.refresh(refresh, refreshObject);
		if (refresh == Refresh.CHOSE_CHAPTER) {
			// For CHOSE_CHAPTER the object is a chapter index as text. For BOOKMARK_CHOSEN it is a
			// position in milliseconds. In this class seekTo only records chapters.
			long chapterTime = mChapterList.get(Integer.parseInt(refreshObject)).getTimeStamp();
			seekTo((int) chapterTime);

			if (mMainManager.getAccount().isPaamMode()){
                mBasePlayerPaamMenu.playbackScreen();
            }
		} else if (refresh == Refresh.BOOKMARK_FRAGMENT) {
			FragmentEventListener.Type type = "Communication".equals(refreshObject) ? FragmentEventListener.Type.BOOKMARK_FROM_COMMUNICATION
					: FragmentEventListener.Type.BOOKMARK;
			mMainManager.refreshFragmentListeners(type, mListBookmarks);
		} else if (refresh == Refresh.BOOKMARK_CHOSEN) {
			seekTo(Integer.valueOf(refreshObject));
			refreshMediaController();
			if (mMainManager.getAccount().isPaamMode()){
                mBasePlayerPaamMenu.playbackScreen();
            }
		} else if (refresh == Refresh.BOOKMARK_DELETE) {
			refreshBookmarksDelete(refreshObject);
		} else if (refresh == Refresh.BOOKMARKS) {
			refreshBookmarks(refreshObject);
		} else if (refresh == Refresh.LOG_NEW_VIEWING) {
			// The object is "sessionGuid,watchId", split at the first comma: "abc,42" gives the
			// watch id "42".
			if (mSession.getGuid().equals(refreshObject.substring(0, refreshObject.indexOf(",")))) {
				mLogWatchID = refreshObject.substring(refreshObject.indexOf(",") + 1);
				mMediaController.enableAskAQuestionButton();
			}
		} else if (refresh == Refresh.CONNECTION_LOST && this instanceof VideoPlayerActivity) {
			Toast toast = Toast.makeText(this, "Connection lost", Toast.LENGTH_SHORT);
			toast.show();
		} else if (refresh == Refresh.CHAPTERS && mSession.getGuid().equals(refreshObject)) {
			refreshChapters();
		}
	}

	private void refreshBookmarksDelete(final String refreshObject) {
		// The index refers to mListBookmarks. The bookmark is removed locally and from the
		// controller, then queued as a pending edit of type 2.
		int index = Integer.parseInt(refreshObject);
		if (mListBookmarks.size() <= index) {
			Log.e(TAG, "cannot delete bookmark " + index);
		} else {
			Bookmark bookmark = mListBookmarks.remove(index);
			delBookmark(bookmark);
			Log.i(TAG, "try delete bookmark " + bookmark.getID());
			bookmark.setEditType((byte) 2);
			bookmark.setPending(true);
			mMainManager.getBookmarkManager().addPendingBookmark(bookmark);
		}
	}

	private void refreshBookmarks(final String refreshObject) {
		// Walks backwards so removals do not shift indexes not yet visited. Only type-2 edits that
		// are no longer pending are dropped.
		for (int index = mListBookmarks.size() - 1; index >= 0; index--) {
			if (mListBookmarks.get(index).getEditType() == 2) {
				if (!mListBookmarks.get(index).isPending()) {
					Log.i(TAG, "delete bookmark " + mListBookmarks.get(index).getID());
					delBookmark(mListBookmarks.get(index));
					mListBookmarks.remove(index);
				}
			}
		}

		// An empty list also passes this check and triggers a new request.
		if ("connect".equals(refreshObject)) {
			// only re-request from the server when every remaining bookmark is still pending
			for (Bookmark bookmark : mListBookmarks) {
				if (!bookmark.isPending()) {
					return;
				}
			}
			prepareFromCommunication();
		}
	}

	/**
	 * Reloads chapters, notifies the fragments and, when chapters exist, shows the slide for the
	 * start time with a play status on the UI thread.
	 */
	private void refreshChapters() {
		mChapterList = mSession.getChapters();
		mMainManager.refreshFragmentListeners(FragmentEventListener.Type.CHAPTERS, mSession);
		if (!mChapterList.isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayCurrentSlide(actualIndex(mMediaPlayer.getStartTimeMsec()), "action_play");
				}
			});
		}
	}

	/**
	 * Pauses if playing and opens the question screen with request code 7, passing the current
	 * position and watch id.
	 */
	public void askAQuestion() {
		if (isPlaying()) {
			mMediaController.updatePausePlay();
		}
		Intent intent = new Intent(this, AskQuestionActivity.class);
		intent.putExtra("COURSE_GUID", mCourseGuid);
		intent.putExtra("SESSION_GUID", mSession.getGuid());
		intent.putExtra("RECORDING_NAME", mSession.getTitle());
		intent.putExtra("WATCH_ID", mLogWatchID);
		intent.putExtra("SESSION_TIME", getCurrentPosition());
		startActivityForResult(intent, 7);
	}

	/**
	 * Requests the opposite orientation and returns true when switching to landscape.
	 */
	public boolean orientationChanged() {
		boolean isLandscapeScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setRequestedOrientation(isLandscapeScreen ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mIsOrientationChangedFromBar = true;
		return !isLandscapeScreen;
	}

	@Override
	public void closedCaptions(final String sessionGuid, final List<ClosedCaption> ccList) {
		// Captions for another session are ignored.
		if (mSession.getGuid().equals(sessionGuid)) {
			mClosedCaptionController.start(ccList);
		}
	}


}
