/*
 * Animates the Active Now panel of the tablet right pane whenever the number of visible Active Now
 * items changes, resizing it together with the Recently Added frame and a separate animation
 * helper view. updateActiveNow runs on the UI thread, recounts the first two Active Now items and
 * compares the count with the one stored from the previous call to choose shrink, grow or nothing.
 * Shrinking to zero first collapses the helper toward its center and then scales both frames,
 * while growing scales the frames first and then expands the helper from its center. Target
 * heights come from the measured My Lists frame, and the helper is reset to MATCH_PARENT after
 * each sequence.
 */
package com.zentefen.gui2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.zentefen.gui.R;
import com.zentefen.gui.TabletActivity;
import com.zentefen.utilities.Log;

import java.util.List;

// will be running on UI thread
public class TabletActiveNowAnimation {
    static final String TAG = "TabletActiveNowAnimation";

    private TabletActivity mActivity;
    private View mRightPane;
    private View mMyListFrame;
    private View mRecentlyAddedFrame;
    private View mActionNowFrame;
    /**
     * Read once at construction and subtracted from every height given to animateViewToCenter, so
     * helper heights leave out the frame's top padding.
     */
    private int mActionNowFrameTopPadding;

    private View mActiveNowAnimationHelper;
    /**
     * Count seen by the previous updateActiveNow; starting at 0 makes the first call with any
     * visible item take the grow path.
     */
    private int mActiveNowVisibleItemsCount = 0;

    /**
     * Views are found through the activity, so the content view must already be inflated or
     * getPaddingTop below fails on a null frame.
     */
    public TabletActiveNowAnimation(TabletActivity activity) {
        mActivity = activity;

        mRightPane = mActivity.findViewById(R.id.right_pane);
        mMyListFrame = mActivity.findViewById(R.id.frame_my_lists);
        mRecentlyAddedFrame = mActivity.findViewById(R.id.frame_recently_added);
        mActionNowFrame = mActivity.findViewById(R.id.frame_active_now);

        mActionNowFrameTopPadding = mActionNowFrame.getPaddingTop();
        mActiveNowAnimationHelper = mActivity.findViewById(R.id.animation_helper);
    }


    /**
     * Maps the radio label, compared in lower case, to the visibility of items 0 and 1; an unknown
     * label changes no flag but still calls updateActiveNow, which then finds no count change and
     * does not animate. The list must hold at least two items.
     */
    public void onClick_activeNow_debug_radio(View v) {
        if (v instanceof RadioButton) {
            List<TabletActivity.MenuItem> mActiveNowItems = mActivity.getActiveNowItems();
            RadioButton b = (RadioButton) v;
            String choice = b.getText().toString().toLowerCase();

            switch (choice) {
                case "none":
                    Log.d(TAG, "radio NONE was clicked");
                    mActiveNowItems.get(0).mIsVisible = false;
                    mActiveNowItems.get(1).mIsVisible = false;
                    break;

                case "live":
                    Log.d(TAG, "radio LIVE was clicked");
                    mActiveNowItems.get(0).mIsVisible = true;
                    mActiveNowItems.get(1).mIsVisible = false;
                    break;

                case "upload":
                    Log.d(TAG, "radio UPLOAD was clicked");
                    mActiveNowItems.get(0).mIsVisible = false;
                    mActiveNowItems.get(1).mIsVisible = true;
                    break;

                case "both":
                    Log.d(TAG, "radio BOTH was clicked");
                    mActiveNowItems.get(0).mIsVisible = true;
                    mActiveNowItems.get(1).mIsVisible = true;
                    break;

                default:
                    Log.d(TAG, "radio INVALID_CHOICE was clicked");
                    break;

            }

            updateActiveNow();
        }
    }


    // Animates the Active Now panel when its number of visible items changed
    public void updateActiveNow() {
        // Posting through runOnUiThread lets callers on other threads trigger the view changes
        // below.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is invalidated before the count is read, so the list reflects the
                // new flags while the frames animate.
                mActivity.invalidateActiveNowAdapter();

                int prevVisibleItems = mActiveNowVisibleItemsCount;
                mActiveNowVisibleItemsCount = getActiveNowItemsCount();

                // Only the number of visible items matters: 1 to 2 grows, 2 to 0 shrinks, and
                // switching from live only to upload only keeps 1 and skips animation.
                if (prevVisibleItems > mActiveNowVisibleItemsCount) {
                    animateActiveNowShrink();
                } else if (prevVisibleItems < mActiveNowVisibleItemsCount) {
                    animateActiveNowGrow();
                }

            }
        });
    }


    // Active Now has fewer visible items than before
    private void animateActiveNowShrink() {
        Log.i(TAG, "animateActiveNowShrink");
        final int activeNowTargetHeight = getActiveNowTargetHeight();

        final View vParent = mRightPane;
        final View recentlyAddedView = mRecentlyAddedFrame;
        final View actionNowView = mActionNowFrame;
        final View animationHelper = mActiveNowAnimationHelper;

        if ((recentlyAddedView != null) && (actionNowView != null)) {
            int start_height_V2 = actionNowView.getMeasuredHeight();
            final int end_height_V2 = activeNowTargetHeight;

            int start_width_V2 = actionNowView.getMeasuredWidth();
            // Width goes to 0 only when the panel collapses completely, so the helper shrinks to a
            // point; otherwise it keeps its width.
            int end_width_V2 = (end_height_V2 > 0) ? start_width_V2 : 0;

            Runnable rAnimateScale = new Runnable() {
                @Override
                public void run() {
                    // Measurements are taken again when this runs, because after the helper
                    // animation the measured sizes can differ from those read before it.
                    int activeNowTargetHeight = getActiveNowTargetHeight();

                    int startV1 = recentlyAddedView.getMeasuredHeight();
                    // Recently Added takes whatever the parent leaves: parent 1000 and target 300
                    // give 700.
                    int endV1 = vParent.getMeasuredHeight() - activeNowTargetHeight;
                    int start_height_V2 = actionNowView.getMeasuredHeight();
                    int end_height_V2 = activeNowTargetHeight;

                    // The helper is reset before scaling and again when scaling ends, undoing the
                    // centering margins.
                    getRunnerForFixAnimationHelperPositioning().run();
                    scaleTwoViews(vParent, recentlyAddedView, actionNowView, startV1, endV1, start_height_V2, end_height_V2, getRunnerForFixAnimationHelperPositioning());
                }
            };
            // if Active Now collapses all the way to 0, first shrink the helper to the center, then scale the views
            if (end_height_V2 == 0) {
                // Padding is subtracted from both heights: start 300, target 0 and padding 20 give
                // 280 to -20, and animateViewToCenter clamps the negative height to 0.
                animateViewToCenter(vParent, animationHelper, start_height_V2 - mActionNowFrameTopPadding, end_height_V2 - mActionNowFrameTopPadding, start_width_V2, end_width_V2, rAnimateScale);
            } else {
                rAnimateScale.run();
            }
        }
    }

    // Active Now has more visible items than before
    private void animateActiveNowGrow() {
        Log.i(TAG, "animateActiveNowGrow");
        final int activeNowTargetHeight = getActiveNowTargetHeight();

        final View vParent = mRightPane;
        final View recentlyAddedView = mRecentlyAddedFrame;
        final View actionNowView = mActionNowFrame;
        final View animationHelper = mActiveNowAnimationHelper;

        if ((recentlyAddedView != null) && (actionNowView != null)) {
            // Same frame arithmetic as the shrink path, but measured before any animation because
            // the frames are scaled first here.
            int startV1 = recentlyAddedView.getMeasuredHeight();
            int endV1 = vParent.getMeasuredHeight() - activeNowTargetHeight;
            int start_height_V2 = actionNowView.getMeasuredHeight();
            int end_height_V2 = activeNowTargetHeight;
            // Kept so the end callback can tell whether Active Now started fully collapsed, in
            // which case the helper grows from zero size.
            final int startV2 = start_height_V2;

            // The helper fills its parent while the frames scale, and is only resized once scaling
            // ends.
            animationHelper.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            animationHelper.requestLayout();

            scaleTwoViews(vParent, recentlyAddedView, actionNowView, startV1, endV1, start_height_V2, end_height_V2,
                    new Runnable() {
                        @Override
                        public void run() {
                            int activeNowTargetHeight = getActiveNowTargetHeight();

                            // need to get actual WRAP_CONTENT height, and show the helper at the center
                            int new_start_height_V2 = (startV2 == 0) ? 0 : actionNowView.getMeasuredHeight();
                            int end_height_V2 = activeNowTargetHeight;

                            // need to get actual WRAP_CONTENT width, and show the helper at the center
                            int newStartWidthV2 = (startV2 == 0) ? 0 : actionNowView.getWidth();
                            // The helper's final width matches the Recently Added frame's measured
                            // width.
                            int end_width_V2 = recentlyAddedView.getMeasuredWidth();

                            // The helper then grows outward from its center and is reset to
                            // MATCH_PARENT when done.
                            animateViewToCenter(vParent, animationHelper, new_start_height_V2 - mActionNowFrameTopPadding, end_height_V2 - mActionNowFrameTopPadding, newStartWidthV2, end_width_V2, getRunnerForFixAnimationHelperPositioning());
                        }
                    });
        }
    }

    /**
     * Counts only items 0 and 1 of the activity's list, so the result is 0, 1 or 2.
     */
    private int getActiveNowItemsCount() {
        int numActiveNowItems = 0;
        if (mActivity.getActiveNowItems().get(0).mIsVisible) {
            numActiveNowItems++;
        }
        if (mActivity.getActiveNowItems().get(1).mIsVisible) {
            numActiveNowItems++;
        }

        return numActiveNowItems;
    }

    /**
     * Returns 0 when nothing is visible; otherwise it models the panel as the My Lists frame
     * holding that many rows.
     */
    private int getActiveNowTargetHeight() {
        int activeNowTargetHeight = 0;

        int numActiveNowItems = getActiveNowItemsCount();
        if (numActiveNowItems > 0) {
            // The My Lists card's RecyclerView supplies the row height, which is taken from its
            // child at index 1, so at least two children must be attached.
            CardView v = (CardView) mActivity.findViewById(R.id.my_lists);
            RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

            View frame = mMyListFrame;
            // height of a single item
            int sizeItem = recyclerView.getChildAt(1).getMeasuredHeight();

            // This code is based on: CONSTANT_AREA_WITHOUT_RV + RV_PADDING + NUM_ITEMS_IN_ACTIVE_NOW * ITEM_HEIGHT
            int constantSize = frame.getMeasuredHeight() - recyclerView.getMeasuredHeight();
            // Space in the RecyclerView not covered by its rows, if every row is as tall as the
            // measured one. Frame 500 with RV 400 gives constant 100; three rows of 120 give
            // padding 40; two visible items give 100 + 40 + 240 = 380.
            int rvPadding = recyclerView.getMeasuredHeight() - recyclerView.getChildCount() * sizeItem;

            activeNowTargetHeight = constantSize + rvPadding + numActiveNowItems * sizeItem;
        }

        Log.i(TAG, "getActiveNowTargetHeight = " + activeNowTargetHeight);

        return activeNowTargetHeight;
    }

    // animate the view's size around its center
    // startH - the height we start from
    // endH - the height we end to
    // runOnEnd - a runnable to run after animation is over
    private void animateViewToCenter(final View vParent, final View view, final int startH, final int endH, final int startW, final int endW, final Runnable runOnEnd) {
        // A 0 to 1 fraction drives linear interpolation of both width and height.
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(activeNowPanelAnimationDuration);

        // Growth uses an overshoot and shrinking an anticipate interpolator, so the fraction
        // briefly goes beyond 1 or below 0.
        boolean isGrow = (startH < endH);
        Log.d(TAG, "animateViewToCenter " + (isGrow ? "Grow" : "Shrink") + " " + startH + "->" + endH);
        if (isGrow) {
            va.setInterpolator(new OvershootInterpolator(activeNowPanelInterpolatorFactor));
        } else {
            va.setInterpolator(new AnticipateInterpolator(activeNowPanelInterpolatorFactor));
        }

        // The larger start or end size is the box the helper stays centered in: max width 600 and
        // current width 200 give a left margin of 200.
        final int max_width = Math.max(startW, endW);
        final int max_height = Math.max(startH, endH);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                if (view != null) {
                    ViewGroup.MarginLayoutParams vParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // Clamped at 0 because the interpolators and the padding subtraction can
                    // produce negative sizes.
                    vParams.height = Math.max(startH + (int) ((endH - startH) * value), 0);
                    vParams.width = Math.max(startW + (int) ((endW - startW) * value), 0);
                    vParams.leftMargin = (max_width - vParams.width) / 2;
                    vParams.topMargin = (max_height - vParams.height) / 2;
                }

                // The parent is asked to lay out again on every frame so the new params take
                // effect.
                vParent.requestLayout();
            }
        });

        if (runOnEnd != null) {
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Chains the next step, so the sequences in the shrink and grow paths run one
                    // after another.
                    runOnEnd.run();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }

        va.start();
    }

    // animate the 2 views of a parent to be scaled
    // runOnEnd - a runnable to run after animation is over
    private void scaleTwoViews(final View vParent, final View v1, final View v2, final int startV1, final int endV1, final int startV2, final int endV2, final Runnable runOnEnd) {
        // Both heights use the same fraction each frame, so the two frames change together.
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(activeNowPanelAnimationDuration);
        va.setInterpolator(new AccelerateInterpolator(activeNowPanelInterpolatorFactor));

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {

                Float value = (Float) animation.getAnimatedValue();
                // Start 700, end 500 at fraction 0.5 give 600.
                int v1h = startV1 + (int) ((endV1 - startV1) * value);
                int v2h = startV2 + (int) ((endV2 - startV2) * value);

                // A null view is skipped, and the other one is still resized.
                if (v1 != null) {
                    ViewGroup.LayoutParams lp = v1.getLayoutParams();
                    lp.height = v1h;
                }

                if (v2 != null) {
                    ViewGroup.LayoutParams lp = v2.getLayoutParams();
                    lp.height = v2h;
                }

                vParent.requestLayout();
            }
        });

        if (runOnEnd != null) {
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    runOnEnd.run();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }

        va.start();
    }

    /**
     * A new runnable is built on each call; it resets only height and top margin, leaving width
     * and left margin as the last animation set them.
     */
    private Runnable getRunnerForFixAnimationHelperPositioning() {
        return new Runnable() {
            @Override
            public void run() {
                // fix the animation helper view to become MATCH_PARENT
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mActiveNowAnimationHelper.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.topMargin = 0;
                mActiveNowAnimationHelper.requestLayout();
            }
        };
    }

    /**
     * Duration in milliseconds, shared by the helper and frame animators.
     */
    final int activeNowPanelAnimationDuration = 800;    // animation length of active now panel
    /**
     * Passed to all three interpolators, setting how strongly they accelerate, overshoot or
     * anticipate.
     */
    final float activeNowPanelInterpolatorFactor = 1.5f;    // active now panel animation interpolator factor

}
