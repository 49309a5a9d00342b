package com.zentefen.gui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentefen.utilities.Log;

/**
 * Set as a ListView's touch listener, it lets the user swipe a row sideways. A row dragged past
 * half the list's width, or flung sideways, slides out and is handed to onDelete; any other drag
 * slides back. Touches that are not a sideways drag go on to the list, so taps and scrolling work
 * as before.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private static final String TAG = "SwipeDismissListViewTouchListener";

    /**
     * Called on the UI thread.
     */
    public interface DismissCallbacks {
        /**
         * Whether the row at position may be swiped at all.
         */
        boolean canDismiss(int position);

        /**
         * The row at position was swiped out. The callback updates the adapter; it returns true
         * when a row has left the list as a result.
         */
        boolean onDelete(int position);

        /**
         * Called after onDelete returned true, with the swiped positions, highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final long mAnimationTime;

    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mDismissing;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                reset();
                // A row still sliding out is not swiped again.
                if (mDismissing) {
                    return false;
                }
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != AdapterView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownPosition = position;
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // The list still gets the press, for taps and scrolling.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list forgets the press, so the swipe is neither a tap nor a long press.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mDownView == null) {
                    return false;
                }
                boolean swiping = mSwiping;
                if (swiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float deltaX = event.getX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    // A fling crosses the list's width within a second, in the direction of the
                    // drag.
                    boolean fling = Math.abs(velocityX) > mListView.getWidth() && (velocityX < 0) == (deltaX < 0);
                    if (Math.abs(deltaX) > mListView.getWidth() / 2 || fling) {
                        dismiss(mDownView, mDownPosition, deltaX > 0);
                    } else {
                        slideBack(mDownView);
                    }
                }
                reset();
                return swiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mDownView != null && mSwiping) {
                    slideBack(mDownView);
                }
                reset();
                return false;
            }

            default:
                return false;
        }
    }

    private void dismiss(final View rowView, final int position, boolean toRight) {
        mDismissing = true;
        rowView.animate()
                .translationX(toRight ? mListView.getWidth() : -mListView.getWidth())
                .alpha(0f)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rowView.animate().setListener(null);
                        mDismissing = false;
                        Log.d(TAG, "swiped out " + position);
                        boolean removed = mCallbacks.onDelete(position);
                        // The row view is reused by the list, so it comes back into place.
                        rowView.setTranslationX(0f);
                        rowView.setAlpha(1f);
                        if (removed) {
                            mCallbacks.onDismiss(mListView, new int[] { position });
                        }
                    }
                });
    }

    private void slideBack(View rowView) {
        rowView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = AdapterView.INVALID_POSITION;
        mSwiping = false;
    }
}
