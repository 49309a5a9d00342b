/*
 * Runs one page of an onboarding pager, and the page index picks what it shows: pages 0 and 1 show
 * a title, text and image with the keyboard hidden, and page 2 shows a connection-code field. On
 * page 2, finishing a six-character code (counted after any colon) or pressing the editor action
 * sends the code to the account manager and starts a login sequence: the field's text goes
 * transparent, the field shrinks, and a background thread polls once a second for up to 60 seconds
 * until refresh delivers the CONNECT result. On success a check mark fades in and the next
 * activity is launched with the check's window position. On failure the field jiggles, grows back
 * and re-arms its text watcher. A global layout listener compares the visible frame bottom with a
 * baseline to resize the main image as the keyboard opens and closes, while the flags
 * mIsWaitingForResult, mIsLoginSuccessful and mIsLoginStarted are shared between the UI thread,
 * refresh and the polling thread.
 */
package com.zentefen.gui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.model.AccountManager;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

/**
 * Registers itself with MainManager as a FragmentEventListener in onCreateView and unregisters in
 * onDestroyView, and the login result arrives through refresh in between.
 */
public class ConnectPageFragment extends Fragment implements
		FragmentEventListener {
	private static final String TAG = "ConnectPageFragment";

    private Activity mActivity;

    /**
     * This indicates the page number in the pager (i.e. ConnectPageX)
     */
    private int mPageNumber;

    /**
     * The holding view of the page
     */
    private ViewGroup mRootView;

    /**
     * A Code Entry EditText
     */
    private EditText mEditTextCode;

    /**
     * Progress bar of log-in
     */
    private ProgressBar mLoginProgress;

    /**
     * The Check image symbolizing a successful log-in
     */
    private ImageView mSuccessVImageView;

    /**
     * The image displayed at the page that changes before the welcome page
     */
    private ImageView mMainImageView;

    /**
     * A text watcher that checks when user enters code completely
     */
    private TextWatcher mTextWatcher;

    /**
     * the time for right/wrong answer animation
     */
    private final int LOGIN_ANIMATION_DURATION = 1 * 1000;

    /**
     * Shape to jiggle (login failed)
     */
    private Animator mJiggleAnimator;

    /**
     * Layout extra x,y
     */
    public static final String V_LEFT = "V_left", V_TOP = "V_top";

    /**
     * Tells if it is the first time that keyboard is opening
     */
    private boolean mIsFirstTime = true;
    /**
     * First time that the keyboard is opening
     */
    private boolean mIsFirstTimeUploadKeyboard = false;

    /**
     * Old entered connection code
     */
    private String mOldConnectionCode;

    /**
     * Height of main ImageView on page 2 when keyboard is full screen
     */
    private int mMainImageViewHeight;
    /**
     * Height of main ImageView on page 2 when keyboard is not full screen
     */
    private int mMainImageViewHeightSmall;

    /**
     * Bound to the looper of the thread that constructs the fragment; the polling and keyboard
     * threads post their view changes through it, and it also holds the delayed code-entry
     * runnable.
     */
    private Handler mHandler = new Handler();

    /**
     * Width of edit text on page 2
     */
    private int mInitialEditTextWidth;

    /**
     * initial size of keyboard
     */
    private int mKeyboardOpenSize;

    /**
     * Log-in completion successfully
     */
    volatile boolean mIsLoginSuccessful = false;

    /**
     * Tells whereas it waits for response
     */
    private volatile boolean mIsWaitingForResult = true;

    /**
     * Set when a login starts, so a second trigger before the field is disabled sends no request
     */
    private boolean mIsLoginStarted = false;

    /**
     * Delayed start of the login animation, kept so a pending one can be replaced
     */
    private final Runnable mCodeEntryEndRunnable = new Runnable() {
        public void run() {
            // The watcher is removed before the login sequence so that no further text change can
            // start another login while it runs; resetLogin adds it back.
            mEditTextCode.removeTextChangedListener(mTextWatcher);
            onCodeEntryEnd();
        }
    };

    /**
     * Flag tells if keyboard is open
     */
    private boolean mIsKeyboardOpen = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Log.d(TAG, "create connect page fragment");

        // Loaded once and reused for every failed login; loginError retargets it at the code field
        // each time.
        mJiggleAnimator = AnimatorInflater.loadAnimator(mActivity, R.animator.login_error_animator);
        mTextWatcher = new TheTextWatcher();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Tablets get their own layout, but both layouts must provide the view ids looked up
        // below.
        mRootView = (ViewGroup) inflater.inflate(
                Globals.isTablet() ? R.layout.connect_tablet_view
                        : R.layout.connect_view, container, false);

		Bundle args = getArguments();
        // The pager position decides which of the content branches below runs.
        mPageNumber = FragmentPagerItem.getPosition(args);

        // Paired with the removal in onDestroyView; while registered, refresh(CONNECT, result)
        // reports the outcome of the request sent by activateCommunication.
        MainManager.getInstance().addFragmentListener(this);
		TextView text = (TextView) mRootView.findViewById(R.id.connect_text);

		TextView titleText = (TextView) mRootView
				.findViewById(R.id.connect_title_text);

        mEditTextCode = (EditText) mRootView.findViewById(R.id.connect_edit_text);
		// change to all caps
        mEditTextCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		// used to check if enter was pressed and send it to the AccountManager
        mEditTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {

                // Offline, the dialog is shown and true consumes the action; online, false lets
                // the default editor action handling still run.
                if (ConnectivitySample.isConnected()) {
                    String code = mEditTextCode.getText().toString();
                    // Sends nothing while a login is in progress, or when the field is empty and
                    // no stored code exists; an empty field with a stored code sends the stored
                    // code, because onPressConnect falls back to it.
                    if (!mIsLoginStarted && (!"".equals(code) || MainManager.getInstance().getAccount()
                            .getConnectionCode() != null)) {
                        onPressConnect(code);
                        // startAnimation sets mIsLoginStarted at once, before the 50 ms delayed
                        // runnable disables the field, so a second action in that gap is ignored.
                        startAnimation();
                    }
                    return false;
                }
                else {
                    noConnectionDialog();
                    return true;
                }
            }
        });

        mEditTextCode.addTextChangedListener(mTextWatcher);

        mLoginProgress = (ProgressBar) mRootView.findViewById(R.id.pb_login_progress_bar);
        mSuccessVImageView = (ImageView) mRootView.findViewById(R.id.iv_success);

        mMainImageView = (ImageView) mRootView.findViewById(R.id.connect_image_view);

        // Pages 0 and 1 keep the code field invisible and close the keyboard, since only page 2
        // takes input.
        if (mPageNumber == 0) {
            titleText.setText(R.string.connect_title_text1);
			text.setText(R.string.connect_text1);
            mEditTextCode.setVisibility(View.INVISIBLE);
            mMainImageView.setImageResource(R.drawable.onboarding__page1);
            hideKeyboard();
		}

        if (mPageNumber == 1) {
            titleText.setText(R.string.connect_title_text2);
			// fixSpanColor makes any colored spans in this string fully opaque.
			text.setText(fixSpanColor(getText(R.string.connect_text2)));

            mEditTextCode.setVisibility(View.INVISIBLE);
            mMainImageView.setImageResource(R.drawable.onboarding__page2);
            hideKeyboard();
        }

        else if (mPageNumber == 2) {
            titleText.setText(R.string.connect_text3);
            text.setVisibility(View.GONE);
            mEditTextCode.setVisibility(View.VISIBLE);
            // Clearing the previous value means the first text change after creation can never
            // complete entry, because isCodeEntryDone needs a non-null previous value.
            mOldConnectionCode = null;

            // show keyboard
            mEditTextCode.requestFocus();
            mMainImageView.setImageResource(R.drawable.onboarding__page3);

            // mIsFirstTime keeps a recreated view from starting a second keyboard thread;
            // openKeyboard sets it back to true once its loop ends when the activity finishes.
            if (mIsFirstTime) {
                mIsFirstTime = false;
                // openKeyboard blocks in wait() on the activity, so it runs on its own thread
                // rather than on the UI thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        openKeyboard(mEditTextCode);
                    }
                }).start();
            }

            // keyboard listener
            mKeyboardOpenSize = keyboardSize();
            // Any visible-frame bottom that differs from the baseline taken just above counts as
            // keyboard open; for example, a baseline of 1920 that drops to 1100 shrinks the image
            // from mMainImageViewHeight to mMainImageViewHeightSmall.
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A zero baseline turns keyboard detection off.
                    if (mKeyboardOpenSize != 0) {
                        int heightNow = keyboardSize();
                        boolean isKeyboardOpenNow = (heightNow != mKeyboardOpenSize);

                        // Acts only when the open/closed state flips, so repeated layout passes
                        // don't restart the height animation.
                        if (mIsKeyboardOpen != isKeyboardOpenNow) {
                            mIsKeyboardOpen = isKeyboardOpenNow;

                            if (isKeyboardOpenNow) {
                                startViewHeightAnimator(
                                        mMainImageView, mMainImageViewHeight,
                                        mMainImageViewHeightSmall, true);
                            } else {
                                startViewHeightAnimator(
                                        mMainImageView, mMainImageViewHeightSmall,
                                        mMainImageViewHeight, false);
                                // When the keyboard closes, the field loses focusability right
                                // away, and onFocus(false) repeats this at the end of the grow
                                // animation.
                                mEditTextCode.setFocusable(false);
                            }
                        }
                    }
                }
            });

            /**
             * Shows keyboard when edit text is touched
             */
            mEditTextCode.setOnTouchListener(new View.OnTouchListener() {

                // Returning false lets the EditText still handle the touch itself, for example to
                // place the cursor.
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    showKeyboard();
                    return false;
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so that no refresh reaches a fragment whose view is being torn
        // down.
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroyView();
    }

    @Override
    public void refresh(Type refreshType, Object data) {
        // data must be a Boolean here: another type throws ClassCastException and null throws
        // NullPointerException on unboxing. The result is stored before the waiting flag is
        // cleared, so the polling thread reads the final result once it sees the flag drop.
        if (refreshType == Type.CONNECT) {
            mIsLoginSuccessful = (Boolean) data;
            mIsWaitingForResult = false;
        }
    }

    /**
     * Returns the bottom of the visible window frame, which changes when the
     * keyboard is shown
     */
    public int keyboardSize() {
        // The bottom of the visible display frame moves up when the soft keyboard covers part of
        // the window, so the value works as an open/closed signal rather than a keyboard height.
        Rect rectangle = new Rect();
        Window window = mActivity.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.bottom;
    }

	/**
	 * Makes the foreground color spans of the text fully opaque
	 */
	private CharSequence fixSpanColor(CharSequence text) {
		// Only Spanned text can carry spans; plain strings are returned unchanged.
		if (text instanceof Spanned) {
			SpannableString spannable = new SpannableString(text);
			ForegroundColorSpan[] spans = spannable.getSpans(0,
					spannable.length(), ForegroundColorSpan.class);

			for (ForegroundColorSpan span : spans) {
				int color = span.getForegroundColor();
				ForegroundColorSpan newSpan = new ForegroundColorSpan(
						color | 0xFF000000);
				spannable.setSpan(newSpan, spannable.getSpanStart(span),
						spannable.getSpanEnd(span),
						spannable.getSpanFlags(span));
				// The replacement keeps the old span's start, end and flags, and it is added
				// before the old span is removed.
				spannable.removeSpan(span);
			}
			text = spannable;
		}
		return text;
	}

	private void openKeyboard(final EditText editText) {
        // Each pass blocks in wait() on the activity's monitor until that monitor is notified or
        // the thread is interrupted, then schedules the keyboard and the image shrink; the loop
        // ends once the activity is finishing.
        while (!mActivity.isFinishing()) {
            synchronized (mActivity) {
				try {
                    mActivity.wait();
				} catch (InterruptedException e) {
                    Log.v(TAG, "openKeyboard", e);
				}

                final InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard request is posted to the field with a 100 ms delay, so it runs on
				// the UI thread.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						inputMethodManager.showSoftInput(editText,
								InputMethodManager.SHOW_IMPLICIT);
					}
				}, 100);

                // Heights are computed on the first pass only; a zero full height means they have
                // not been measured yet.
                if (mMainImageViewHeight == 0) {
                    setMainImageViewHeight();
                }

                mHandler.post(new Runnable() {
                    public void run() {
                        // The image shrinks only while it is still at full height, so a later pass
                        // after it has shrunk does nothing.
                        if (mMainImageViewHeight == mMainImageView.getMeasuredHeight()) {
                            startViewHeightAnimator(mMainImageView, mMainImageViewHeight, mMainImageViewHeightSmall, true);
                            mIsFirstTimeUploadKeyboard = true;
                        }
                    }
                });
			}
        }
        // Resetting the flag lets a later view creation start a new keyboard thread.
        mIsFirstTime = true;
        Log.v(TAG, "open keyboard thread");
    }

    private void setMainImageViewHeight() {
        // The full height is whatever the image measures at this moment.
        mMainImageViewHeight = mMainImageView.getMeasuredHeight();

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;

        TextView titleText = (TextView) mRootView.findViewById(R.id.connect_title_text);
        mEditTextCode = (EditText) mRootView.findViewById(R.id.connect_edit_text);

        // 110 dp converted to pixels with the system density; a density of 2.0 gives 220 px.
        int px110toDp = (int) (110 * Resources.getSystem().getDisplayMetrics().density);
        // The small height is 55% of the screen height minus the field, the title and 110 dp. For
        // example, a 1920 px screen with a 120 px field, an 80 px title and density 2 gives 1056 -
        // 120 - 80 - 220 = 636. It is computed once, and zero means not yet computed.
        if (mMainImageViewHeightSmall == 0)
            mMainImageViewHeightSmall = height * 55 / 100 - mEditTextCode.getHeight() - titleText.getHeight() - px110toDp;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    private void onPressConnect(String code) {
        String textConnectionCode = code;
		// An empty code falls back to the account's stored code, and if there is none, no request
		// is sent.
		if ("".equals(textConnectionCode)) {
			textConnectionCode = MainManager.getInstance().getAccount()
					.getConnectionCode();
			if (textConnectionCode == null) {
				return;
			}
		} else if ("".equals(textConnectionCode)) {
			return;
		}
        activateCommunication(textConnectionCode);
	}

    public void activateCommunication(String textConnectionCode) {
        Log.i(TAG, "textConnectionCode: onClick() " + textConnectionCode);
		AccountManager accountManager = MainManager.getInstance()
				.getAccountManager();
		// Only sends the request; the outcome comes back later through refresh(CONNECT, ...),
		// which ends the polling in startLoginProgressAnimation.
		accountManager.requestConnectionCode(textConnectionCode);
	}

    public void noConnectionDialog() {
        Log.i(TAG, "show no Connection Dialog");

        // Both the OK button and cancelling just dismiss the dialog, so the user stays on the page
        // and can retry.
        Dialog dialog = new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error_no_communication)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    public int getPageNumber() {
		return mPageNumber;
	}

    /**
     * Hides keyboard
     */
    private void hideKeyboard()
    {
        // Sets the window's soft-input state to hidden and also hides any keyboard already open
        // for the decor view's window.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows keyboard
     */
    private void showKeyboard()
    {
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditTextCode, InputMethodManager.SHOW_IMPLICIT);
    }

    private void startAnimation() {
        mIsLoginStarted = true;
        // The pending runnable is removed before reposting, so two triggers within 50 ms produce a
        // single login sequence.
        mHandler.removeCallbacks(mCodeEntryEndRunnable);
        mHandler.postDelayed(mCodeEntryEndRunnable, 50);
    }

    /**
     * Check if the user entered the connection code
     * 
     * @param stringEntered
     *            the string that was entered
     * @return true if the code had been entered
     */
    private boolean isCodeEntryDone(String stringEntered) {
        // Counts only the characters after the first colon. "AB:123456" has length 9 with the
        // colon at index 2, so 9 - 3 = 6 and entry is done; "123456" is also 6. Either way the
        // previous text must be non-null.
        int length = stringEntered.length();
        if (stringEntered.contains(":")) {
            length -= stringEntered.indexOf(":") + 1;
        }
        if (length == 6) {
            if (mOldConnectionCode != null) {
                Log.i(TAG, "key " + stringEntered);
                return true;
            }
        }
        return false;
    }

    private void beforeLoginAnimation() {
        mLoginProgress.setProgress(0);
        // The field's width is recorded once, before the first shrink, so every later grow returns
        // to the original width.
        if (mInitialEditTextWidth == 0) {
            mInitialEditTextWidth = mEditTextCode.getWidth();
        }
        mEditTextCode.setEnabled(false);
        // Transparent text hides the code during the shrink without clearing it, so a retry still
        // shows what was typed; resetLogin restores black.
        mEditTextCode.setTextColor(mActivity.getResources().getColor(
                android.R.color.transparent));
        hideKeyboard();
    }

    private void startLoginShrink() {
        // Shrinks the width down to the field's own height, turning it into a square; a 600x120
        // field animates to 120 wide.
        ValueAnimator va = makeViewWidthAnimator(mEditTextCode,
                mEditTextCode.getMeasuredWidth(),
                mEditTextCode.getMeasuredHeight());
        // The progress polling begins only after the shrink has finished.
        va.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                startLoginProgressAnimation();
            }
        });

        va.start();
    }

    private void startLoginProgressAnimation() {
        mLoginProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            private void progressAnimationLogin() {
                int i = 0;
                // Polls once a second, at most 60 times, and stops early when refresh clears
                // mIsWaitingForResult. An InterruptedException is ignored and the loop carries on.
                for (; i < 60 && mIsWaitingForResult; i++) {
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                    }
                }

                // i reaches 60 only when the loop runs out with no result; the success check below
                // then uses whatever value mIsLoginSuccessful holds.
                if (i == 60) {
                    Log.w(TAG, "fail to connect because of timeout");
                }

                mHandler.post(new Runnable() {
                    public void run() {
                        mLoginProgress.setVisibility(View.GONE);
                    }
                });
            }

            public void run() {
                progressAnimationLogin();
                // Runs on the polling thread; both loginSuccess and loginError post their view
                // work to the handler.
                if (mIsLoginSuccessful) {
                    loginSuccess();
                } else {
                    loginError();
                }
            }
        }).start();
    }

    private void onCodeEntryEnd() {
        beforeLoginAnimation();
        startLoginShrink();
    }

    private void loginSuccess() {
        mHandler.post(new Runnable() {
            public void run() {
                // The check starts transparent before it is made visible, so the fade-in below
                // starts from zero.
                mSuccessVImageView.setAlpha(0);
                mSuccessVImageView.setVisibility(View.VISIBLE);

                // The progress bar and the field fade out over 1.5 s alongside the check's
                // fade-in; the check's listener alone triggers the transition.
                mLoginProgress.animate().alpha(0)
                        .setDuration(1500)
                        .start();
                mEditTextCode.animate().alpha(0)
                        .setDuration(1500)
                        .start();
                mSuccessVImageView.animate().alpha(1)
                        .setDuration(1500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                successTransitionAnimation();
                            }
                        }).start();
            }
        });
    }

    private void successTransitionAnimation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, (Globals.isTablet()) ? TabletActivity.class
                        : CurriculumActivity.class);
                intent.putExtra("connect", Boolean.valueOf(true));

                // The check's position in the window goes to the started activity as the V_LEFT
                // and V_TOP extras.
                int[] screenLocation = new int[2];
                mSuccessVImageView.getLocationInWindow(screenLocation);

                intent.putExtra(V_LEFT, screenLocation[0]);
                intent.putExtra(V_TOP, screenLocation[1]);

                // Starts with request code 2 and no transition animation, then finishes this
                // activity, so the onboarding page leaves the back stack.
                mActivity.startActivityForResult(intent, 2);
                mActivity.overridePendingTransition(0, 0);
                Log.i(TAG, "starting " + ((Globals.isTablet()) ? "TabletActivity" : "CurriculumActivity"));
                mActivity.finish();
			}
		});
	}

    private void loginError() {
        mHandler.post(new Runnable() {
            public void run() {
                mLoginProgress.setVisibility(View.GONE);

                // The error background stays until startLoginGrow restores the normal one.
                mEditTextCode.setBackgroundResource(R.drawable.rounded_rect_connection_code_error);
                mJiggleAnimator.setTarget(mEditTextCode);
                // the animator is reused, so drop the listener of a previous failure
                mJiggleAnimator.removeAllListeners();
                // When the jiggle ends, the chain continues with retryLogin, then startLoginGrow,
                // then resetLogin.
                mJiggleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        retryLogin();
                    }
                });
                mJiggleAnimator.start();
            }
        });
    }

    private void retryLogin() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startLoginGrow();
            }
        });
    }

    private void startLoginGrow() {
        mEditTextCode.setBackgroundResource(R.drawable.rounded_rect_connection_code);
        // Grows from the shrunken width back to the width saved in beforeLoginAnimation, then
        // resetLogin re-enables entry.
        ValueAnimator va = makeViewWidthAnimator(mEditTextCode,
                mEditTextCode.getMeasuredWidth(), mInitialEditTextWidth);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetLogin();
            }
        });
        va.start();
    }

    private ValueAnimator makeViewWidthAnimator(final View view,
            float initialValue, float endValue) {
        ValueAnimator va = ValueAnimator.ofFloat(initialValue, endValue);
        // Half of LOGIN_ANIMATION_DURATION, which is 500 ms.
        va.setDuration(LOGIN_ANIMATION_DURATION / 2);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                // Each frame truncates the animated float to whole pixels, writes it into the
                // layout params, and requests a layout so the new width takes effect.
                int width = value.intValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                view.requestLayout();
            }
        });
        return va;
    }

    /**
     * Starts animation with view's height changes
     * 
     * @param view
     *            view to change its height
     * @param initialValue
     *            value of first height
     * @param endValue
     *            value of end height
     * @param isFocus
     *            true focus is on edit text
     */
    private void startViewHeightAnimator(final View view, float initialValue,
            final float endValue, final boolean isFocus) {

        ValueAnimator va = ValueAnimator.ofFloat(initialValue, endValue);
        // A quarter of LOGIN_ANIMATION_DURATION, which is 250 ms.
        va.setDuration(LOGIN_ANIMATION_DURATION / 4);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                int height = value.intValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = height;
                view.requestLayout();

                // Focus is changed when the truncated height equals endValue, for example on the
                // frame that reaches 636.0 when the end height is 636.
                if (height == endValue) {
                    onFocus(isFocus);
                }
            }
        });

        va.start();
    }

    private void onFocus(boolean isFocus) {
        // True makes the field focusable and focuses it; false removes focusability in both touch
        // and non-touch modes.
        mEditTextCode.setFocusable(isFocus);
        mEditTextCode.setFocusableInTouchMode(isFocus);
        if (isFocus)
            mEditTextCode.requestFocus();
    }

    private void resetLogin() {
        // Undoes beforeLoginAnimation and the watcher removal in mCodeEntryEndRunnable, and puts
        // the cursor at the end of the kept text.
        mEditTextCode.setFocusable(true);
        mEditTextCode.setEnabled(true);
        mEditTextCode.setTextColor(mActivity.getResources().getColor(
                                   android.R.color.black));
        mEditTextCode.setSelection(mEditTextCode.getText().length());
        mEditTextCode.addTextChangedListener(mTextWatcher);
        showKeyboard();
        // Both flags must be reset for the next attempt: waiting must be true again, or the next
        // poll would end at once, and a started login would block the editor action.
        mIsWaitingForResult = true;
        mIsLoginStarted = false;
    }

    private class TheTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start,
                int before, int count) {
            String stringEntered = charSequence.toString();
            // Completion is checked before mOldConnectionCode is updated, so the check sees
            // whether a previous change existed.
            if (isCodeEntryDone(stringEntered)) {
                if (ConnectivitySample.isConnected()) {
                    onPressConnect(stringEntered);
                    startAnimation();
                } else {
                    noConnectionDialog();
                }
            }
            // Updated on every change, including the one that completes entry.
            mOldConnectionCode = stringEntered;
            Log.i(TAG, "mOldConnectionCode " + mOldConnectionCode);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
