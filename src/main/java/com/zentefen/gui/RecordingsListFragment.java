/*
 * Shows a list of sessions in a RecyclerView inside a swipe-to-refresh layout, with the source
 * picked by the static ContentProvider.mContentType. The sources are a course's sessions,
 * downloaded sessions, watch-later sessions and history. Each source is an inner SessionCallback;
 * SessionList's adapter asks it for sizes and items, and it reads either fields of this fragment
 * (mSessions and the two download lists) or a manager directly. refresh() receives MainManager
 * events, first changing the backing lists on the UI thread, then posting notifyDataSetChanged and
 * the toggle of the empty view. Because these runnables are queued to the same thread in that
 * order, the adapter sees the new data when it redraws. The listener is registered in onCreateView
 * and removed in onDestroyView.
 */
package com.zentefen.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Curriculum;
import com.zentefen.data.Session;
import com.zentefen.gui.SessionList.SessionAdapter;
import com.zentefen.model.MainManager;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.model.WatchLaterManager;

import java.util.ArrayList;
import java.util.List;

public class RecordingsListFragment extends Fragment implements FragmentEventListener
{
    final String TAG = "RecordingsListFragment";

    private View mEmptyContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Course list for sessions on downloads
    private List<Course> mDownloadCoursesList = new ArrayList<Course>();
    /**
     * Parallel to mDownloadCoursesList: the session at index i belongs to the course at index i,
     * so a course appears once for each of its downloaded sessions.
     */
    private List<Session> mDownloadSessionsList = new ArrayList<Session>();

    /**
     * Sessions of the selected course, read by CourseCallback. COURSES and RECORDING_COURSES
     * events replace the reference.
     */
    protected List<Session> mSessions = new ArrayList<Session>();

    /**
     * Created in provideRecordings. It stays null for content types that have no list.
     */
    private SessionList mSessionsList;
    private SessionList.SessionCallback mSessionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_recordings_list, container, false);

        mEmptyContentView = view.findViewById(R.id.empty_content);

        MainManager.getInstance().addFragmentListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragmentRecordingsView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");
                // When online, the spinner stays on until refresh() receives DISMISS_PROGRESS;
                // when offline, it is cancelled at once through that path.
                if(ConnectivitySample.isConnected())
                {
                    MainManager.getInstance().getCurriculumManager().send();
                    SessionActivity.doSessionEvent(true);
                    CurriculumActivity.setRefreshing(true);
                }
                else
                {
                    refresh(FragmentEventListener.Type.DISMISS_PROGRESS,  null); // cancel swipe
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        provideRecordings(recyclerView);
        // The empty view is shown here only when a list was built and its adapter is empty. For
        // unimplemented types it keeps its layout visibility.
        if (mSessionsList != null && mSessionsList.getSessionAdapter().getCount() == 0)
            mEmptyContentView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroyView();
    }

    public void provideRecordings(RecyclerView recyclerView)
    {
        SessionAdapter sessionAdapter = null;

        // Each supported type creates its callback, fills any list that callback reads, and then
        // builds the SessionList from it. LIVE_NOW, SEARCH, UPLOADS and UNDEFINED only log, so
        // sessionAdapter stays null and the RecyclerView gets no adapter.
        switch (ContentProvider.mContentType)
        {
            case COURSE:
            case COURSE_SEARCH:
            {
                mSessionCallback = new CourseCallback();
                // mSessions is filled before the SessionList is constructed. The position argument
                // is not used, since CourseCallback always looks up ContentProvider's course
                // index.
                mSessions = mSessionCallback.getCourseByPosition(ContentProvider.getCourseIndex()).getSessions();

                mSessionsList = new SessionList((BaseActivity) getActivity(), mSessionCallback);
                sessionAdapter = mSessionsList.getSessionAdapter();
            }
            break;
            case DOWNLOADS:
                mSessionCallback = new DownloadedCallback();
                // Fills the parallel download lists before the SessionList is constructed, as with
                // mSessions above.
                fillDownloadedSessions();
                mSessionsList = new SessionList((BaseActivity) getActivity(), mSessionCallback);
                sessionAdapter = mSessionsList.getSessionAdapter();

                ((TabletActivity) getActivity()).onSubtitle();
                break;
            case WATCH_LATER:
                mSessionCallback = new WatchLaterCallback();
                mSessionsList = new SessionList((BaseActivity) getActivity(), mSessionCallback);
                sessionAdapter = mSessionsList.getSessionAdapter();

                ((TabletActivity) getActivity()).onSubtitle();
                break;
            case HISTORY:
                mSessionCallback = new HistoryCallback();

                mSessionsList = new SessionList((BaseActivity) getActivity(), mSessionCallback);
                sessionAdapter = mSessionsList.getSessionAdapter();

                ((TabletActivity) getActivity()).onSubtitle();
                break;
            case LIVE_NOW:
            case SEARCH:
            case UPLOADS:
                Log.i(TAG, ContentProvider.mContentType + "-Not Implemented Yet");
            break;
            case UNDEFINED:
                Log.w(TAG, ContentProvider.mContentType + "-Unexpected content type");
            break;
            default:
                break;
        }

        // The layout manager and adapter are set only when a supported type produced an adapter.
        if (sessionAdapter != null)
        {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(sessionAdapter);
        }
    }

    /* GETTERS AND SETTERS */
    public int getSessionsSize() {
        // Delegates to whichever callback provideRecordings assigned.
        return mSessionCallback.size();

    }

    @Override
    public void refresh(FragmentEventListener.Type refreshType, Object data)
    {
        if(refreshType == FragmentEventListener.Type.DISMISS_PROGRESS)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stops the spinner and clears CurriculumActivity's refreshing flag, which the
                    // swipe handler set.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();
                    CurriculumActivity.setRefreshing(false);
                }
            });
        }
        else if (refreshType == FragmentEventListener.Type.RECORDING_COURSES || refreshType == FragmentEventListener.Type.COURSES)
        {
            // The course's sessions are re-read only while the course source is shown and the
            // course lookup is non-null. Otherwise the previous list stays. Like the download
            // lists below, they change on the UI thread, ahead of the notify posted below.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if ((mSessionCallback instanceof CourseCallback) && (mSessionCallback.getCourseByPosition(ContentProvider.getCourseIndex()) != null))
                    {
                        mSessions = mSessionCallback.getCourseByPosition(ContentProvider.getCourseIndex()).getSessions();
                    }
                }
            });
        }
        else if (refreshType == FragmentEventListener.Type.DELETE_SESSION)
        {
            // Delegated to SessionList on the calling thread, without posting to the UI thread.
            mSessionsList.deleteSession();
        }
        else if (refreshType == FragmentEventListener.Type.DOWNLOAD)
        {
            // Rebuilds both download lists on the UI thread, ahead of the notify queued below.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fillDownloadedSessions();
                }
            });
        }

        // These events redraw the rows. CONNECTION_LOST and CONNECTION_FOUND change no list here
        // and only trigger this redraw.
        if (refreshType == FragmentEventListener.Type.CURRICULUM || refreshType == FragmentEventListener.Type.RECORDING_COURSES || refreshType == FragmentEventListener.Type.COURSES || refreshType == FragmentEventListener.Type.DOWNLOAD || refreshType == FragmentEventListener.Type.WATCH_LATER || refreshType == FragmentEventListener.Type.CONNECTION_LOST || refreshType == FragmentEventListener.Type.CONNECTION_FOUND) {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        }
        // Only CURRICULUM, COURSES, DOWNLOAD and WATCH_LATER re-check emptiness, and visibility
        // changes only when the empty state differs from what is shown.
        if((refreshType == FragmentEventListener.Type.CURRICULUM || refreshType == FragmentEventListener.Type.COURSES || refreshType == FragmentEventListener.Type.DOWNLOAD || refreshType == FragmentEventListener.Type.WATCH_LATER) && mSessionsList != null)
        {
            // Counted on the UI thread, once the lists above have changed there.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mSessionsList.getSessionAdapter().getCount() == 0 && mEmptyContentView.getVisibility() == View.GONE)
                    {
                        mEmptyContentView.setVisibility(View.VISIBLE);
                    } else if (mSessionsList.getSessionAdapter().getCount() != 0 && mEmptyContentView.getVisibility() == View.VISIBLE)
                    {
                        mEmptyContentView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // Fill the lists of downloaded (completed or partial) sessions and their courses
    private void fillDownloadedSessions()
    {
        // The lists are rebuilt from scratch. Sessions are walked in course order and matched by
        // URL, first against the completed downloads and then, only if none matched, against the
        // partial ones. For example, if course A has u1 completed and u2 partial, both are added
        // and paired with A.
        mDownloadCoursesList.clear();
        mDownloadSessionsList.clear();
        List<Session> downloadSessionsList = SessionDownloadCenter.getInstance().getCloneSessionsCompletedList();
        List<Session> partialSessionsList = SessionDownloadCenter.getInstance().getCloneSessionsPartialList();
        List<Course> coursesList = MainManager.getInstance().getSessionManager().getCoursesList();

        int k;
        for (Course course : coursesList)
            for (Session session : course.getSessions())
            {
                for (k = 0; k < downloadSessionsList.size(); k++)
                {
                    if (session.getUrl().equals(downloadSessionsList.get(k).getUrl()))
                    {
                        mDownloadCoursesList.add(course);
                        mDownloadSessionsList.add(session);
                        break;
                    }
                }

                // k equals the size only when the loop above ended without a break, meaning the
                // session matched no completed download.
                if (k == downloadSessionsList.size())
                {
                    for (k = 0; k < partialSessionsList.size(); k++)
                    {
                        if (session.getUrl().equals(partialSessionsList.get(k).getUrl()))
                        {
                            mDownloadCoursesList.add(course);
                            mDownloadSessionsList.add(session);
                            break;
                        }
                    }
                }
            }
    }

    /**
     * Every position maps to the same course, the one at ContentProvider's course index. getType
     * returns 1 here and 0 in the other callbacks.
     */
    private class CourseCallback implements SessionList.SessionCallback
    {
        @Override
        public Course getCourseByPosition(int position)
        {
            return MainManager.getInstance().getSessionManager().getCourse(ContentProvider.getCourseIndex());
        }

        @Override
        public Session getSessionByPosition(int position)
        {
            // Reads mSessions on each call, so a swapped list shows up after the next
            // notifyDataSetChanged.
            return mSessions.get(position);
        }

        @Override
        public int getType()
        {
            return 1;
        }

        @Override
        public Object getData(int position)
        {
            return null;
        }

        @Override
        public String getName() { return "Course"; }

        @Override
        public int size()
        {
            Log.d(TAG, "size " + mSessions.size());
            return mSessions.size();
        }
    }

    /**
     * Reads the two parallel download lists at the same index, so a row's session and its course
     * stay paired.
     */
    private class DownloadedCallback implements SessionList.SessionCallback
    {

        @Override
        public Course getCourseByPosition(int position)
        {
            return mDownloadCoursesList.get(position);
        }

        @Override
        public Session getSessionByPosition(int position)
        {
            return mDownloadSessionsList.get(position);
        }

        @Override
        public int getType()
        {
            return 0;
        }

        @Override
        public Object getData(int position)
        {
            return null;
        }

        @Override
        public String getName() { return "Downloaded"; }

        @Override
        public int size()
        {
            return mDownloadSessionsList.size();
        }

    }

    /**
     * Keeps no copy of its own; each call reads the WatchLaterManager, and a session's course is
     * found through its course GUID.
     */
    private class WatchLaterCallback implements SessionList.SessionCallback
    {
        @Override
        public Course getCourseByPosition(int position)
        {
            WatchLaterManager watchLaterManager = MainManager.getInstance().getWatchLaterManager();
            Session session = watchLaterManager.getSession(position);
            return MainManager.getInstance().getSessionManager().getCourse(session.getCourseGuid());
        }

        @Override
        public Session getSessionByPosition(int position)
        {
            WatchLaterManager watchLaterManager = MainManager.getInstance().getWatchLaterManager();
            return watchLaterManager.getSession(position);
        }

        @Override
        public int getType()
        {
            return 0;
        }

        @Override
        public Object getData(int position)
        {
            return null;
        }

        @Override
        public String getName() { return "Watch Later"; }

        @Override
        public int size()
        {
            WatchLaterManager watchLaterManager = MainManager.getInstance().getWatchLaterManager();
            Log.d(TAG, "size " + watchLaterManager.size());
            return watchLaterManager.size();
        }

    }

    /**
     * Uses only the first element of getCurriculums(true) and indexes its sessions and course
     * GUIDs by position.
     */
    private class HistoryCallback implements SessionList.SessionCallback
    {

        @Override
        public Course getCourseByPosition(int position)
        {
            final Curriculum curriculum[] = MainManager.getInstance().getCurriculumManager().getCurriculums(true);
            return MainManager.getInstance().getSessionManager().getCourse(curriculum[0].getCourseGuid(position));
        }

        @Override
        public Session getSessionByPosition(int position)
        {
            return MainManager.getInstance().getCurriculumManager().getCurriculums(true)[0].getSession(position);
        }

        @Override
        public int getType()
        {
            return 0;
        }

        @Override
        public Object getData(int position)
        {
            return null;
        }

        @Override
        public String getName() { return "History"; }

        @Override
        public int size()
        {
            final Curriculum curriculums[] = MainManager.getInstance().getCurriculumManager().getCurriculums(true);
            // When that first curriculum is null, the size is 0, so the list shows no rows.
            return curriculums[0] != null ? curriculums[0].size() : 0;
        }
    }



}
