/*
 * Plays a course video or webcast on a SurfaceView next to slides, adding video-specific handling
 * on top of SlidesPlayerActivity. surfaceCreated calls mediaPlayerPrepare, which sets the data
 * source. onPrepared then either starts at once or waits for enough buffering before seeking to
 * the saved start time. onVideoSizeChanged scales the surface container, and startVideoPlayback
 * starts the player only when mIsInitialSeekUnfinished is false, mIsPlaying is false and
 * mIsVideoSizeKnown is true. For webcasts, refresh handles server state events,
 * mCheckWebcastRestoreTask polls for state, and restartActivity relaunches the screen; background
 * threads sleep and then re-check the player.
 */
package com.zentefen.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentefen.data.Course;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

public class VideoPlayerActivity extends SlidesPlayerActivity implements MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback {

	/**
	 * Number of consecutive buffering updates at an unchanged percentage after which
	 * onBufferingUpdate stops waiting and starts the initial seek.
	 */
	private static final int STALLED_TIMES = 6;

	/**
	 * Delay for mStoppedBufferingTask; each buffering update reposts it while waiting, so the seek
	 * starts once no update arrives for this long.
	 */
	private static final int WITHIN_MSEC_BUFFERING_STOPPED = 6000;
	/**
	 * Buffer percentage to reach before the initial seek, set in onPrepared and capped at 99.
	 */
	private int mBufferedEnough;
	private int mStalledCount;

	private SurfaceHolder mHolder;
	/**
	 * Set on CONNECTION_LOST and compared on CONNECTION_FOUND to decide whether the outage was
	 * long enough to restart.
	 */
	private long mWebcastConnectionLostTime;

	private Handler mTasksHandler;

	/**
	 * Gates startVideoPlayback; cleared in mediaPlayerPrepare and set by the private
	 * onVideoSizeChanged overload.
	 */
	private boolean mIsVideoSizeKnown = false;
	/**
	 * mediaPlayerPrepare does nothing while this is false.
	 */
	private boolean mIsSurfaceCreated = false;
	private boolean mIsSurfaceDestroyed = false;
	private boolean mIsPrepared = false;
	/**
	 * Set by onSeekComplete; next and preview clear it before forceOnSeekComplete checks it.
	 */
	private boolean mIsOnSeekComplete;
	/**
	 * Static, so it counts onCreate calls across activity instances; a back key press jumps it to
	 * MAX_RUN_COUNTER.
	 */
	private static int mRunCounter = 0;
	private static final int MAX_RUN_COUNTER = 3;
	/**
	 * True until onSeekComplete, startAtPauseMode or the short-start path in onPrepared clears it;
	 * while true, startVideoPlayback does nothing.
	 */
	protected boolean mIsInitialSeekUnfinished = true;
	/**
	 * True until the initial seek is issued or skipped, so neither the buffering timer nor
	 * buffering updates seek twice.
	 */
	protected boolean mIsInitialSeekUnstarted = true;

	/**
	 * Last reported buffer percentage, used for stall detection, the log bands and
	 * getBufferPercentage.
	 */
	protected int mPrevBufferPercent;
	private static final int TIME_FOR_WEBCAST_STATE_CHECK = 20 * 1000; // mS

	static final String STREAMING_ERROR = "StreamingError";
	static final String PAUSE = "Paused";
	/**
	 * Holds a state string from a WEBCAST_STATE event, or the local values
	 * "OnPause"/"PauseOnPause" written by onPause, or null.
	 */
	private String mWebcastState;
	/**
	 * True while a state check is posted; blocks posting another until a WEBCAST_STATE event or
	 * clean resets it.
	 */
	private boolean mIsWebcastStateInLoop = false;
	private boolean mIsWebcastCompleted = false;
	/**
	 * Bumped by onPause and onResume; the delayed thread started in onPause writes mWebcastState
	 * only if the count is unchanged after 20 s.
	 */
	private volatile int mPauseResumeCount;

	/**
	 * Position seen on the previous watchdog check in checkPlaybackRunning; MAX_SAME_POSITION
	 * bounds how many unchanged checks are allowed.
	 */
	private int mCurrentPosition;
	private int mSamePositionCounter;
	private static final int MAX_SAME_POSITION = 15;

	/**
	 * Set when a call starts, so only a call end that follows a started call restarts the
	 * activity.
	 */
	private boolean isIncomingCall = false;

	public static void resetRunCounter() {
		mRunCounter = 0;
	}

	/**
	 * True after three onCreate calls since the last reset, or after the back key.
	 */
	public static boolean isRunCounterCompleted() {
		return mRunCounter >= MAX_RUN_COUNTER;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mRunCounter++;

		// PAAM accounts get their own layout and menu; mBasePlayerPaamMenu stays unset otherwise.
		if (mMainManager.getAccountManager() != null && mMainManager.getAccount().isPaamMode()) {
			setContentView(R.layout.video_player_paam);
			mBasePlayerPaamMenu = new BasePlayerPaamMenu(this);
		} else {
			setContentView(R.layout.video_player);
		}

		SurfaceView sv = (SurfaceView) findViewById(R.id.surface);

		// All view and player wiring happens only when the superclass has created both the
		// controller and the player.
		if (mMediaController != null && mMediaPlayer != null) {

			View view = findViewById(R.id.video_container);
			int orientation = getResources().getConfiguration().orientation;
			boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			Point p = new Point();
			getWindowManager().getDefaultDisplay().getSize(p);
			// Landscape fills the parent; portrait uses 35% of the display height, e.g. 1920 px
			// tall gives 672 px.
			int height = isLandscape ? LinearLayout.LayoutParams.MATCH_PARENT : p.y * 35 / 100;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			view.setLayoutParams(layoutParams);

			TextView title = (TextView) findViewById(R.id.image_title);
			title.setText(mSession.getTitle());

			// In landscape the title is shown only briefly and not for PAAM accounts.
			if (isLandscape && mMainManager.getAccountManager() != null && !mMainManager.getAccount().isPaamMode()) {
				showTitleForSeconds();
			}

			mMediaController.setMediaPlayer(this);
			mMediaController.setAnchorView((FrameLayout) view, mExtras.getBoolean("is webcast"));
			mClosedCaptionController.setAnchorView((FrameLayout) view);

			sv.setOnClickListener(this);
			sv.setOnLongClickListener(this);
			// Registering the callback means surfaceCreated will later call mediaPlayerPrepare.
			mHolder = sv.getHolder();
			mHolder.addCallback(this);
			mMediaPlayer.setSurfaceHolder(mHolder);

			// The slide image stays visible until startVideoPlayback or a buffered onPrepared
			// hides and releases it.
			mImageView = (ImageView) findViewById(R.id.slide_2_image_view);
			mImageView.setOnClickListener(this);
			mImageView.setOnLongClickListener(this);

			// Created on the UI thread in onCreate, so posted tasks run there.
			mTasksHandler = new Handler();

			createTabs(R.id.tabHost, R.id.realTabContent);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("Player", "onPrepared");
		super.onPrepared(mp);
		// In buffer mode the slide image is dropped as soon as the player is prepared.
		if (mExtras.getBoolean("buffer") && mImageView != null) {
			mImageView.setVisibility(View.GONE);
			if (mImageView.getDrawable() != null) {
				mImageView.setImageBitmap(null);
			}
			mImageView = null;
		}
		mIsPrepared = true;

		int startTimeMsec = mMediaPlayer.getStartTimeMsec();
		// A start under 3 s plays from the beginning with no seek; both seek flags are cleared so
		// startVideoPlayback is not blocked.
		if (startTimeMsec < 3000) {
			// no point seeking
			Log.d("Player", "onPrepared skipping seek. startTimeMsec=" + startTimeMsec);
			mIsInitialSeekUnstarted = false;
			mIsInitialSeekUnfinished = false;
			mMediaPlayer.setStartTimeMsec(0);
			startVideoPlayback();
		} else {
			int durationMsec = mMediaPlayer.getDuration();
			// The start point as a percentage of duration, plus 5: a start of 600000 ms in a
			// 1200000 ms video gives 50 + 5 = 55%. The long cast keeps startTimeMsec * 100 from
			// overflowing int; a zero duration gives 5.
			mBufferedEnough = durationMsec != 0 ? (int) ((long) startTimeMsec * 100 / durationMsec) + 5 : 5;
			if (mBufferedEnough > 99) {
				mBufferedEnough = 99;
			}
			Log.d("Player", "onPrepared buffering to " + mBufferedEnough + "%, later seeking to startTimeMsec="
					+ startTimeMsec + " of " + durationMsec);
			// Fallback in case no buffering update ever arrives; onBufferingUpdate reposts or
			// cancels it.
			mTasksHandler.postDelayed(mStoppedBufferingTask, WITHIN_MSEC_BUFFERING_STOPPED);
		}

		// Start paused when asked through the extras, or when the PAAM menu's stored state is
		// PUASE; getAndResetPlaying also clears that state.
		if (mExtras.getBoolean("is pausing") || (mMainManager.getAccount().isPaamMode() && BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PUASE)) {
			startAtPauseMode();
		}

		// The stall watchdog runs only for non-buffered playback and loops on its own thread until
		// the activity finishes or the player is gone.
		if (!mExtras.getBoolean("buffer")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					checkPlaybackRunning();
				}
			}).start();
		}
	}

	/**
	 * Clears mIsInitialSeekUnfinished so playback can start without waiting for a seek. If already
	 * playing, updatePausePlay is called once; otherwise it is called twice, with a 100 ms sleep
	 * between the calls when the position is past 1 ms.
	 */
	private void startAtPauseMode() {
		mIsInitialSeekUnfinished = false;
		if (isPlaying()) {
			Log.d("Player", "start at pause mode");
			mMediaController.updatePausePlay();
		} else {
			Log.d("Player", "start at pause mode - should play and pause again");
			mMediaController.updatePausePlay();
			if (getCurrentPosition() > 1) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Log.v("Player", "sleep1", e);
				}
			}
			mMediaController.updatePausePlay();
		}
	}

	/**
	 * Runs on the UI thread after buffering has been silent for WITHIN_MSEC_BUFFERING_STOPPED; it
	 * seeks only if the seek has not already started.
	 */
	private Runnable mStoppedBufferingTask = new Runnable() {
		@Override
		public void run() {
			Log.d("Player", "mStoppedBufferingTask");
			if (mIsInitialSeekUnstarted) {
				startInitialSeek();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		Log.d("Player", "onStart");
		if (mIsSurfaceDestroyed) {
			mIsSurfaceDestroyed = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// For webcasts, a thread marks the state "OnPause", or "PauseOnPause" if it was already
		// Paused or StreamingError, 20 s later unless onResume or another onPause came first.
		if (mExtras.getBoolean("is webcast")) {
			final int pauseResumeCount = ++mPauseResumeCount;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(TIME_FOR_WEBCAST_STATE_CHECK);
					} catch (Exception e) {
						Log.v("Player", "sleep2", e);
					}
					Log.d("Player", "mWebcastState " + mWebcastState);
					if (pauseResumeCount == mPauseResumeCount) {
						mWebcastState = !PAUSE.equals(mWebcastState) && !STREAMING_ERROR.equals(mWebcastState) ? "OnPause"
								: "PauseOnPause";
					}
				}
			}, "sleep_" + TIME_FOR_WEBCAST_STATE_CHECK).start();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Player", "onResume");
		// A released player is prepared again, which only proceeds once the surface exists. With a
		// live webcast player, the play/pause control is refreshed on the UI thread after 1 s.
		if (!mMediaPlayer.isMediaPlayerExist()) {
			mediaPlayerPrepare();
		} else if (mExtras.getBoolean("is webcast")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Log.v("Player", "sleep3", e);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMediaController.updatePausePlay();
						}
					});
				}
			}, "sleep_1000").start();

		}
		if (mExtras.getBoolean("is webcast")) {
			Log.d("Player", "mWebcastState " + mWebcastState);
			mPauseResumeCount++;
			// Paused, StreamingError and PauseOnPause all collapse to Paused; any other state
			// becomes null, so a later InProgress event is ignored unless the webcast had
			// completed.
			mWebcastState = PAUSE.equals(mWebcastState) || STREAMING_ERROR.equals(mWebcastState)
					|| "PauseOnPause".equals(mWebcastState) ? PAUSE : null;
			// After 10 s the server is asked for the webcast state, unless a check is already
			// pending.
			if (!mIsWebcastStateInLoop) {
				mTasksHandler.postDelayed(mCheckWebcastRestoreTask, 10 * 1000);
				mIsWebcastStateInLoop = true;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nexus 10
		if (Build.MODEL.startsWith("Nexus 10")) {
			surfaceDestroyed(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		// Resets the chapter floor used by next and preview.
		mLastMinChapterIndex = 0;
		// A finished webcast is polled for state at once; mIsWebcastCompleted lets a later
		// InProgress or Ready event restart playback.
		if (mExtras.getBoolean("is webcast") && !mIsWebcastStateInLoop) {
			mTasksHandler.post(mCheckWebcastRestoreTask);
			mIsWebcastStateInLoop = true;
			mIsWebcastCompleted = true;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unless the manufacturer string starts with "sams", the player is rebuilt at its current
		// position and the slide image is shown until playback resumes. Without a player, the
		// activity restarts from the saved start time.
		if (mMediaPlayer.isMediaPlayerExist()) {
			if (!Build.MANUFACTURER.startsWith("sams")) {
				int position = mMediaPlayer.getCurrentPosition();
				mMediaController.updatePausePlay();
				mMediaPlayer.release();
				onCreateMediaPlayer();
				mMediaPlayer.setStartTimeMsec(position);
				mMediaPlayer.setSurfaceHolder(mHolder);

				mImageView = (ImageView) findViewById(R.id.slide_2_image_view);

				mImageView.setOnClickListener(this);
				mImageView.setOnLongClickListener(this);

				mImageView.setVisibility(View.VISIBLE);
				Log.d("Player", "restart devise " + Build.MODEL + ", version " + Build.VERSION.SDK_INT);

			}
		} else {
			restartActivity(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In PAAM mode only a switch to landscape re-lays out the video; other modes re-lay out
		// for both orientations.
		if (!mMainManager.getAccount().isPaamMode() || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			View view = findViewById(R.id.video_container);
			boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			Point p = new Point();
			getWindowManager().getDefaultDisplay().getSize(p);
			int height = isLandscape ? LinearLayout.LayoutParams.MATCH_PARENT : p.y * 35 / 100;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			view.setLayoutParams(layoutParams);
			try {
				int videoWidth = mMediaPlayer.getVideoWidth();
				int videoHeight = mMediaPlayer.getVideoHeight();
				int w = getResources().getDisplayMetrics().widthPixels;
				// Target height is the full display in landscape or 35% of it in portrait; on
				// devices whose manufacturer starts with "Amazon", 20 px is subtracted.
				int h = isLandscape ? getResources().getDisplayMetrics().heightPixels : getResources()
						.getDisplayMetrics().heightPixels * 35 / 100;
				if (Build.MANUFACTURER.startsWith("Amazon")) {
					h -= 20;
				}
				onVideoSizeChanged(videoWidth, videoHeight, w, h);
			} catch (Exception e) {
				Log.e("Player", "onConfigurationChanged", e);
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Portrait fits the video into the container's current size, landscape into the full
		// display; zero sizes are only logged.
		if (width > 0 && height > 0) {
			final View view = findViewById(R.id.video_container);
			final int orientation = getResources().getConfiguration().orientation;
			boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			int w;
			int h;

			if (!isLandscape) {
				w = view.getWidth();
				h = view.getHeight();
			} else {
				w = getResources().getDisplayMetrics().widthPixels;
				h = getResources().getDisplayMetrics().heightPixels;
			}
			onVideoSizeChanged(width, height, w, h);

			// Size is now known, so this starts playback unless the initial seek is still pending
			// or playback is already running.
			startVideoPlayback();
		} else {
			Log.w("Player", "onVideoSizeChanged invalid width or height");
		}
	}

	private void onVideoSizeChanged(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight) {
		// Fits the video inside the target box, keeping its aspect ratio: 1280x720 into 1080x672
		// gives ratios 0.84375 and 0.933, the smaller wins, and the result is 1080x607.
		double scaleRatio1 = Double.valueOf((double) surfaceWidth) / Double.valueOf((double) videoWidth);
		double scaleRatio2 = Double.valueOf((double) surfaceHeight) / Double.valueOf((double) videoHeight);
		double smallestScaleRatio = Math.min(scaleRatio1, scaleRatio2);
		int newWidth = (int) (videoWidth * smallestScaleRatio);
		int newHeight = (int) (videoHeight * smallestScaleRatio);

		FrameLayout surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER);
		surfaceContainer.setLayoutParams(params);

		boolean isSizeKnownBefore = mIsVideoSizeKnown;
		mIsVideoSizeKnown = true;
		Log.d("Player", "onVideoSizeChanged width=" + videoWidth + " height=" + videoHeight + " containerWidth="
				+ surfaceWidth + " containerHeight=" + surfaceHeight + " newWidth=" + newWidth + " newHeight="
				+ newHeight);

		// If the player is idle after a size was known before, or asked to start paused, it is
		// started and then paused 360 ms later from a background thread, so it ends up paused. The
		// first size of a normal start leaves the start to startVideoPlayback.
		if ((isSizeKnownBefore || mExtras.getBoolean("is pausing")) && mMediaPlayer.isMediaPlayerExist() && !mMediaPlayer.isPlaying()) {
			start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(360);
						pause();
					} catch (Exception e) {
						Log.v("Player", "sleep pause", e);
					}
				}
			}, "sleep_360").start();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// While the initial seek is pending, each update cancels the timer. It seeks at once when
		// the target is reached or after STALLED_TIMES repeats of the same percent, and otherwise
		// re-arms the timer. Example: target 55, readings of 40 seven times in a row seek on the
		// seventh.
		if (!mIsPrepared) {
			Log.w("Player", "Weird. onBufferingUpdate while !isPrepared");
		} else if (mIsInitialSeekUnstarted) {
			mTasksHandler.removeCallbacks(mStoppedBufferingTask);
			boolean shouldResetStoppedBufferingHandler = true;
			if (percent >= mBufferedEnough) {
				Log.d("Player", "onBufferingUpdate bufferedEnough=" + mBufferedEnough + " percent=" + percent);
				shouldResetStoppedBufferingHandler = false;
			} else if (percent == mPrevBufferPercent) {
				if (++mStalledCount >= STALLED_TIMES) {
					Log.d("Player", "onBufferingUpdate stalled " + mStalledCount + " times at percent=" + percent);
					shouldResetStoppedBufferingHandler = false;
				}
			} else {
				mStalledCount = 0;
			}
			if (shouldResetStoppedBufferingHandler) {
				Log.v("Player", "onBufferingUpdate mStoppedBufferingHandler.postDelayed");
				mTasksHandler.postDelayed(mStoppedBufferingTask, WITHIN_MSEC_BUFFERING_STOPPED);
			} else {
				startInitialSeek();
			}
		}
		// Logs at debug level when crossing a 20% band, e.g. 39 to 41; otherwise at verbose level,
		// except for 100.
		if (percent / 20 > mPrevBufferPercent / 20) {
			Log.d("Player", "onBufferingUpdate percent=" + percent);
		} else if (percent != 100) {
			Log.v("Player", "onBufferingUpdate percent=" + percent);
		}
		mPrevBufferPercent = percent;
		refreshMediaController();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d("Player", "surfaceChanged");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d("Player", "surfaceDestroyed");
		// The saved position in the extras is what restartActivity(false) later reuses as the
		// start time.
		mIsSurfaceCreated = false;
		mIsSurfaceDestroyed = true;
		if (isPlaying()) {
			mMediaController.updatePausePlay();
		}

		if (mMediaPlayer.isMediaPlayerExist()) {
			mExtras.putInt("startTimeMsec", getCurrentPosition());
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d("Player", "surfaceCreated");
		mIsSurfaceCreated = true;
		// Webcasts are locked to landscape once the surface exists.
		if (mExtras.getBoolean("is webcast")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mediaPlayerPrepare();
	}

	@Override
	public int getBufferPercentage() {
		// Buffered media reports full buffering while a player exists.
		return mMediaPlayer.isMediaPlayerExist() && mExtras.getBoolean("buffer") ? 100 : mPrevBufferPercent;
	}

	@Override
	public void pause() {
		// Acts only while mIsPlaying is set; it also pauses captions and reports the current
		// chapter index with a pause action.
		if (mMediaPlayer.isMediaPlayerExist() && mIsPlaying) {
			Log.d("Player", "pause");
			mIsPlaying = false;
			mMediaPlayer.pause();
			mClosedCaptionController.pause();
			doNotify(actualIndex(mMediaPlayer.getCurrentPosition()), "action_pause");
			removeCallbacks();

		}
	}

	@Override
	public void seekTo(int pos) {
		if (mMediaPlayer.isMediaPlayerExist()) {
			super.seekTo(pos);
			Log.d("Player", "seekTo " + pos + " currentPosition=" + mMediaPlayer.getCurrentPosition());
			mMediaPlayer.seekTo(pos);
		}
	}

	@Override
	public void start() {
		// Acts only when not already playing; startVideoPlayback's own gates still apply before
		// the player actually starts.
		if (mMediaPlayer.isMediaPlayerExist() && !mIsPlaying) {
			startVideoPlayback();
			mClosedCaptionController.play();
			doNotify(actualIndex(mMediaPlayer.getCurrentPosition()), "action_play");
			super.start();
		}
	}

	/**
	 * Clearing the flag first keeps the timer and buffering updates from issuing the seek again;
	 * completion arrives in onSeekComplete.
	 */
	protected void startInitialSeek() {
		if (mMediaPlayer.isMediaPlayerExist()) {
			mIsInitialSeekUnstarted = false;
			mMediaPlayer.seekTo(mMediaPlayer.getStartTimeMsec());
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		mIsOnSeekComplete = true;
		Log.d("Player", "onSeekComplete startTimeMsec=" + mMediaPlayer.getStartTimeMsec() + " currentPosition2="
				+ mp.getCurrentPosition() + ";" + mMediaPlayer.getCurrentPosition() + " isMpPlaying=" + mp.isPlaying()
				+ " isPlaying=" + mIsPlaying);

		// The first completed seek releases the startVideoPlayback gate and starts playback.
		if (mIsInitialSeekUnfinished) {
			mIsInitialSeekUnfinished = false;
			startVideoPlayback();
		}
		// When not playing and not buffered, a thread does a start then pause on the player at 0.4
		// s and again at 2.5 s. Each step re-checks first, so playback started in the meantime is
		// left alone.
		if (!mIsPlaying && !mExtras.getBoolean("buffer")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(400);
					} catch (Exception e) {
						Log.v("Player", "sleep4", e);
					}
					if (mMediaPlayer.isMediaPlayerExist() && !mIsPlaying && !mMediaPlayer.isPlaying()) {
						mMediaPlayer.start();
						mMediaPlayer.pause();
					}
					try {
						Thread.sleep(2100);
					} catch (Exception e) {
						Log.v("Player", "sleep5", e);
					}
					if (mMediaPlayer.isMediaPlayerExist() && !mIsPlaying && !mMediaPlayer.isPlaying()) {
						mMediaPlayer.start();
						mMediaPlayer.pause();
					}
				}
			}).start();
		}
		if (mMainManager.getAccount().isPaamMode()) {
			// Applies a pending PAAM play or pause request, calling updatePausePlay only when the
			// player's state differs from the request.
			final BasePlayerPaamMenu.EnumPlaying enumPlaying = BasePlayerPaamMenu.getAndResetPlaying();
			if (enumPlaying == BasePlayerPaamMenu.EnumPlaying.PLAY && !mMediaPlayer.isPlaying()
					|| enumPlaying == BasePlayerPaamMenu.EnumPlaying.PUASE && mMediaPlayer.isPlaying()) {
				mMediaController.updatePausePlay();
			}

		}
		mClosedCaptionController.onSeekComplete();
		mClosedCaptionController.play();

		super.onSeekComplete(mp);
	}

	/**
	 * Runs on a background thread. If no seek completion has come 500 ms after a notification
	 * jump, it is delivered by hand on the UI thread. Callers clear mIsOnSeekComplete first.
	 */
	private void forceOnSeekComplete() {
		// Runs on a background thread; the check itself runs on the UI thread.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mIsOnSeekComplete) {
					onSeekComplete(mMediaPlayer);
				}
			}
		});
	}

	@Override
	public void next(final boolean isFromNotification) {
		// The floor mLastMinChapterIndex makes a second press still advance before the position
		// catches up. With chapters at 0, 60000 and 120000 and position 30000, the first press
		// seeks to 60000; a second press while position still reads 30000 goes to 120000. On the
		// last chapter it re-seeks to that chapter's start.
		int i = actualIndex(getCurrentPosition());
		if (i < mLastMinChapterIndex) {
			i = mLastMinChapterIndex;
		}
		final int chapterListSize = mChapterList.size();
		if (i + 1 < chapterListSize) {
			i++;
		}
		mLastMinChapterIndex = i;
		// With an empty chapter list i is 0, so nothing is seeked.
		if (i < mChapterList.size()) {
			seekTo((int) mChapterList.get(i).getTimeStamp());
			if (isFromNotification) {
				mIsOnSeekComplete = false;
				new Thread(new Runnable() {
					public void run() {
						forceOnSeekComplete();
					}
				}).start();
			}
		}

		prepareNextSlide(true);
	}

	@Override
	public void preview(boolean isFromNotification) {
		int i = actualIndex(getCurrentPosition());
		if (i < mLastMinChapterIndex) {
			i = mLastMinChapterIndex;
		}
		// Steps back one chapter only within the first second of the current one: at 60500 with a
		// chapter at 60000 it goes to the previous chapter, while at 61000 it returns to 60000.
		if (i > 0
				&& mMediaPlayer.getCurrentPosition() - mChapterList.get(i).getTimeStamp() >= 0
				&& mMediaPlayer.getCurrentPosition() - mChapterList.get(i).getTimeStamp() < 1000) {
			i--;
		}
		mLastMinChapterIndex = i;
		if (i < mChapterList.size()) {
			seekTo((int) mChapterList.get(i).getTimeStamp());
			if (isFromNotification) {
				mIsOnSeekComplete = false;
				new Thread(new Runnable() {
					public void run() {
						forceOnSeekComplete();
					}
				}).start();
			}
		}

		preparePreviewSlide(true);

	}

	@Override
	protected int actualIndex(int currentPosition) {
		int index = 0;
		final int chapterListSize = mChapterList.size();
		for (int i = 1; i < chapterListSize; i++) {
			if (currentPosition < mChapterList.get(i).getTimeStamp()) {
				break;
			}
			Log.v("Player", "actualIdx=" + index + " nextIdx=" + i + " chapter_timestamp=" + mChapterList.get(i).getTimeStamp()
					+ " currentPosition3=" + currentPosition + " " + mChapterList.get(i).getDescription());
			index = i;
		}
		return index;
	}

	public void mediaPlayerPrepare() {
		// Resets buffering and seek state, then takes one of three paths: buffered playback,
		// starting and pausing after 100 ms; a new player, whose data source is set; or an
		// existing player, which is restarted.
		if (mIsSurfaceCreated) {
			mPrevBufferPercent = 0;
			mStalledCount = 0;
			mIsPrepared = false;
			mIsInitialSeekUnstarted = true;
			mIsVideoSizeKnown = false;
			int chapterIndex = actualIndex(mMediaPlayer.getStartTimeMsec());
			if (mExtras.getBoolean("buffer")) {
				startPlayback(chapterIndex, true, false);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Log.v("Player", "sleep6", e);
				}
				pause();
			} else {

				try {
					// An IllegalStateException here marks the player as prepared and stops without
					// setting a data source.
					mMediaPlayer.setListener(true);
				} catch (IllegalStateException e) {
					Log.w("Player", "cannot prepare - wrong state " + e.getMessage());
					mIsPrepared = true;
					return;
				}

				if (!mMediaPlayer.isMediaPlayerExist()) {
					// The slide for the start chapter is shown while the video loads, and the
					// chapter is recorded under the activity's lock.
					displayCurrentSlide(chapterIndex, null);
					synchronized (this) {
						mChapterListenIndexesList.add(chapterIndex);
					}

					Log.d("Player", "setDataSource and prepare");
					// If setting the data source fails, the activity finishes; otherwise playback
					// waits for onPrepared and the initial seek.
					if (!mMediaPlayer.setDataSourcePrepare(mMovieString + "?ProgressiveDownload=true")) {
						finish();
					}
					mIsPlaying = false;
					mIsInitialSeekUnfinished = true;
				} else {
					mIsVideoSizeKnown = true;
					boolean isPlaying = mIsPlaying;
					startVideoPlayback();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						Log.v("Player", "sleep7", e);
					}
					// An existing player is resumed, then paused after 100 ms, unless the PAAM
					// menu has position -1 and a pending PLAY request while in PAAM mode or while
					// playback was running.
					if ((mMainManager.getAccount().isPaamMode() || isPlaying)
							&& mBasePlayerPaamMenu.getPosition() == -1) {
						if (BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
							return;
						}
					}
					pause();
				}
			}
		}
	}

	protected void startVideoPlayback() {
		// Starts only once the initial seek is done, playback is not running, and the video size
		// is known.
		if (!mIsInitialSeekUnfinished && !mIsPlaying && mIsVideoSizeKnown) {
			Log.d("Player", "startVideoPlayback full video");

			if (getDialog() != null && getDialog() instanceof ProgressDialog) {
				try {
					dismissFragmentDialog();
				} catch (Exception e) {
					Log.e("Player", "startVideoPlayback", e);
				}
			}

			if (mImageView != null) {
				mImageView.setVisibility(View.GONE);
				if (mImageView.getDrawable() != null) {
					mImageView.setImageBitmap(null);
				}
				mImageView = null;
			}
			// Playback speed parameters exist only from API 23 on.
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				mMediaPlayer.setPlaybackParams(mPlaybackParams);
			}
			mIsPlaying = true;
			mMediaPlayer.start();
		}
	}

	@Override
	public void refresh(ModelHandler.Refresh refresh, String str) {
		super.refresh(refresh, str);
		// A chosen chapter becomes the floor for next and preview; a chosen bookmark clears the
		// floor.
		if (refresh == ModelHandler.Refresh.CHOSE_CHAPTER) {
			mLastMinChapterIndex = Integer.parseInt(str);

		} else if (refresh == ModelHandler.Refresh.BOOKMARK_CHOSEN) {
			mLastMinChapterIndex = 0;

		} else if (refresh == ModelHandler.Refresh.WEBCAST_STATE) {

			mIsWebcastStateInLoop = false;

			// the event id is "<sessionGuid>,<state>"
			String sessionGuid = str.substring(0, str.indexOf(','));
			if (mSession.getGuid().equals(sessionGuid)) {
				String oldWebcastState = mWebcastState;
				mWebcastState = str.substring(str.indexOf(',') + 1);
				Log.d("Player", "Webcast state event " + mWebcastState + ", old state " + oldWebcastState);
				// Paused or StreamingError disables play/pause and schedules another check in 20
				// s, unless the previous state was the local "OnPause".
				if (PAUSE.equals(mWebcastState) || STREAMING_ERROR.equals(mWebcastState)) { // sessionState=Paused
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMediaController.updatePausePlaySign();
							mMediaController.activatePausePlayText(R.string.webcast_paused);
							mMediaController.enablePausePlayButton(false);
							dismissFragmentDialog(PROGRESS_KEY);
						}
					});
					if (!"OnPause".equals(oldWebcastState)) {
						mTasksHandler.postDelayed(mCheckWebcastRestoreTask, TIME_FOR_WEBCAST_STATE_CHECK);
						mIsWebcastStateInLoop = true;
					}
				} else if ("InProgress".equals(mWebcastState) || "Ready".equals(mWebcastState)) { // sessionState=InProgress
					// InProgress or Ready restarts playback only after a pause or error, or after
					// the webcast had completed.
					if (PAUSE.equals(oldWebcastState) || STREAMING_ERROR.equals(oldWebcastState)
							|| (("InProgress".equals(oldWebcastState) || "Ready".equals(oldWebcastState)) && mIsWebcastCompleted)) {
						restartActivity(true);
					} else {
						Log.d("Player", "Webcast state event ignored");
					}
				} else if ("Stopped".equals(mWebcastState) || "Error".equals(mWebcastState)
						|| "NotFound".equals(mWebcastState)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMediaController.updatePausePlaySign();
							mMediaController.activatePausePlayText(R.string.webcast_stopped);
							mMediaController.enablePausePlayButton(false);
						}
					});
					// A stopped, failed or missing webcast is removed from the course's webcast
					// list, comparing by session GUID and stopping at the first match.
					final Course course = mMainManager.getSessionManager().getCourse(mCourseGuid);
					if (course != null) {
						final int webcastSessionsCount = course.getWebcastSessions().size();
						for (int i = 0; i < webcastSessionsCount; i++) {
							if (course.getWebcastSession(i).getGuid().equals(mSession.getGuid())) {
								course.removeWebcastSession(i);
								break;
							}
						}
					}
				}
			}
		} else if (refresh == ModelHandler.Refresh.CONNECTION_LOST) {
			if (mExtras.getBoolean("is webcast")) {
				mWebcastConnectionLostTime = System.currentTimeMillis();
			}
		} else if (refresh == ModelHandler.Refresh.CONNECTION_FOUND) {
			// Only outages longer than 2 s trigger a restart that keeps the position.
			if (mExtras.getBoolean("is webcast") && System.currentTimeMillis() - mWebcastConnectionLostTime > 2 * 1000) {
				restartActivity(true);
			}
		}
	}

	private Runnable mCheckWebcastRestoreTask = new Runnable() {
		@Override
		public void run() {
			// Asks for the current state; mIsWebcastStateInLoop stays set until refresh gets a
			// WEBCAST_STATE event or clean runs.
			mMainManager.getSessionManager().getWebcastState(mSession);
		}
	};

	public boolean isWebcast() {
		return mExtras.getBoolean("is webcast");
	}

	@Override
	public void call(boolean startCall) {
		// When a call starts, records whether playback was already paused and pauses through the
		// controller if it was playing. When that call ends, the activity restarts at the same
		// spot.
		if (startCall) {
			isIncomingCall = true;
			Log.d("Player", "call isPlaying() " + isPlaying());
			if (isPlaying()) {
				mExtras.putBoolean("is pausing", false);
				mMediaController.updatePausePlay();
			} else {
				mExtras.putBoolean("is pausing", true);
			}
		} else if (isIncomingCall) {
			restartActivity(true);
		}
	}

	public void restartActivity(boolean keepTimeAndPausing) {
		// Relaunches this screen with the same source extras. With keepTimeAndPausing, it uses the
		// live position and stored pause flag; otherwise, the saved start time, starting paused
		// unless the PAAM menu reports PLAY.
		finish();
		Intent i = new Intent(this, VideoPlayerActivity.class);
		i.putExtra("url", mExtras.getString("url"));
		i.putExtra("startTimeMsec", keepTimeAndPausing ? getCurrentPosition() : mExtras.getInt("startTimeMsec"));
		i.putExtra("courseGuid", mExtras.getString("courseGuid"));
		i.putExtra("sessionGuid", mExtras.getString("sessionGuid"));
		i.putExtra("buffer", mExtras.getBoolean("buffer"));
		i.putExtra("is webcast", mExtras.getBoolean("is webcast"));
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			i.putExtra("speed", mMediaPlayer.getPlaybackParams().getSpeed());
		}
		if (keepTimeAndPausing) {
			i.putExtra("is pausing", mExtras.getBoolean("is pausing"));
			Log.d("Player", "call IS_PAUSING " + mExtras.getBoolean("is pausing"));
		} else if (BasePlayerPaamMenu.getPlaying() != BasePlayerPaamMenu.EnumPlaying.PLAY) {
			i.putExtra("is pausing", true);
		}
		// Passing 0 for both animations suppresses the transition between the finishing and the
		// new activity.
		overridePendingTransition(0, 0);
		startActivityForResult(i, 21);
	}

	@Override
	protected void clean() {
		// Drops both posted tasks and resets the check flag so no poll runs after cleanup.
		mTasksHandler.removeCallbacks(mStoppedBufferingTask);
		mTasksHandler.removeCallbacks(mCheckWebcastRestoreTask);
		mIsWebcastStateInLoop = false;
		removeCallbacks();
	}

	private void checkPlaybackRunning() {
		// Checks once a second while playing; the 16th straight unchanged position, about 16 s,
		// restarts the activity at its current spot.
		while (!isFinishing() && mMediaPlayer.isMediaPlayerExist()) {
			if (mIsPlaying) {
				if (mCurrentPosition == getCurrentPosition()) {
					if (mSamePositionCounter >= MAX_SAME_POSITION) {
						Log.d("Player", "stack for " + mSamePositionCounter + ". do restart");
						restartActivity(true);
						break;
					}
					mSamePositionCounter++;
				} else {
					mCurrentPosition = getCurrentPosition();
					mSamePositionCounter = 0;
					Log.d("Player", "stack for " + mSamePositionCounter);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.v("Player", "sleep8", e);
			}
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back marks the run counter as used up, so isRunCounterCompleted returns true.
			mRunCounter = MAX_RUN_COUNTER;
		}
		return super.onKeyUp(keyCode, event);
	}
}
