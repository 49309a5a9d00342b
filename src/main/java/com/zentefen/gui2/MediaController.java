/*
 * Drives an on-screen playback controller for a player activity. It inflates one of two layouts
 * into an anchor view, then finds the activity's buttons, speed spinner, seek bar and time labels
 * and sends their actions to a MediaPlayerControl. A background thread started during setup polls
 * every 100 ms. It fades and hides the controls after a period of inactivity and pushes position,
 * buffer and time text to the UI thread through setProgress. Bookmark marks are ImageViews layered
 * under the seek bar, kept in two index-aligned lists and rescaled when the bar's width changes.
 * Call setMediaPlayer before setAnchorView, because setup and the loop read the player at once.
 */
package com.zentefen.gui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentefen.gui.BasePlayerActivity;
import com.zentefen.gui.BasePlayerPaamMenu;
import com.zentefen.gui.R;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The context passed in must be an Activity, and for most buttons a BasePlayerActivity, because
 * setup and the click handlers cast it and look views up in the activity's own hierarchy.
 */
public class MediaController {
    protected static final String TAG = "MediaController";
    private static final String PLAYBACK_CONTROL= "Playback control";
    /**
     * Length of the fade-out in milliseconds; hiding happens once MAX_TIME_TO_HIDE plus this has
     * passed since the last show.
     */
    public static final int ANIMATION_TIME = 500;
    public static final int MAX_TIME_TO_HIDE = 3000;

    private Context mContext;
    private MediaPlayerControl mPlayer;
    private View mMediaControllerView;
    private View mNextButton;
    private View mPrevButton;
    private View mBack30secButton;
    private ImageButton mPauseButton;
    private ImageButton mResizeScreen;
    private ImageButton mAskAQuestion;
    private CustomSpinner mSpinnerSpeeds;
    private TextView mCurrentTime, mEndTime;
    private SeekBar mProgressSeekBar;

    private FrameLayout mMediaControllerProgressFrameLayout;
    private int mProgressSeekBarWidth;

    private LinearLayout mLinearLayoutVideoControl;

    /**
     * True while the user drags the seek bar; it stops the loop from fading, hiding or overwriting
     * the bar mid-drag.
     */
    private boolean mIsInActivity = false;
    /**
     * Toggled by each fitSize call; true means the controls are in their shrunk state, which also
     * flips the test in toRescaleScreenSize.
     */
    private boolean mIsScreenSizeSmall = false;

    /**
     * Volatile because the polling thread reads it while onDestroy writes it from another thread.
     */
    volatile boolean mProgressLoop = true; // if this value change to false the timer will stop
    /**
     * Time of the last show or user action; the loop measures the hide and fade delays from it.
     */
    private long mCurrentTimeShow;

    /**
     * Operations the controller needs from the player; positions and durations are in
     * milliseconds, as the seek and time math below assumes.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void preview(boolean toTransact);

        void next(boolean toTransact);

        void resetLastMinChapterIndex();

        boolean setVariableSpeed(float newPlayBackSpeed);
    }

    /**
     * Parallel to mIsWritableAddBookmarkList: entry i in both lists belongs to the same mark, so
     * adds and removals must touch both at the same index.
     */
    private List<ImageView> mImageViewAddBookmarkList = new ArrayList<ImageView>();
    private List<Boolean> mIsWritableAddBookmarkList = new ArrayList<Boolean>();

    /**
     * Counts back-30s taps that have not been applied yet; guarded by the mBack30secTask monitor,
     * which both the click handler and run() hold.
     */
    private int mBack30secTaskCounter = 0;
    private Handler mBack30secHandler;
    /**
     * Applies all pending taps in one seek. With 3 taps at 100000 ms the target is 100000 - 90000
     * = 10000 ms; any result below zero is clamped to 0. The counter is reset after seeking, so
     * the next tap schedules a new run.
     */
    private Runnable mBack30secTask = new Runnable() {
        @Override
        public synchronized void run() {
            int currentPosition = mPlayer.getCurrentPosition();
            currentPosition -= mBack30secTaskCounter * 30 * 1000;//30 seconds;
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            // Chapter-tracking state is reset before every seek made from the controller here and
            // in the seek bar handler.
            mPlayer.resetLastMinChapterIndex();
            mPlayer.seekTo(currentPosition);
            mBack30secTaskCounter = 0;
            setProgress(true);
        }
    };

    public MediaController(Context context) {
        this.mContext = context;
        // Created on the constructing thread, so the delayed back-30s task runs on that thread's
        // looper.
        mBack30secHandler = new Handler();
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     *
     * @param view   The view to which to anchor the controller when it is visible.
     * @param isWeb  true to use the webcast controller layout
     */
    @SuppressLint("InflateParams")
    public void setAnchorView(ViewGroup view, boolean isWeb) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The webcast layout has only a pause button; the regular one has the full set of controls
        // set up by initControllers.
        int layout = !isWeb ? R.layout.media_controller : R.layout.media_contraller_webcast;
        mMediaControllerView = layoutInflater.inflate(layout, null);
        // The inflated controller is added to the anchor before init, because the init methods
        // find its children through Activity.findViewById.
        view.addView(mMediaControllerView);
        if (isWeb)
            initWebcast();
        else
            initControllers();
    }

    private void initWebcast() {
        // Webcast setup: a pause toggle, the polling thread and the width fit. The seek bar and
        // time labels stay null, and setProgress skips them.
        mLinearLayoutVideoControl = (LinearLayout) ((Activity) mContext).findViewById(R.id.video_control_layout);

        mPauseButton = (ImageButton) ((Activity) mContext).findViewById(R.id.webcast_pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePausePlay();
                // Read after the toggle, so "Play button" is logged when playback has just
                // started.
                Globals.onFlurryEvent(PLAYBACK_CONTROL, "", mPlayer.isPlaying() ? "Play button" : "Pause button");
            }
        });

        // Starts the hide timer now so the controls stay visible for the full delay after setup.
        mCurrentTimeShow = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                progressLoop();
            }

        }).start();

        // Shrinks the controls when the display is narrower than the control row.
        if (toRescaleScreenSize()) {
            fitSize();
        }
    }

    private void initControllers() {
        mLinearLayoutVideoControl = (LinearLayout) ((Activity) mContext).findViewById(R.id.video_control_layout);

        // Back30secButton
        mBack30secButton = ((Activity) mContext).findViewById(R.id.back30sec);
        mBack30secButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (mBack30secTask) {
                    mBack30secTaskCounter++;
                    // Only the first tap in a burst posts the task; later taps within the 500 ms
                    // delay only raise the counter, so they add up into one larger jump.
                    if (mBack30secTaskCounter == 1) {
                        mBack30secHandler.postDelayed(mBack30secTask, 500);
                    }
                }
                Globals.onFlurryEvent(PLAYBACK_CONTROL, "", "Go Back 30s");

            }
        });

        // Previous button
        mPrevButton = ((Activity) mContext).findViewById(R.id.prev);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false to preview and next is what the controller uses for chapter steps;
                // setProgress(true) refreshes the bar and restarts the hide timer.
                mPlayer.preview(false);
                setProgress(true);
                Globals.onFlurryEvent(PLAYBACK_CONTROL, "", "Prev Chapter");
            }
        });

        //Pause Button
        mPauseButton = (ImageButton) ((Activity) mContext).findViewById(R.id.pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePausePlay();
                Globals.onFlurryEvent(PLAYBACK_CONTROL, "", mPlayer.isPlaying() ? "Play button" : "Pause button");
            }
        });

        mNextButton = ((Activity) mContext).findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPlayer.next(false);
                setProgress(true);
                Globals.onFlurryEvent(PLAYBACK_CONTROL, "", "Next Chapter");
            }
        });

        mSpinnerSpeeds = (CustomSpinner) ((Activity) mContext).findViewById(R.id.spinner_speeds);
        // Variable speed is offered only on Android M and later; on older versions the spinner is
        // hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (mSpinnerSpeeds != null) {
                // Index 1 is the default speed; the array in speed_values is expected to list 1.0
                // at that position.
                mSpinnerSpeeds.setSelection(1);// for 1.0
                final String[] speeds = mContext.getResources().getStringArray(R.array.speed_values);
                mSpinnerSpeeds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> av, View view, int index, long id) {
                        float newPlayBackSpeed = Float.valueOf(speeds[index]);
                        // If the player rejects the chosen speed, the spinner returns to the
                        // default entry. The analytics event still records the speed that was
                        // asked for.
                        if (!mPlayer.setVariableSpeed(newPlayBackSpeed)) {
                            mSpinnerSpeeds.setSelection(1);
                        }
                        Globals.onFlurryEvent(PLAYBACK_CONTROL, "", "speed " + newPlayBackSpeed);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
        } else {
            mSpinnerSpeeds.setVisibility(View.GONE);
        }

        mResizeScreen = (ImageButton) ((Activity) mContext).findViewById(R.id.resize_screen);
        mResizeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // orientationChanged does the switch itself; its result only picks the analytics
                // label.
                Globals.onFlurryEvent(PLAYBACK_CONTROL, "", ((BasePlayerActivity) mContext).orientationChanged() ? "Full screen" : "Close full screen");
            }
        });
        resizeScreenButton();
        //Ask_a_question
        mAskAQuestion = (ImageButton) ((Activity) mContext).findViewById(R.id.ask_a_question);
        // Stays disabled until enableAskAQuestionButton is called.
        mAskAQuestion.setEnabled(false);
        mAskAQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BasePlayerActivity) mContext).askAQuestion();
            }
        });

        // In this account mode the resize and question buttons are hidden and the add-bookmark
        // button is shown instead.
        if (MainManager.getInstance().getAccount().isPaamMode()) {

            mResizeScreen.setVisibility(View.GONE);
            mAskAQuestion.setVisibility(View.GONE);

            ImageButton addBookmark = (ImageButton) ((Activity) mContext).findViewById(R.id.add_bookmark);
            addBookmark.setVisibility(View.VISIBLE);
            addBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records whether playback was running before the bookmark flow starts.
                    BasePlayerPaamMenu.setPlaying(((BasePlayerActivity) mContext).isPlaying());
                    ((BasePlayerActivity) mContext).addBookmark();
                }
            });
        }
        mCurrentTime = (TextView) ((Activity) mContext).findViewById(R.id.time_current);

        mProgressSeekBar = (SeekBar) ((Activity) mContext).findViewById(R.id.mediacontroller_progress);
        mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is treated as a percent out of 100. Duration 600000 ms at 25 gives
                // 150000 ms. The long cast keeps duration times percent from overflowing int on
                // long media.
                int percent = seekBar.getProgress();
                int playerDuration = mPlayer.getDuration();
                int newProgress = (int) (((long) playerDuration * percent) / 100);
                mPlayer.resetLastMinChapterIndex();
                mPlayer.seekTo(newProgress);
                setProgress(true);
                // Clearing the drag flag after the seek lets the loop resume updates from the new
                // position.
                mIsInActivity = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsInActivity = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mEndTime = (TextView) ((Activity) mContext).findViewById(R.id.time);
        // Restarts the hide timer, then starts the polling thread, which runs until onDestroy sets
        // mProgressLoop to false.
        mCurrentTimeShow = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                progressLoop();
            }
        }).start();


        // handle low width screens
        if (toRescaleScreenSize()) {
            fitSize();
        }

        // Bookmark marks are added to this frame, and its height sets their height.
        mMediaControllerProgressFrameLayout = (FrameLayout) ((Activity) mContext).findViewById(R.id.mediacontroller_progress_frame);
        fixBookmarkPosition();
    }

    /**
     * Rescales existing marks whenever the seek bar's laid-out width changes, for example after
     * rotation.
     */
    private void fixBookmarkPosition() {
        final ViewTreeObserver vto = mProgressSeekBar.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mProgressSeekBarWidth != mProgressSeekBar.getWidth()) {
                    // A stored width of 0 means the first layout; the width is only recorded,
                    // because there is no old size to scale from.
                    if (mProgressSeekBarWidth != 0) {
                        Log.i(TAG, "mProgressSeekBar.getWidth " + mProgressSeekBar.getWidth() + ", " + mProgressSeekBarWidth + "" +
                                "Width / mProgressSeekBarWidth " + ((float) mProgressSeekBar.getWidth() / mProgressSeekBarWidth));
                        //this part is for restoring marks after flipping screen
                        try {
                            for (ImageView iv : mImageViewAddBookmarkList) {
                                ViewGroup.LayoutParams lp = iv.getLayoutParams();
                                // Scales each mark by new width over old width, cast back to int.
                                // From 800 to 1200 px a 400 px mark becomes 600 px.
                                lp.width *= (float) mProgressSeekBar.getWidth() / mProgressSeekBarWidth;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onGlobalLayout", e);
                        }
                        setProgress(false);
                    }
                    // Stores the current width as the base for the next change.
                    mProgressSeekBarWidth = mProgressSeekBar.getWidth();
                }
            }
        });
    }

    /**
     * if things changed by rotating device or so, do not bother.
     *
     * @return true if the screen is full screen, and there are too much space
     * in the middle of the screen; OR if the screen is not full
     * screen and there insufficient space.
     */
    public boolean toRescaleScreenSize() {
        Display display = ((android.view.WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        ViewGroup.LayoutParams lp = mLinearLayoutVideoControl.getLayoutParams();

        final Point size = new Point();
        display.getSize(size);
        // Before any fit, returns true when the display is narrower than the control row. After a
        // fit has shrunk it, returns true when the display is wider, so the next fitSize call
        // restores it.
        return (mIsScreenSizeSmall) ? size.x > lp.width : size.x < lp.width;
    }

    /**
     * Each call flips between shrunk and restored state, so callers call it only when
     * toRescaleScreenSize returns true.
     */
    public void fitSize() {
        ViewGroup.LayoutParams lp = mLinearLayoutVideoControl.getLayoutParams();
        mLinearLayoutVideoControl.setBackgroundResource(R.drawable.bg_player);

        if (mIsScreenSizeSmall) {
            // getLayoutParams returns the same params object, so both factors apply to one width.
            // Shrinking 1000 px gives 1000 * 0.82 = 820, then 820 * 0.8 = 656; restoring divides
            // in reverse, 656 / 0.82 = 800, then 800 / 0.8 = 1000.
            lp.width = (int) (lp.width / 0.82);
            lp = mLinearLayoutVideoControl.getLayoutParams();
            lp.width = (int) (lp.width / 0.8);

            mBack30secButton.setPadding(0, 7, 0, 7);

            lp = mPrevButton.getLayoutParams();
            // The previous and next buttons are narrowed or widened by 0.75 along with the row.
            lp.width = (int) (lp.width / 0.75);

            lp = mNextButton.getLayoutParams();
            lp.width = (int) (lp.width / 0.75);
        } else {
            lp.width = (int) (lp.width * 0.82);
            lp = mLinearLayoutVideoControl.getLayoutParams();
            lp.width = (int) (lp.width * 0.8);

            mBack30secButton.setPadding(0, 7, 5, 7);

            lp = mPrevButton.getLayoutParams();
            lp.width = (int) (lp.width * 0.75);

            lp = mNextButton.getLayoutParams();
            lp.width = (int) (lp.width * 0.75);
        }
        mIsScreenSizeSmall = !mIsScreenSizeSmall;
    }

    /**
     * @param timeToMark         in milliseconds
     * @param statusType
     * @param objBookmark
     */
    public void addBookmarkMark(int timeToMark, int statusType, Object objBookmark) {
        int backgroeundResId;
        boolean writable;
        int heightDp = mMediaControllerProgressFrameLayout.getLayoutParams().height;
        switch (statusType) {
            case 2:
                backgroeundResId = R.drawable.yellowbm;
                writable = true;
                break;
            case 1:
                backgroeundResId = R.drawable.redbm;
                writable = true;
                break;
            case 4:
                backgroeundResId = R.drawable.bluebm;
                writable = true;
                break;
            case -3:
                backgroeundResId = R.drawable.paleyellowbm;
                writable = false;
                break;
            case -2:
                backgroeundResId = R.drawable.paleredbm;
                writable = false;
                break;
            default:
                Log.d(TAG, "invalid bookmark statusType " + statusType + ", timeToMark " + timeToMark);
                return;
        }
        final ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(backgroeundResId);
        int width = mProgressSeekBar.getWidth();
        // With zero duration no mark is drawn or stored.
        if (mPlayer.getDuration() != 0) {
            // Width 1000, duration 1800000, which is at most one hour, so 1.86, and time 900000
            // give 1000 * 1.86 * 900000 / 1800000 = 930. When toRescaleScreenSize is true that
            // becomes 911.
            int position = (int) (width
                    * (mPlayer.getDuration() > 3600000 ? 1.84 : 1.86) * timeToMark / mPlayer.getDuration());
            if (toRescaleScreenSize())
                position *= 0.98;
            Log.i(TAG, "bookmark position in seconds " + (timeToMark * 12) / (mPlayer.getDuration()) + ", position " + position + ", width " + width);
            // The mark's width is its position plus 18 px plus 24 dp. At density 2 a position of
            // 930 gives 930 + 18 + 48 = 996.
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(position + 18 + (int) (24 * Globals.getDensity()), heightDp);
            imageView.setLayoutParams(lp);
            imageView.setPadding(0, (int) (20 * Globals.getDensity()), 0, 0);
            imageView.setTag(objBookmark);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //add at index 0 to create proper drawing layers
                    mMediaControllerProgressFrameLayout.addView(imageView, 0);
                }
            });

            mImageViewAddBookmarkList.add(imageView);
            mIsWritableAddBookmarkList.add(writable);
        }
    }

    /**
     * Removes only the first mark whose tag equals the given object, at the same index in both
     * lists so they stay aligned.
     */
    public void delBookmark(Object objBookmark) {
        for (int i = 0; i < mImageViewAddBookmarkList.size(); ++i)
            if (mImageViewAddBookmarkList.get(i).getTag().equals(objBookmark)) {
                mIsWritableAddBookmarkList.remove(i);
                ImageView deletedImageView = mImageViewAddBookmarkList.remove(i);
                if (deletedImageView != null)
                    mMediaControllerProgressFrameLayout.removeView(deletedImageView);

                boolean newWritable = false;
                for (Boolean writable : mIsWritableAddBookmarkList)
                    if (writable) {
                        newWritable = true;
                        break;
                    }
                break;
            }
    }

    public void delAllBookmarks() {
        // New empty lists replace the old ones, after each old mark view has been removed from the
        // frame.
        mIsWritableAddBookmarkList = new ArrayList<Boolean>();
        for (ImageView imageView : mImageViewAddBookmarkList)
            mMediaControllerProgressFrameLayout.removeView(imageView);
        mImageViewAddBookmarkList = new ArrayList<ImageView>();
    }

    public void enableAskAQuestionButton() {
        if (mAskAQuestion != null)
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAskAQuestion.setEnabled(true);
                    mAskAQuestion.setAlpha(1.0f);
                }
            });
    }

    public void resizeScreenButton() {
        if (mResizeScreen != null) {
            // Landscape shows the decrease icon and portrait shows the enlarge icon, so the icon
            // follows the current orientation.
            boolean isOrientationChanged = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            mResizeScreen.setImageResource(isOrientationChanged ? R.drawable.decrease : R.drawable.enlarge);
        }
    }

    public boolean isShowing() {
        return mMediaControllerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 3 seconds of inactivity.
     */
    public void show() {
        // setProgress(true) refreshes the bar and also restarts the hide timer the polling loop
        // checks.
        setProgress(true);
        mMediaControllerView.setVisibility(View.VISIBLE);
    }

    /**
     * Remove the controller from the screen.
     */
    public void hide() {
        // INVISIBLE keeps the controller's space in the layout.
        mMediaControllerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles playback. The icon is set to the action the button will do next: play after pausing,
     * pause after starting.
     */
    public void updatePausePlay() {
        if (mPauseButton != null)
            if (mPlayer.isPlaying()) {
                mPauseButton.setImageResource(R.drawable.play);
                mPlayer.pause();
            } else {
                mPauseButton.setImageResource(R.drawable.pause);
                mPlayer.start();
            }
    }

    /**
     * Only syncs the icon with the player's current state and never changes playback.
     */
    public void updatePausePlaySign() {
        if (mPauseButton != null)
            mPauseButton.setImageResource(mPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
    }

    public void activatePausePlayText(int stringId) {
        TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.webcast_paused_text);
        tv.setText(stringId);
        tv.setVisibility(View.VISIBLE);

        show();
        // Stops the polling loop after showing, so the controller and its message stay on screen
        // and are no longer hidden.
        onDestroy();
    }

    public void enablePausePlayButton(boolean b) {
        if (mPauseButton != null) {
            mPauseButton.setEnabled(b);
        }
    }

    public void onDestroy() {
        mProgressLoop = false;
    }

    /**
     * Handles logic for progress bar:
     * Sets progress of the bar
     * Sets duration according to position
     */
    private void progressLoop() {
        int pos = 0;
        // Tracks the last position seen, so progress is still refreshed when paused playback
        // moves, for example after a seek.
        pos = mPlayer.getCurrentPosition();
        while (mProgressLoop) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.v(TAG, "sleep", e);
            }
            // Update progress & duration only if visible
            if (mMediaControllerView.getVisibility() == View.VISIBLE) {

                //fade the media controller
                if (System.currentTimeMillis() - mCurrentTimeShow >= MAX_TIME_TO_HIDE
                        && System.currentTimeMillis() - mCurrentTimeShow < MAX_TIME_TO_HIDE + 100
                        && !mIsInActivity) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            Animation mAnimationFadeOut = new AlphaAnimation(1.0f, 0.0f);
                            mAnimationFadeOut.setInterpolator(new AccelerateInterpolator());
                            mAnimationFadeOut.setDuration(ANIMATION_TIME);
                            AnimationSet mAnimationSetFadeOut = new AnimationSet(false);
                            mAnimationSetFadeOut.addAnimation(mAnimationFadeOut);
                            mLinearLayoutVideoControl.startAnimation(mAnimationSetFadeOut);
                        }
                    });
                }

                // From 3500 ms after the last show, unless the user is dragging, the animation is
                // cleared and the controller is hidden.
                if (((System.currentTimeMillis() - mCurrentTimeShow >= MAX_TIME_TO_HIDE + ANIMATION_TIME) && !mIsInActivity)) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            mLinearLayoutVideoControl.clearAnimation();
                            hide();
                        }
                    });
                } else {

                    // While paused or once the speed spinner has been opened, the timer keeps
                    // being reset, so the controls never auto-hide.
                    if (!mPlayer.isPlaying() || mSpinnerSpeeds != null && mSpinnerSpeeds.hasBeenOpened()) {
                        mCurrentTimeShow = System.currentTimeMillis();
                    }
                    if (mPlayer.isPlaying() || pos != mPlayer.getCurrentPosition()) {
                        if (!mIsInActivity) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    // Checked again on the UI thread, because the user may start
                                    // dragging between the post and the run.
                                    if (!mIsInActivity) {
                                        setProgress(false);
                                    }
                                }
                            });
                        }
                    }
                    pos = mPlayer.getCurrentPosition();
                }
            }
        }
    }

    /**
     * Safe to call before setup finishes: every view and the player are null-checked. A true
     * argument also restarts the hide timer.
     */
    private void setProgress(boolean updateTimeShow) {
        if (updateTimeShow) {
            mCurrentTimeShow = System.currentTimeMillis();
        }
        int position;
        int duration;
        if (mPlayer != null) {
            position = mPlayer.getCurrentPosition();
            duration = mPlayer.getDuration();
            if (mProgressSeekBar != null) {
                if (duration > 0) {
                    // Position 300000 of 600000 gives 100.5 * 0.5 = 50.25, stored as 50. At
                    // position equal to duration it gives 100. Nothing is set when duration is 0
                    // or less.
                    long pos = (long) (100.5F * position / duration);
                    mProgressSeekBar.setProgress((int) pos);
                }
                int percent = mPlayer.getBufferPercentage();
                mProgressSeekBar.setSecondaryProgress(percent);
            }
            if (mCurrentTime != null) {
                mCurrentTime.setText(Globals.intForTime(position));
            }
            if (mEndTime != null) {
                // The end label shows time remaining: duration minus position.
                mEndTime.setText(Globals.intForTime(duration - position));
            }
        }
    }
}
