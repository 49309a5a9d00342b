/*
 * Shows the viewed-sessions history as a list with a recording counter, reading everything live
 * from the curriculum manager's curriculum at index VIEWED. The inner callback maps each adapter
 * position to a session and, through its course GUID, to a course in the session manager, so
 * nothing is cached here. While its view exists the fragment is registered with MainManager. On
 * the UI thread, a CURRICULUM event redraws the list and the counter, download and connection
 * events only redraw rows, and DISMISS_PROGRESS stops the pull-to-refresh spinner.
 */
package com.zentefen.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Curriculum;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

public class HistoryFragment extends Fragment implements FragmentEventListener {

    private static final String TAG	= "RecordingsFragment";

    /**
     * Index of the viewed curriculum in the array from getCurriculums(true), also returned as the
     * callback's list type.
     */
    public static final int VIEWED = 0;

    private SessionList mHistorySessionsList;

    private HistoryCallback mHistoryCallback;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView mRecordingsCounterTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mHistoryCallback = new HistoryCallback();
        // The host must be a BaseActivity for SessionList to be built.
        mHistorySessionsList = new SessionList((BaseActivity) getActivity(), mHistoryCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Show back arrow on ActionBar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.History);

        // Paired with removeFragmentListener in onDestroyView.
        MainManager.getInstance().addFragmentListener(this);

        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.recordings_list_view, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.recordingsListView);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");

                // Online, the curriculum is requested and the spinner runs until DISMISS_PROGRESS
                // arrives; offline, it is dismissed immediately.
                if (ConnectivitySample.isConnected()) {
                    MainManager.getInstance().getCurriculumManager().send();

                    SessionActivity.doSessionEvent(true);
                    CurriculumActivity.setRefreshing(true);
                }
                else
                    refresh(FragmentEventListener.Type.DISMISS_PROGRESS, null);
            }
        });

        // With no courses loaded yet the spinner is switched on; posting defers the call until
        // after this method has returned and the view is attached.
        if (MainManager.getInstance().getSessionManager().getCoursesList().size() == 0) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    CurriculumActivity.setRefreshing(true);
                }
            });
        }

        RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.TheRecordingsList);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mHistorySessionsList.getSessionAdapter());

        View headerView = inflater.inflate(R.layout.headline_header_view, container, false);
        headerView.findViewById(R.id.headline_text_view).setVisibility(View.GONE);
        mRecordingsCounterTextView = (TextView) headerView.findViewById(R.id.recordings_count_text_view);
        // Counts the viewed curriculum, giving 0 when it is absent.
        int count = mHistoryCallback.size();
        String recordingsCounter = (count == 1) ? count + " recording" : count + " recordings";
        mRecordingsCounterTextView.setText(recordingsCounter);

        mHistorySessionsList.getSessionAdapter().addHeaderView(headerView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidates the adapter on first display and on every return to the foreground.
        mHistorySessionsList.invalidateSessionAdapter();
    }

    @Override
    public void onDestroyView() {

        MainManager.getInstance().removeFragmentListener(this);

        super.onDestroyView();
    }

    /**
     * Update display
     */
    @Override
    public void refresh(final Type refreshType, Object data) {

        if (refreshType == FragmentEventListener.Type.DISMISS_PROGRESS) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the spinner and clears the shared refreshing flag set in onRefresh or
                    // when the view was created with no courses.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();

                    CurriculumActivity.setRefreshing(false);
                }
            });
        } else if (refreshType == FragmentEventListener.Type.CURRICULUM) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list and the counter are refreshed together because a new curriculum can
                    // change both.
                    mHistorySessionsList.getSessionAdapter().notifyDataSetChanged();

                    int count = mHistoryCallback.size();
                    String recordingsCounter = (count == 1) ? count + " recording" : count + " recordings";
                    mRecordingsCounterTextView.setText(recordingsCounter);
                }
            });

        } else if (refreshType == FragmentEventListener.Type.DELETE_SESSION) {
            // Handed to the list on the caller's thread.
            mHistorySessionsList.deleteSession();
        } else if (refreshType == FragmentEventListener.Type.WATCH_LATER) {

            // Watch-later events leave this list untouched.
            return;

        } else if (refreshType == Type.DOWNLOAD ||
                refreshType == Type.CONNECTION_LOST ||
                refreshType == Type.CONNECTION_FOUND) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the rows are redrawn; the counter is left as it is.
                    mHistorySessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    private class HistoryCallback implements SessionList.SessionCallback {

        @Override
        public Course getCourseByPosition(int position) {

            // Fetches the curriculums on every call, takes the course GUID at this position from
            // the viewed one and resolves it to a course through the session manager.
            Curriculum[] curriculums = MainManager.getInstance().getCurriculumManager().getCurriculums(true);

            return MainManager.getInstance().getSessionManager().getCourse(curriculums[VIEWED].getCourseGuid(position));
        }

        @Override
        public Session getSessionByPosition(int position) {

            // Index 0 is the same slot as VIEWED.
            return MainManager.getInstance().getCurriculumManager().getCurriculums(true)[0].getSession(position);
        }

        @Override
        public int getType() {
            return VIEWED;
        }

        @Override
        public Object getData(int position) {
            return null;
        }

        @Override
        public String getName() {
            return "History";
        }

        @Override
        public int size() {
            Curriculum[] curriculums = MainManager.getInstance().getCurriculumManager().getCurriculums(true);
            // A missing viewed curriculum counts as an empty list.
            return (curriculums[VIEWED] != null) ? curriculums[VIEWED].size() : 0;
        }
    }
}
