/*
 * Shows and hides subtitle text in one TextView so that it follows a media player's playback
 * position. An index into the caption list is the shared state between two Handler tasks: the show
 * task moves the index forward and shows that caption once playback is near its start, then
 * schedules the hide task for its end; the hide task then schedules the next show. Every delay is
 * divided by the speed factor. setMediaPlayer and setAnchorView must be called before start, play
 * or onSeekComplete, because those methods use the player and text view without null checks.
 */
package com.zentefen.gui2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentefen.data.ClosedCaption;
import com.zentefen.gui.R;
import com.zentefen.utilities.ExtendMediaPlayer;
import com.zentefen.utilities.Log;

import java.util.List;

public class ClosedCaptionController {
	protected static final String TAG = "ClosedCaptionController";

	private TextView mClosedCaptionTextView;

	private List<ClosedCaption> mListClosedCaptions;

	/**
	 * Current position in the caption list. A value of -1 means before the first caption and
	 * size() means past the last one; getTime and getTimeAndDuration both return 0 in those two
	 * cases.
	 */
	private int mCaptionsIndex;
	/**
	 * True while a caption is on screen. pause uses it to choose which task to cancel, and play
	 * uses it to choose which task to schedule.
	 */
	private boolean mIsActive = false;
	private Handler mCaptionHandler;
	/**
	 * Divisor for every scheduled delay: with a value of 2, a 1000 ms wait becomes 500 ms.
	 */
	private float mSpeed = 1;

	private Context mContext;
	private ExtendMediaPlayer mMediaPlayer;

	public ClosedCaptionController(Context context) {
		mContext = context;
		// With no arguments, the Handler uses the Looper of the thread that creates it, so both
		// tasks run on that thread.
		mCaptionHandler = new Handler();
	}

	public void setMediaPlayer(ExtendMediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	/**
	 * returns the time from list of caption If there isn't caption - returns 0
	 */
	private int getTime() {
		int time = 0;
		if (mCaptionsIndex == -1 || mCaptionsIndex == mListClosedCaptions.size()) {
			// No caption
		} else {
			time = mListClosedCaptions.get(mCaptionsIndex).getTime();
		}
		return time;
	}

	/**
	 * returns the time and duration from list of caption If there isn't caption
	 * - returns 0
	 */
	private int getTimeAndDuration() {
		int time = 0;
		if (mCaptionsIndex == -1 || mCaptionsIndex == mListClosedCaptions.size()) {
			// No caption
		} else {
			// End time of the current caption, which is its start plus its duration.
			time = getTime() + mListClosedCaptions.get(mCaptionsIndex).getDuration();
		}
		return time;
	}

	public void setAnchorView(ViewGroup v) {
		LayoutInflater inflate = LayoutInflater.from(mContext);
		// The throwaway LinearLayout gives the inflated view its layout params without attaching
		// it; the view is then added to v.
		View mClosedCaptionView = inflate.inflate(R.layout.closed_caption, new LinearLayout(mContext), false);
		v.addView(mClosedCaptionView);
		// The view is found through the Activity, so the context must be an Activity whose window
		// contains v.
		mClosedCaptionTextView = (TextView) ((Activity) mContext).findViewById( R.id.closed_caption_textView );
	}

	private Runnable mShowTask = new Runnable() {
		public void run() {
			// The index is moved forward before use, so callers leave it one step before the
			// caption to show. Reaching size() ends the chain because nothing more is scheduled.
			mCaptionsIndex++;
			if (mCaptionsIndex == mListClosedCaptions.size()) {
				// There isn't more caption - get extra range
				Log.w(TAG, "no more captions - got extra one");
			} else {
				Log.d(TAG, "=> mShowTask mIsActive " + mIsActive + ", mCaptionsIndex1 " + mCaptionsIndex);
				if (mMediaPlayer.isMediaPlayerExist() == true && mMediaPlayer.isPlaying() == true) {
					// A false result means the caption was not yet due and the index was stepped
					// back, so prepareShowCaption waits again for the same caption.
					if (!displayCurrentCaption()) {
						prepareShowCaption();
					} else {
						prepareHideCaption();
					}
				} else if (mMediaPlayer.isMediaPlayerExist() == false) {
					Log.w(TAG, "!isMediaPlayerExist");
				}
			}
		}
	};

	/**
	 * Displays the current caption
	 * 
	 * @return true if the range is correct false otherwise
	 */
	private boolean displayCurrentCaption() {
		boolean result = false;
		if (!mMediaPlayer.isMediaPlayerExist()) {
			Log.w(TAG, "fail start close caption");
		} else {
			Log.i(TAG, "displayCurrentCaption " + getTime() + " < " + mMediaPlayer.getCurrentPosition() + " +(200) < "
					+ getTimeAndDuration());
			// Allows 200 ms of slack. A caption starting at 5100 is shown when the position is
			// 4950, but at 4800 it is too early and the index steps back.
			if (getTime() > mMediaPlayer.getCurrentPosition() + 200) {
				// Don't show - Not the correct range
				Log.w(TAG, "not the correct range - don't show");
				mCaptionsIndex--;
			} else {
				show();
				// A caption whose end has already passed is still shown; prepareHideCaption then
				// clamps the delay to 0 and hides it straight away.
				if (getTimeAndDuration() < mMediaPlayer.getCurrentPosition()) {
					Log.w(TAG, "not the correct range");
				}
				result = true;;
			}
		}
		return result;
	}

	/**
	 * take the time of next sub-title and wait till this to display it
	 */
	private void prepareShowCaption() {
		int time;
		if (mCaptionsIndex + 1 >= mListClosedCaptions.size()) {
			Log.i(TAG, "no more captions");
		} else {
			// Wait until the next caption starts. For example, with a start of 8000, a position of
			// 6500 and a speed of 1.5, the delay is 1500 / 1.5 = 1000 ms.
			time = mListClosedCaptions.get(mCaptionsIndex + 1).getTime() - mMediaPlayer.getCurrentPosition();
			if (time < 0) {
				time = 0;
			}
			mCaptionHandler.postDelayed(mShowTask, (long) (time / mSpeed));
			Log.i(TAG, "<= prepareShowCaption postDelayed at " + time / mSpeed + ", mCaptionsIndex3 " + mCaptionsIndex + ", mIsActive " + mIsActive + " : "
					+ mListClosedCaptions.get(mCaptionsIndex + 1).getTime() + " < " + mMediaPlayer.getCurrentPosition() + " < "
					+ (mListClosedCaptions.get(mCaptionsIndex + 1).getTime() + mListClosedCaptions.get(mCaptionsIndex + 1).getDuration()));
		}
	}

	private Runnable mHideTask = new Runnable() {
		public void run() {
			Log.d(TAG, "-> mHideTask mIsActive " + mIsActive + ", mCaptionsIndex2 " + mCaptionsIndex);
			hide();
			if (mMediaPlayer.isMediaPlayerExist() == true && mMediaPlayer.isPlaying() == true) {
				prepareShowCaption();
			} else if (mMediaPlayer.isMediaPlayerExist() == false) {
				Log.w(TAG, "!isMediaPlayerExist");
			}
		}
	};

	/**
	 * take the end time and wait till this to hide it
	 */
	private void prepareHideCaption() {
		// Wait until the current caption ends; a negative wait is clamped to an immediate hide.
		int time = getTimeAndDuration() - mMediaPlayer.getCurrentPosition();
		if (time < 0) {
			time = 0;
		}
		mCaptionHandler.postDelayed(mHideTask, (long) (time / mSpeed));
		Log.i(TAG, "<- prepareHideCaption postDelayed at " + time / mSpeed + ", mCaptionsIndex4 " + mCaptionsIndex + ", mIsActive " + mIsActive + " : " + getTime()
				+ " < " + mMediaPlayer.getCurrentPosition() + " < " + getTimeAndDuration());
	}

	public void start(List<ClosedCaption> listClosedCaptions) {
		mListClosedCaptions = listClosedCaptions;
		if (mMediaPlayer.isMediaPlayerExist()) {
			// Finds the first caption that has not yet ended, then steps back one so the show task
			// lands on it. If every caption has ended, the index stays at size() and nothing is
			// scheduled.
			for (mCaptionsIndex = 0; mCaptionsIndex < mListClosedCaptions.size(); mCaptionsIndex++) {
				Log.i(TAG, "start " + getTime() + " < " + mMediaPlayer.getCurrentPosition() + " < " + getTimeAndDuration());
				if (getTimeAndDuration() > mMediaPlayer.getCurrentPosition()) {
					mCaptionsIndex--;
					prepareShowCaption();
					break;
				}
			}
		} else {
			Log.w(TAG, "fail start close caption");
		}
	}

	public void show() {
		mIsActive = true;
		Log.i(TAG, "mIsActive = true. show " + mListClosedCaptions.get(mCaptionsIndex).getText());
		mClosedCaptionTextView.setText(mListClosedCaptions.get(mCaptionsIndex).getText());
		mClosedCaptionTextView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mIsActive = false;
		Log.i(TAG, "mIsActive = false");
		mClosedCaptionTextView.setVisibility(View.GONE);
	}

	public void play() {
		if (mListClosedCaptions != null) {
			// A position of 0 counts as a fresh start, so the list is scanned again from the
			// beginning.
			if (mMediaPlayer.getCurrentPosition() == 0) {
				start(mListClosedCaptions);
			} else if (mMediaPlayer.isPlaying()) {
				if (mIsActive) {
					prepareHideCaption();
				} else {
					prepareShowCaption();
				}
			}
		}
	}

	public void pause() {
		// Only the task that matches mIsActive is cancelled.
		mCaptionHandler.removeCallbacks(mIsActive ? mHideTask : mShowTask);
		Log.d(TAG, mIsActive ? "-> pause" : "=> pause");
	}

	public void onSeekComplete() {
		if (mListClosedCaptions != null) {
			pause();
			int seekTime = mMediaPlayer.getCurrentPosition();
			if (mIsActive) {
				// The visible caption is kept only when the seek position lies strictly inside its
				// time range.
				if (!(getTime() < seekTime && getTimeAndDuration() > seekTime)) {
					hide();
				} else {
					// display nothing - it's the correct time
					return;
				}
			}
			showTheCorrectPosition(seekTime);
		}
	}

	private void showTheCorrectPosition(int seekTime) {
		for (mCaptionsIndex = 0; mCaptionsIndex < mListClosedCaptions.size(); mCaptionsIndex++) {
			Log.d(TAG, "onSeekComplete " + getTime() + " < " + seekTime + " < " + getTimeAndDuration() + ", mCaptionsIndex5 " + mCaptionsIndex);
			// Stops at the first caption that ends after the seek time. This method shows a
			// caption but schedules no task.
			if (getTimeAndDuration() > seekTime) {
				if (getTime() <= seekTime) {
					// This is the correct time - show
					show();
				} else {
					// Step back so the next show task displays this caption
					mCaptionsIndex--;
				}
				return;
			}
		}
		// All captions already ended - stay on the last one
		mCaptionsIndex--;
	}

	public void setVariableSpeed(float speed) {
		mSpeed = speed;
	}
}
