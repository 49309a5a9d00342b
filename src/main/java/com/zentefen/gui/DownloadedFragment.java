/*
 * Lists the sessions that are fully or partly downloaded, in the order of the course list, under a
 * header showing their count. fillDownloadedSessions builds two parallel lists, one course per
 * session at the same index, and the inner callback serves positions from them to the SessionList
 * adapter. While its view exists the fragment is registered with MainManager for refresh events
 * and applies them on the UI thread. A DOWNLOAD event rebuilds the lists and the counter,
 * connection events redraw rows, and DISMISS_PROGRESS stops the pull-to-refresh spinner.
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
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadedFragment extends Fragment implements FragmentEventListener {

    private static final String TAG	= "DownloadedFragment";

    private SessionList mDownloadedList;

    private DownloadedCallback mDownloadedCallback;

    /**
     * Parallel lists: the entry at index i of the course list is the course that owns the session
     * at index i, and both are rebuilt together.
     */
    private List<Course> mDownloadCoursesList = new ArrayList<>();
    private List<Session> mDownloadSessionsList = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView mSubtitleTextView;

    private SessionDownloadCenter mSessionDownloadCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mDownloadedCallback = new DownloadedCallback();
        // SessionList needs a BaseActivity, so the host activity must be one; the callback
        // supplies it with positions and the count.
        mDownloadedList = new SessionList((BaseActivity) getActivity(), mDownloadedCallback);
        mSessionDownloadCenter = SessionDownloadCenter.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Show back arrow on ActionBar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.Downloaded);

        // Registered here and removed in onDestroyView, so events only arrive while the view and
        // its widgets exist.
        MainManager.getInstance().addFragmentListener(this);

        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.recordings_list_view, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.recordingsListView);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");

                // With a connection, a curriculum request is sent and the refreshing flags are
                // raised, and the spinner stays until a DISMISS_PROGRESS refresh arrives. Offline,
                // the spinner is dismissed at once.
                if (ConnectivitySample.isConnected()) {

                    MainManager.getInstance().getCurriculumManager().send();

                    SessionActivity.doSessionEvent(true);
                    CurriculumActivity.setRefreshing(true);
                }
                else
                    refresh(FragmentEventListener.Type.DISMISS_PROGRESS, null);
            }
        });

        // Must run before the header is built so that the count below reflects the current
        // downloads.
        fillDownloadedSessions();

        RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.TheRecordingsList);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mDownloadedList.getSessionAdapter());

        View headerView = inflater.inflate(R.layout.headline_header_view, container, false);
        headerView.findViewById(R.id.headline_text_view).setVisibility(View.GONE);
        // Kept in a field so that DOWNLOAD events can rewrite the count later.
        mSubtitleTextView = (TextView) headerView.findViewById(R.id.recordings_count_text_view);
        int count = mDownloadedCallback.size();
        // The singular is used only for exactly one, e.g. 0 gives "0 recordings" and 1 gives "1
        // recording".
        String recordingsCounter = (count == 1) ? count + " recording" : count + " recordings";
        mSubtitleTextView.setText(recordingsCounter);

        mDownloadedList.getSessionAdapter().addHeaderView(headerView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the adapter is invalidated both on first display and each time
        // the fragment returns to the foreground.
        mDownloadedList.invalidateSessionAdapter();
    }

    @Override
    public void onDestroyView() {

        // Unregistered before super so that no refresh reaches this fragment after its view is
        // gone.
        MainManager.getInstance().removeFragmentListener(this);

        super.onDestroyView();
    }

    /**
     * Update display
     */
    @Override
    public void refresh(final Type refreshType, final Object data) {

        // runOnUiThread lets refresh be called from any thread. DELETE_SESSION is handed to the
        // list on the caller's thread, and any type not tested here is ignored.
        if (refreshType == FragmentEventListener.Type.DISMISS_PROGRESS) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the spinner and clears the shared refreshing flag raised in onRefresh.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();

                    CurriculumActivity.setRefreshing(false);
                }
            });

        } else if (refreshType == FragmentEventListener.Type.DELETE_SESSION) {
            mDownloadedList.deleteSession();
        } else if (refreshType == FragmentEventListener.Type.DOWNLOAD) {

            // The lists, the count text and the adapter are all updated on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuild, recount and notify run in one runnable, so the adapter is told of
                    // the new size right after the lists change.
                    fillDownloadedSessions();
                    int count = mDownloadedCallback.size();
                    String recordingsCounter = (count == 1) ? count + " recording" : count + " recordings";
                    mSubtitleTextView.setText(recordingsCounter);
                    mDownloadedList.getSessionAdapter().notifyDataSetChanged();
                }
            });

        } else if (refreshType == Type.CONNECTION_LOST ||
                refreshType == Type.CONNECTION_FOUND) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only redraws the rows; the download lists are not rebuilt on connection
                    // changes.
                    mDownloadedList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Serves the adapter from the parallel lists: the type is 0, there is no per-row data, and the
     * size is the session count.
     */
    private class DownloadedCallback implements SessionList.SessionCallback {

        @Override
        public Course getCourseByPosition(int position) {
            return mDownloadCoursesList.get(position);
        }

        @Override
        public Session getSessionByPosition(int position) {
            return mDownloadSessionsList.get(position);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Object getData(int position) {
            return null;
        }

        @Override
        public String getName() {
            return "Downloaded";
        }

        @Override
        public int size() {
            return mDownloadSessionsList.size();
        }
    }

    /**
     * Each session of each course is matched by URL, first against completed downloads and then
     * against partial ones, and is added at most once because a completed match skips the partial
     * search. Example: course A with s1 and s2, where s2 is completed and s1 is partial, gives
     * courses [A, A] and sessions [s1, s2]. The cost grows with sessions times downloads.
     */
    private void fillDownloadedSessions() {
        // Both lists are cleared together to keep their indexes aligned.
        mDownloadCoursesList.clear();
        mDownloadSessionsList.clear();
        List<Session> completedDownloadSessionsList = mSessionDownloadCenter.getCloneSessionsCompletedList();
        List<Session> partialDownloadSessionsList = mSessionDownloadCenter.getCloneSessionsPartialList();
        List<Course> allCoursesList = MainManager.getInstance().getSessionManager().getCoursesList();
        for (Course course : allCoursesList) {
            List<Session> sessionsList = course.getSessions();
            for (Session session: sessionsList) {
                boolean foundSession = false;
                for (int i=0; i< completedDownloadSessionsList.size() ; i++){
                    if (session.getUrl().equals(completedDownloadSessionsList.get(i).getUrl())){
                        foundSession = true;
                        break;
                    }
                }
                if (foundSession){
                    mDownloadCoursesList.add(course);
                    mDownloadSessionsList.add(session);
                    continue;
                }
                for (int i=0; i< partialDownloadSessionsList.size() ; i++){
                    if (session.getUrl().equals(partialDownloadSessionsList.get(i).getUrl())){
                        mDownloadCoursesList.add(course);
                        mDownloadSessionsList.add(session);
                        break;
                    }
                }
            }
        }
    }
}
