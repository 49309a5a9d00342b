/*
 * Syncs a slide show to audio playback. Each entry in mChapterList has a timestamp and a thumbnail
 * URL, and mSlideTask, posted on mSlideHandler, shows the slide at mChapterIdx and then
 * reschedules itself for the next chapter's timestamp. Prepare, start, pause, seek and
 * speed-change events cancel any pending task, recompute mChapterIdx from the player position via
 * actualIndex, and repost it. When the instance is a VideoPlayerActivity, mIsAudioUI is false and
 * the task sends notifications instead of drawing slides.
 */
package com.zentefen.gui;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentefen.gui.BasePlayerPaamMenu.EnumPlaying;
import com.zentefen.utilities.Log;
import com.zentefen.utilities.StreamingMediaPlayer;

public class SlidesPlayerActivity extends BasePlayerActivity {

	private Handler mSlideHandler;
	private int mChapterIdx;
	private boolean mIsCancelProgressDialog = false;
	private boolean isIncomingCallAndPlaying = false;
	private boolean mIsAudioUI = true; //slides or video
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The video subclass reuses this lifecycle without the slide layout, so only the handler
		// and the starting chapter index are set up for it.
		if (this instanceof VideoPlayerActivity) {
			mIsAudioUI = false;
			mSlideHandler = new Handler();
			if (!mIsPlaying && mMediaPlayer != null) {
				//we're from intent so we should get the index
				mChapterIdx = actualIndex(mMediaPlayer.getStartTimeMsec());
			}
		} else {
			// The layout depends on PAAM mode, and only the PAAM layout gets a BasePlayerPaamMenu.
			if (!mMainManager.getAccount().isPaamMode()) {
				setContentView(R.layout.slides_player);
			} else {
				setContentView(R.layout.slides_player_paam);			
				mBasePlayerPaamMenu = new BasePlayerPaamMenu(this);
			}

			if (mMediaController != null) {
				mMediaController.setMediaPlayer(this);
				FrameLayout slideContainer = (FrameLayout)findViewById(R.id.slide_container);
				mMediaController.setAnchorView(slideContainer , mExtras.getBoolean("is webcast"));
				mClosedCaptionController.setAnchorView(slideContainer);

				boolean isLandscapeScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				Point point = new Point();
				getWindowManager().getDefaultDisplay().getSize(point);
				// In portrait the slide container takes 35% of the screen height (a 1920 px
				// display gives 1920*35/100 = 672 px); in landscape it fills the parent.
				int slideHeight = isLandscapeScreen? ViewGroup.LayoutParams.MATCH_PARENT :  point.y * 35 / 100;
				LinearLayout.LayoutParams layoutParamsL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, slideHeight);
				layoutParamsL.gravity = Gravity.CENTER_HORIZONTAL;
				slideContainer.setLayoutParams(layoutParamsL);
				Log.d("Player", "movieString=" + mMovieString);
				mImageView = (ImageView)findViewById(R.id.slide_image_view);
				mImageView.setOnClickListener(this);
				mImageView.setOnLongClickListener(this);
				mSlideHandler = new Handler();
				// When not yet playing (opened from an intent), the chapter matching the player's
				// start time is looked up and playback starts from it.
				if (!mIsPlaying) {
					//we're from intent so we should get the index
					mChapterIdx = actualIndex(mMediaPlayer.getStartTimeMsec());
					startPlayback(mChapterIdx, false, true);
				}

				TextView titleTextView = (TextView)findViewById(R.id.image_title);
				titleTextView.setText(mSession.getTitle());
				// The title is shown briefly only in landscape outside PAAM mode.
				if (isLandscapeScreen && !mMainManager.getAccount().isPaamMode()) {
					showTitleForSeconds();
				}
				createTabs(R.id.tabHostSlide, R.id.realTabContentSlide); 
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Passes the current chapter index to the base preparation, then posts mSlideTask so the
		// current slide is shown and the chain of later slides begins.
		super.onPrepared(mp,mChapterIdx);
		mSlideHandler.post(mSlideTask);
	}

	@Override
	public void pause() {
		// Acts only when a player exists and is playing, and removes the pending slide task so no
		// slide advances while paused.
		if (mMediaPlayer.isMediaPlayerExist() && mIsPlaying) {
			Log.d("Player", "pause");
			mIsPlaying = false;
			mMediaPlayer.pause();
			removeCallbacks();
			mClosedCaptionController.pause();
			doNotify(actualIndex(mMediaPlayer.getStartTimeMsec()), "action_pause");
		}
	}

	@Override
	public void seekTo(int pos) {
			if (mMediaPlayer.isMediaPlayerExist()) {
				super.seekTo(pos);
				// The pending slide change is cancelled here, and onSeekComplete recomputes the
				// index and reposts it; for the video UI only super.seekTo and this cancel run.
				mSlideHandler.removeCallbacks(mSlideTask);
				if (mIsAudioUI) {
					Log.d("Player", "seekTo " + pos);
					mMediaPlayer.seekTo(pos);
				}
			}
	}

	@Override
	public boolean setVariableSpeed(float speed) {
		boolean rc = super.setVariableSpeed(speed);
		if (rc) {
			// Posted delays are divided by the speed, so the pending task is cancelled and
			// reposted with the index recomputed from the current position.
			mSlideHandler.removeCallbacks(mSlideTask);
			int currentPosition = mMediaPlayer.getCurrentPosition();
			int actualIdx = actualIndex(currentPosition);
			mChapterIdx = actualIdx;
			mSlideHandler.post(mSlideTask);
		}
		return rc;
	}

	@Override
	public void start() {
		if (!mIsPlaying) {
			Log.d("Player", "start");
			mChapterIdx = actualIndex(mMediaPlayer.getCurrentPosition());
			// The slide task is restarted only when the streaming player is playing this
			// activity's own URL, mMovieString.
			if (mMediaPlayer.isMediaPlayerExist() && mMediaPlayer instanceof StreamingMediaPlayer &&
					mMovieString.equals(((StreamingMediaPlayer)mMediaPlayer).getUrl())) {
				mSlideHandler.post(mSlideTask);
			}
			// The method returns here for the video UI, so the playback, caption and notification
			// steps below run only for slides.
			if (!mIsAudioUI) return;
			startPlayback(mChapterIdx, false, false);	

			// in PAAM mode, keep the play/pause button in sync with the requested state
			if (mMainManager.getAccount().isPaamMode() &&
					(BasePlayerPaamMenu.getAndResetPlaying() == EnumPlaying.PLAY)) {
				if (!isPlaying()) {
					mMediaController.updatePausePlay();
				} else {
					mMediaController.updatePausePlay();
					mMediaController.updatePausePlay();
				}
				
			}

			mClosedCaptionController.play();
			doNotify(actualIndex(mMediaPlayer.getStartTimeMsec()), "action_play");
		}
		// Runs whether or not playback was already going.
		super.start();
	}

	@Override
	protected void clean() {
		// Stops the slide chain and releases the displayed bitmap.
		removeCallbacks();
		if (mImageView.getDrawable() != null) {
			mImageView.setImageBitmap(null);
		}		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	    // Only the slide UI is resized, with the same 35% portrait rule as onCreate but full
	    // width.
	    if (mIsAudioUI) {
	    	View slideContainer = findViewById(R.id.slide_container);
			boolean isLandscapeScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			int slideHeight = isLandscapeScreen? ViewGroup.LayoutParams.MATCH_PARENT : point.y * 35/100;
			LinearLayout.LayoutParams layoutParamsL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, slideHeight);
			layoutParamsL.gravity = Gravity.CENTER_HORIZONTAL;
			slideContainer.setLayoutParams(layoutParamsL);
	    }
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		int currentPosition = mp.getCurrentPosition();
		boolean isMpPlaying = mp.isPlaying ();
		int actualIdx = actualIndex(currentPosition);
		Log.d("Player", " onSeekComplete startTimeMsec=" + mMediaPlayer.getStartTimeMsec() + " currentPosition=" + currentPosition + " isMpPlaying=" + isMpPlaying +
				" isPlaying=" + mIsPlaying + " chapterIdx=" + mChapterIdx + " actualIdx=" + actualIdx);
		mSlideHandler.removeCallbacks(mSlideTask);
		// cancelProgressDialog sets this flag. If the seek then lands on chapter 0 while the old
		// index was past 0 (say 3 to 0), the activity finishes; otherwise the flag is cleared
		// after this one check.
		if (mIsAudioUI && mIsCancelProgressDialog) {
			if (actualIdx == 0 && mChapterIdx > 0) {
				finish();
				return;
			}	
			mIsCancelProgressDialog = false;
		}
		mChapterIdx = actualIdx;
		mSlideHandler.post(mSlideTask);
		if (mIsAudioUI) {
			if (mMainManager.getAccount().isPaamMode()) {
				// The requested PAAM state is read and reset, and the play/pause control is
				// toggled only when it disagrees with the player's actual state.
				EnumPlaying enumPlaying = BasePlayerPaamMenu.getAndResetPlaying();
				if ((enumPlaying == EnumPlaying.PLAY && !mMediaPlayer.isPlaying()) ||
					(enumPlaying == EnumPlaying.PUASE && mMediaPlayer.isPlaying())) {
					mMediaController.updatePausePlay();
				}
			}
			mClosedCaptionController.onSeekComplete();
			mClosedCaptionController.play();
		}
	}

	/**
	 * Shows or notifies the chapter at mChapterIdx, then, while playing, calls
	 * prepareNextSlide(true), which advances the index and reposts this task; the chain stops
	 * after the last chapter.
	 */
	private Runnable mSlideTask = new Runnable() {
		@Override
		public void run() {
			if (mIsAudioUI) {
				displayCurrentSlide(mChapterIdx, isPlaying() ? "action_play" : "action_pause");
			} else {
				doNotify(mChapterIdx, isPlaying() ? "action_play" : "action_pause");				
			}

			if (mMediaPlayer.isMediaPlayerExist()) {
				if (mIsPlaying) {
					prepareNextSlide(true);
				}
			} else {
				Log.w("Player", "!isMediaPlayerExist");
			}
		}
	};

	protected void removeCallbacks() {
		// mSlideHandler is assigned only in some onCreate branches, so it can be null here.
		if (mSlideHandler != null) {
			mSlideHandler.removeCallbacks(mSlideTask);
		}	
	}

	protected void prepareNextSlide(boolean toPostSlideHandler) {
		// Advances only if a later chapter exists, and the index is bumped before the task runs so
		// run() shows that chapter. Delay is its timestamp minus the position, clamped at 0: next
		// at 65000 ms, position 60000 ms and speed 2.0 post after 2500 ms.
		if (mChapterIdx + 1 < mChapterList.size()) {
			++mChapterIdx;
			long delay = mChapterList.get(mChapterIdx).getTimeStamp() - mMediaPlayer.getCurrentPosition();
			if (delay < 0) {
				delay = 0;
			}
			if (mIsAudioUI) {
				String thumbnailURL = mChapterList.get(mChapterIdx).getThumbnailURL();
				mImageLoader.displayImage(thumbnailURL, null);
			}
			if (toPostSlideHandler) {
				float speed = 1;
				// Playback speed is read only on API 23+, otherwise it stays 1.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					speed = mPlaybackParams.getSpeed();
				}
				mSlideHandler.postDelayed(mSlideTask, (long)(delay/speed));
			}
		}
	}

	protected void preparePreviewSlide (boolean toPostSlideHandler) {
		// Steps back one chapter and uses that chapter's length as the delay; timestamps 30000 and
		// 45000 give 15000 ms.
		if (mChapterIdx > 0) {
			--mChapterIdx;
			long delay = mChapterList.get(mChapterIdx + 1).getTimeStamp() - mChapterList.get(mChapterIdx).getTimeStamp();
			if (delay < 0) {
				delay = 0;
			}
			if (mIsAudioUI) {
				String thumbnailURL = mChapterList.get(mChapterIdx).getThumbnailURL();
				mImageLoader.displayImage(thumbnailURL, null);
			}
			if (toPostSlideHandler) {
				float speed = 1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					speed = mPlaybackParams.getSpeed();
				}
				mSlideHandler.postDelayed(mSlideTask, (long)(delay/speed));
			}
		}
	}
	
	@Override
	public void next(boolean isFromNotification) {
		// When paused exactly at the current chapter's start, the index is advanced first so the
		// seek lands on the following chapter; the seek happens only before the last chapter's
		// timestamp.
		if (!mIsPlaying && !mChapterList.isEmpty() && mMediaPlayer.getCurrentPosition() == mChapterList.get(mChapterIdx).getTimeStamp()) {
			prepareNextSlide(false);
		}

		if (!mChapterList.isEmpty() && mMediaPlayer.getCurrentPosition() < mChapterList.get(mChapterList.size() - 1).getTimeStamp()) {
			seekTo((int)mChapterList.get(mChapterIdx).getTimeStamp());
		}
	}

	@Override
	public void preview(boolean isFromNotification) {	
		// While playing, mChapterIdx already points at the queued next chapter. With chapters at
		// 0, 10000 and 20000 and playing at 10200 ms (index 2), the gap is 200 < 500, so the index
		// drops to 1 and then to 0, seeking to 0. At 15000 ms the seek goes to 10000.
		if (mIsPlaying && mChapterIdx > 0 && mMediaPlayer.getCurrentPosition() - mChapterList.get(mChapterIdx-1).getTimeStamp() >= 0 &&
				mMediaPlayer.getCurrentPosition() - mChapterList.get(mChapterIdx-1).getTimeStamp() < 500) {
			--mChapterIdx;
		}
		preparePreviewSlide(false);
		if (!mChapterList.isEmpty()) {
			seekTo((int)(mChapterList.get(mChapterIdx == 0 ? 0 : mChapterIdx).getTimeStamp()));
		}
	}

	@Override
	public void call(boolean startCall) {
		// A call starting during playback is remembered and the control is updated; when it ends
		// with playback stopped, the control is updated again and the flag is cleared.
		if (startCall && isPlaying()) {
			isIncomingCallAndPlaying = true;
			mMediaController.updatePausePlay();
		} else {
			if (isIncomingCallAndPlaying && !isPlaying()) {
				isIncomingCallAndPlaying = false;
				mMediaController.updatePausePlay();
			}
		}
	}

	public void cancelProgressDialog() {
		// onSeekComplete reads this flag. With the "buffer" extra set, the streaming player is
		// recreated, and a failure finishes the activity.
		mIsCancelProgressDialog  = true;
		if (mExtras.getBoolean("buffer") && !((StreamingMediaPlayer)mMediaPlayer).createAndPlay()) {
			finish();
		}
	}
}
