/*
 * Shows the sessions of one course, chosen by the index passed to init, in a RecyclerView whose
 * header shows the course colour, short name and recording count. The fragment registers with
 * MainManager as a fragment listener in onCreateView and unregisters in onDestroyView; between
 * those calls, refresh receives course, delete, upload, download and connection events.
 * Pull-to-refresh asks the curriculum manager to resend when connected. While the fragment is
 * resumed, a background thread fires a session event at once and every five minutes.
 * CourseCallback feeds SessionList's adapter from mCourseSessionsList.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.AdvancedSettingsManager;
import com.zentefen.model.MainManager;
import com.zentefen.model.SessionManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class CourseFragment extends Fragment implements FragmentEventListener {
    private static final String TAG = "CourseFragment";
    private MainManager mMainManager;
    protected SessionManager mSessionManager;
    private SessionList mSessionsList;
    /**
     * Sessions of the displayed course; onCreateView and refresh replace it with the course's own
     * list, and CourseCallback reads size and items from it.
     */
    protected List<Session> mCourseSessionsList = new ArrayList<>();

    private CourseCallback mCourseCallback;
    private View mView;
    /**
     * Stays 0 unless init runs before onCreateView, which reads it to pick the course.
     */
    private int mCourseIndex;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mRecordingsCounterView;
    private Activity mActivity;
    /**
     * Volatile because the poll thread compares itself with this field while onPause clears it on
     * the UI thread.
     */
    private volatile Thread mPollThread;

    public void init(int mCourseIndex) {
        this.mCourseIndex = mCourseIndex;
        Log.d(TAG, "mCourseIndex " + this.mCourseIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainManager = MainManager.getInstance();
        mActivity = getActivity();
        mSessionManager = mMainManager.getSessionManager();

        mCourseCallback = new CourseCallback();
        // The adapter obtains its rows through mCourseCallback, so the list always reflects
        // mCourseSessionsList.
        mSessionsList = new SessionList((BaseActivity) getActivity(), mCourseCallback);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Assumes the host is an AppCompatActivity with a support action bar; otherwise this
        // throws.
        actionBar.setDisplayHomeAsUpEnabled(true);
        mView = inflater.inflate(R.layout.recordings_list_view, container,
                false);

        // Swipe refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.recordingsListView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");
                // When connected, the spinner keeps turning until a DISMISS_PROGRESS refresh
                // arrives; offline, it is stopped at once.
                if (ConnectivitySample.isConnected()) {
                    mMainManager.getCurriculumManager().send();
                    SessionActivity.doSessionEvent(true);
                    CurriculumActivity.setRefreshing(true);
                } else {
                    refresh(Type.DISMISS_PROGRESS, null);
                }
            }
        });
        // Paired with removeFragmentListener in onDestroyView, so refresh events arrive only while
        // the view exists.
        mMainManager.addFragmentListener(this);

        // Recordings list
        RecyclerView listView = (RecyclerView) mView.findViewById(R.id.TheRecordingsList);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManger = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManger);
        listView.setAdapter(mSessionsList.getSessionAdapter());

        // Course headline
        Course course = mCourseCallback.getCourseByPosition(mCourseIndex);
        View headerView = inflater.inflate(R.layout.headline_header_course_view, container, false);
        headerView.findViewById(R.id.courseImageLayout1).setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) headerView.findViewById(R.id.courseImageView1);
        TextView courseShortcutTitleView = (TextView) headerView.findViewById(R.id.courseShortcutTextView1);

        // Image
        if (course != null) {
            int color = course.getColor();
            // A colour of 0 leaves the image background untinted.
            if (color != 0) {
                Drawable drawable = imageView.getBackground();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            courseShortcutTitleView.setText(course.getNameShortcut());
        }

        // Recordings count
        String coursesCountStr;
        // 1 gives "1 recording", 3 gives "3 recordings", and a missing course gives "0
        // recordings".
        int coursesCount = course != null ? course.getSessions().size() : 0;
        if (coursesCount == 1) coursesCountStr = coursesCount + " recording";
        else coursesCountStr = coursesCount + " recordings";
        mRecordingsCounterView = (TextView) headerView.findViewById(R.id.recordings_count_text_view);
        mRecordingsCounterView.setText(coursesCountStr);
        headerView.findViewById(R.id.headline_text_view).setVisibility(View.GONE);
        mSessionsList.getSessionAdapter().addHeaderView(headerView);

        if (course != null) {
            mCourseSessionsList = mCourseCallback.getCourseByPosition(mCourseIndex).getSessions();
            refresh(Type.RECORDING_COURSES, "");
        }
        // With no courses loaded, the spinner is shown until a later refresh; otherwise the title
        // is set only if the course exists.
        if (mSessionManager.getCoursesList().isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        } else if (mSessionManager.getCourse(mCourseIndex) != null) {
            actionBar.setTitle(mCourseCallback.getCourseByPosition(mCourseIndex).getName());
        }
        AdvancedSettingsManager advancedSettingsManager = MainManager.getInstance().getAdvancedSettingsManager();
        advancedSettingsManager.getAdvancedSettings();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows so that changes made while paused appear.
        mSessionsList.invalidateSessionAdapter();
        // Each resume starts a new thread and stores it, so the identity check in
        // doGetFullUserDetailsRequest ends any older thread.
        mPollThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        doGetFullUserDetailsRequest();
                    }
                }
        );
        mPollThread.start();
    }

    @Override
    public void onPause() {
        // The field is cleared before the interrupt, so the woken loop fails its identity check
        // and returns.
        Thread pollThread = mPollThread;
        mPollThread = null;
        if (pollThread != null) pollThread.interrupt();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mMainManager.removeFragmentListener(this);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The short circuit skips getCourseByPosition when no courses are loaded, so the menu is
        // then left empty.
        boolean isRecordable = !mSessionManager.getCoursesList().isEmpty()
                && mCourseCallback.getCourseByPosition(mCourseIndex).isRecordable();

        if (isRecordable) {
            if (!Globals.isTablet())
                inflater.inflate(R.menu.session_menu, menu);
            else
                inflater.inflate(R.menu.session_tablet_menu, menu);
        }
    }

    @Override
    public void refresh(Type refreshType, Object data) {
        if (refreshType == Type.DISMISS_PROGRESS) {
            // Events may come from a background thread, so the view work is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();
                    CurriculumActivity.setRefreshing(false);
                }
            });
        } else if (refreshType == Type.RECORDING_COURSES || refreshType == Type.COURSES) {
            // The course list may still be empty, as when the view was made.
            if (mCourseCallback.getCourseByPosition(mCourseIndex) == null) {
                return;
            }
            // Takes the course's current session list, so that the adapter's size and rows follow
            // updated data.
            mCourseSessionsList =  mCourseCallback.getCourseByPosition(mCourseIndex).getSessions();
            // Recordings count
            Course course = mCourseCallback.getCourseByPosition(mCourseIndex);
            String coursesCountStr;
            int coursesCount = course.getSessions().size();
            if (coursesCount == 1) coursesCountStr = coursesCount + " recording";
            else coursesCountStr = coursesCount + " recordings";
            // Updates the counter text with the same singular and plural rule as onCreateView.
            mRecordingsCounterView.setText(coursesCountStr);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (refreshType == Type.DELETE_SESSION) {
            mSessionsList.deleteSession();
        } else if (refreshType == Type.UPLOAD) {
            // setCurrentCourse returning null marks the course as not recordable; an error is then
            // reported and the list redrawn.
            boolean isRecordable = mMainManager.getRecorderManager().setCurrentCourse(mCourseCallback.getCourseByPosition(mCourseIndex)) != null;
            if (!isRecordable) {
                ((BaseActivity) mActivity).onCommunicationError(9);
                refresh(Type.RECORDING_COURSES, "");
            } else {
                // Tablets open the recording dialog through the GUI listener; phones start
                // AddRecordingActivity with request code 12.
                if (Globals.isTablet()) {
                    GuiEventListener listener = mMainManager.getGuiListener();
                    if (listener != null) {
                        ((BaseActivity) listener).showFragmentDialog(BaseActivity.RECORDING_KEY);
                    }
                } else {
                    Intent intent = new Intent(mActivity, AddRecordingActivity.class);
                    mActivity.startActivityForResult(intent, 12);
                }
            }
        } else if (refreshType == Type.DOWNLOAD || refreshType == Type.CONNECTION_LOST || refreshType == Type.CONNECTION_FOUND) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Fires a session event at once, then again every 5 minutes. It stops when the activity
     * finishes, the app leaves the foreground, this activity is no longer the GUI listener, or
     * the fragment pauses.
     */
    private void doGetFullUserDetailsRequest() {
        // The first event fires before any wait, so resuming triggers one immediately.
        SessionActivity.doSessionEvent(false);

        // Run until user leave the app, or back to main screen...
        while (!mActivity.isFinishing()) {
            if (!Globals.isAppOnForeground(mActivity)) return;

            try {
                // 300000 ms = 5 minutes. An interrupt is only logged; the checks below decide
                // whether the loop continues.
                Thread.sleep(300000L);
            } catch (Exception e) {
                Log.v(TAG, "sleep", e);
            }

            // Stops once another activity has become the GUI listener.
            if (mMainManager.getGuiListener() != mActivity) return;
            // Stops if onPause cleared the field or a newer resume replaced this thread.
            if (Thread.currentThread() != mPollThread) return;

            SessionActivity.doSessionEvent(false);
        }
    }

    /**
     * Adapts this fragment's course and session list to the interface that SessionList reads.
     */
    private class CourseCallback implements SessionList.SessionCallback {

        @Override
        public Course getCourseByPosition(int position) {
            // Ignores position and returns the course at mCourseIndex, so the header, title and
            // list all refer to the fragment's own course.
            return mSessionManager.getCourse(mCourseIndex);
        }

        @Override
        public Session getSessionByPosition(int position) {
            // Position indexes directly into mCourseSessionsList; a value of size() or more throws
            // IndexOutOfBoundsException.
            return mCourseSessionsList.get(position);
        }

        @Override
        public int getType() {
            // Fixed at 1 for every course list.
            return 1;
        }

        @Override
        public Object getData(int position) {
            return null;
        }

        @Override
        public String getName() {
            return "Course";
        }

        @Override
        public int size() {
            // Row count equals the current session list's size, matching the positions
            // getSessionByPosition accepts.
            return mCourseSessionsList.size();
        }
    }
}
