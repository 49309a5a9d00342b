/*
 * Builds the fragment that matches the current content type and swaps it into a given frame
 * through the activity's fragment manager. The content type, search frame, search flag and course
 * index are static, so every instance shares them and the constructor overwrites the type for all.
 * For search results, setSearchFrame must be called before provideContent, because the new
 * fragment is initialised from those static values. onDestroyView removes whichever fragment
 * provideContent last placed.
 */
package com.zentefen.gui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Provides the right content to the activity according to the menu selection of the user
 */

public class ContentProvider {

    /**
     * Log tag for both warnings this class writes.
     */
    final String TAG = "ContentProvider";
    private static String mSearchFrame;
    private static boolean mToSearch;
    private static int mCourseIndex;
    private Fragment mFragment;
    private TabletActivity mActivity;
    private RecordingsListFragment mRecordingsListFragment;
    /**
     * Shared by all instances; the constructor and setContentType both overwrite it, so the last
     * writer decides what provideContent builds.
     */
    public static ContentType mContentType;

    enum ContentType {
        UNDEFINED,
        COURSE,
        WATCH_LATER,
        HISTORY,
        DOWNLOADS,
        LIVE_NOW,
        UPLOADS,
        SEARCH,
        SEARCH_RESULTS,
        COURSE_SEARCH,
        SETTINGS,
    }

    public ContentProvider(TabletActivity activity, ContentType type) {
        mActivity = activity;
        mContentType = type;
    }

    public void provideContent(FrameLayout frameLayout) {
        // A missing frame, or one with a negative id such as View.NO_ID, cannot be a replace
        // target, so nothing is built.
        if (frameLayout == null || (frameLayout.getId() < 0)) {
            return;
        }

        // Both are cleared first so that a non-list type leaves getRecordingsListFragment
        // returning null rather than a stale fragment.
        mFragment = null;
        mRecordingsListFragment = null;

        // mContentType must be set before this call, since switching on a null enum throws
        // NullPointerException.
        switch (mContentType) {
            case COURSE: {
                // Each of the five list types builds a RecordingsListFragment and keeps a second
                // reference to it for getRecordingsListFragment.
                mFragment = mRecordingsListFragment = new RecordingsListFragment();
                break;
            }
            case COURSE_SEARCH: {
                mFragment = mRecordingsListFragment = new RecordingsListFragment();
                break;
            }
            case WATCH_LATER: {
                mFragment = mRecordingsListFragment = new RecordingsListFragment();
                break;
            }
            case HISTORY: {
                mFragment = mRecordingsListFragment = new RecordingsListFragment();
                break;
            }
            case DOWNLOADS: {
                mFragment = mRecordingsListFragment = new RecordingsListFragment();
                break;
            }
            case LIVE_NOW:
            case UPLOADS: {
                mFragment = new ActiveNowFragment();
                break;
            }
            case SEARCH: {
                mFragment = new SearchTabletFragment();
                break;
            }
            case SEARCH_RESULTS: {
                mFragment = new SearchResultTabletFragment();
                ((SearchResultTabletFragment) mFragment).init(mSearchFrame, mToSearch);
                break;
            }
            case SETTINGS: {
                mFragment = new SettingsTabletFragment();
                break;
            }
            // Only logs; mFragment stays null, so the frame keeps its current content.
            case UNDEFINED: {
                Log.w(TAG, mContentType + "-Unexpected content type");
            }
        }

        if (mFragment != null) {
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();

            // The tag is the enum name, for example "HISTORY", so the fragment can later be found
            // by tag.
            ft.replace(frameLayout.getId(), mFragment, mContentType.toString());
            try {
                ft.commit();
            } catch (IllegalStateException e) {
                // commit throws once the activity has saved its state; a new transaction committed
                // with commitAllowingStateLoss still shows the content, and the change may be lost
                // if that state is restored.
                Log.w(TAG, "fail commit. try commitAllowingStateLoss", e);
                mActivity.getFragmentManager().beginTransaction()
                        .replace(frameLayout.getId(), mFragment, mContentType.toString())
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Callback on view destroy
     *
     */
    public void onDestroyView() {
        // Removal is skipped while the activity is finishing, and for content not added yet: a
        // dialog that replaces another is created before the old one's view is destroyed.
        if (mFragment != null && mFragment.isAdded() && !mActivity.isFinishing()) {
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            ft.remove(mFragment).commit();
        }
    }

    /**
     * Null unless the last provideContent call built one of the list types.
     */
    public RecordingsListFragment getRecordingsListFragment() {
        return mRecordingsListFragment;
    }

    public static ContentType getContentType() {
        return mContentType;
    }

    public static void setContentType(ContentType contentType) {
        mContentType = contentType;
    }

    public static void setCourseIndex(int courseIndex) {
        mCourseIndex = courseIndex;
    }

    public static int getCourseIndex() {
        return mCourseIndex;
    }

    /**
     * Read only when provideContent next handles SEARCH_RESULTS.
     */
    public static void setSearchFrame(String frame, boolean toSearch) {
        mSearchFrame = frame;
        mToSearch = toSearch;
    }
}
