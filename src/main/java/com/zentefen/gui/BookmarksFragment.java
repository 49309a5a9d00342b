/*
 * Lists every bookmark from every course and session, with a count header, and keeps the list
 * current through MainManager fragment events. onCreate makes the BookmarkCallback. onCreateView
 * registers for events, loads the bookmarks and builds the RecyclerView, whose SessionList adapter
 * reads its rows through that callback. refresh reacts to each event by reloading data or
 * notifying the adapter on the UI thread, and onDestroyView unregisters. The callback looks up
 * each row's session and course from the bookmark's session GUID when asked, so rows never read
 * the course and session lists kept beside the bookmarks.
 */
package com.zentefen.gui;

import android.app.Activity;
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
import com.zentefen.data.Bookmark;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment implements FragmentEventListener {

    /* private variables */
    private List<Bookmark> mBookmarksList = new ArrayList<Bookmark>();
    /**
     * Filled in step with mBookmarksList, so index i of all three lists refers to one bookmark,
     * its course and its session.
     */
    private List<Course> mCourseList;
    private List<Session> mSessionsList;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /* private classes */
    private BookmarkCallback mBookmarkCallback;
    private SessionList mBookmarkSessionsList;

    /* tools */
    private static final String TAG = "BookmarksFragmets";
    /**
     * Captured in onCreate; the COURSES, DOWNLOAD and connection branches of refresh post through
     * it rather than calling getActivity() when the event arrives.
     */
    private Activity mActivity;

    /* constructor */
    public BookmarksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBookmarkCallback = new BookmarkCallback();
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.Bookmarks);
        // Made with each view, so a recreated view gets one count header. The host activity must
        // be a BaseActivity, and the action bar above also requires an AppCompatActivity.
        mBookmarkSessionsList = new SessionList((BaseActivity) getActivity(), mBookmarkCallback);

        // Pairs with removeFragmentListener in onDestroyView, so refresh events stop once the view
        // is gone.
        MainManager.getInstance().addFragmentListener(this);
        Log.d(TAG, "onCreateView");

        // Must run before the header below reads mBookmarkCallback.size(). The count text is set
        // only here, so later reloads through refresh leave it unchanged.
        loadBookmarks();

        View rootView = inflater.inflate(R.layout.recordings_list_view, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.recordingsListView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1,
                R.color.colorPrimaryDark1);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");
                // Offline, nothing is requested and the spinner is stopped at once through the
                // same path as a finished refresh. Online, it keeps spinning until a
                // DISMISS_PROGRESS event arrives.
                if (ConnectivitySample.isConnected()) {
                    MainManager.getInstance().getCurriculumManager().send();
                    SessionActivity.doSessionEvent(true);
                    CurriculumActivity.setRefreshing(true);
                }else{
                    refresh(Type.DISMISS_PROGRESS,null);
                }
            }
        });
        RecyclerView mRecentlyAddedListView = (RecyclerView) rootView.findViewById(R.id.TheRecordingsList);
        mRecentlyAddedListView.setHasFixedSize(true);
        mRecentlyAddedListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecentlyAddedListView.setAdapter(mBookmarkSessionsList.getSessionAdapter());

        View header = inflater.inflate(R.layout.headline_header_view, container, false);
        header.findViewById(R.id.headline_text_view).setVisibility(View.GONE);
        TextView textView = (TextView) header.findViewById(R.id.recordings_count_text_view);
        // Only exactly one takes the singular: 1 gives "1 recording", while 0 gives "0
        // recordings".
        int numberOfRecordings = mBookmarkCallback.size();
        textView.setText(numberOfRecordings == 1 ?
                numberOfRecordings + " recording" : numberOfRecordings + " recordings");
        mBookmarkSessionsList.getSessionAdapter().addHeaderView(header);
        return rootView;
    }

    @Override
    public void onResume () {
        super.onResume();
        // Redraws the rows each time the fragment comes back to the foreground, so data changed
        // while it was hidden is shown.
        mBookmarkSessionsList.invalidateSessionAdapter();
    }

    @Override
    public void onDestroyView() {
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroyView();
    }

    @Override
    public void refresh(Type update, Object data) {
        // View and adapter updates are posted to the UI thread, so refresh can be called from
        // another thread. Event types not listed here are ignored.
        if (update == Type.DISMISS_PROGRESS) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();
                    CurriculumActivity.setRefreshing(false);
                }
            });

        } else if (update == Type.COURSES) {
            // The data is reloaded and the adapter notified on the UI thread. This branch uses the
            // activity captured in onCreate instead of calling getActivity() when the event arrives.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBookmarks();
                    mBookmarkSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (update == Type.DELETE_SESSION) {
            // deleteSession runs on the calling thread; only the adapter notification is posted.
            mBookmarkSessionsList.deleteSession();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBookmarkSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        }else if (( update == Type.DOWNLOAD) ||
                (update == Type.CONNECTION_LOST) || (update == Type.CONNECTION_FOUND)){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBookmarkSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    private void loadBookmarks(){
        // New lists are assigned rather than clearing the old ones. The callback reads the field
        // on each call, so once notified the adapter sees the new list.
        mBookmarksList = new ArrayList<Bookmark>();
        mCourseList = new ArrayList<Course>();
        mSessionsList = new ArrayList<Session>();
        // Entries follow course, then session, then bookmark order. A course whose two sessions
        // hold 2 and 1 bookmarks adds three entries, and a session with no bookmarks adds none.
        for (Course course: MainManager.getInstance().getSessionManager().getCoursesList()) {
            for (Session session : course.getSessions()) {
                for (Bookmark bookmark : session.getBookmarks()) {
                    mBookmarksList.add(bookmark);
                    mCourseList.add(course);
                    mSessionsList.add(session);
                }
            }
        }
    }

    /**
     * Reads one JSON object per line and appends each bookmark, with the given course and session,
     * to the three parallel lists. A malformed line stops reading at that line, and bookmarks
     * already parsed stay in the lists.
     */
    private void loadBookmarksFromFile(Course course, Session session) {
        FileInputStream in = null;
        BufferedReader reader = null;
        try {
            // The name is the decimal string of the GUID's hash code, which can be negative, such
            // as "-42".
            File folder = new File(Globals.getDir(5), Integer.toString(session.getGuid().hashCode()));
            if (folder.exists()) {
                in = new FileInputStream(folder);
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject myObj = new JSONObject(line);
                    mBookmarksList.add(new Bookmark(myObj));
                    mCourseList.add(course);
                    mSessionsList.add(session);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "loadBookmarksFromFile1"+e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "loadBookmarksFromFile2", e);
        } catch (Exception e) {
            Log.e(TAG, "loadBookmarksFromFile3", e);
        }
        finally {
            // Any exception from closing is logged at verbose level and dropped, so a close
            // failure never leaves this method.
            try {
                if (in != null )
                    in.close();
                if (reader != null )
                    reader.close();
            } catch (Exception ex) {
                Log.v(TAG, "close", ex);
            }
        }
    }

    /**
     * A row position is an index into mBookmarksList. Positions outside 0 to size() - 1 make the
     * list lookups throw.
     */
    private class BookmarkCallback implements SessionList.SessionCallback {
        @Override
        public Course getCourseByPosition(int position) {
            String sessionGuid = mBookmarksList.get(position).getSessionGuid();
            Session session = MainManager.getInstance().getSessionManager().getSession(sessionGuid);
            // The course comes from the session's course GUID as the session manager holds it now,
            // not from mCourseList.
            return MainManager.getInstance().getSessionManager().getCourse(session.getCourseGuid());

        }

        @Override
        public Session getSessionByPosition(int position) {
            String sessionGuid = mBookmarksList.get(position).getSessionGuid();
            // Resolved from the bookmark's session GUID on every call, so the result follows the
            // session manager's current data rather than mSessionsList.
            return MainManager.getInstance().getSessionManager().getSession(sessionGuid);

        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public Object getData(int position) {
            // Hands the adapter the Bookmark itself for the row, taken straight from the current
            // mBookmarksList.
            return mBookmarksList.get(position);
        }

        @Override
        public String getName() {
            return "Bookmark";
        }

        @Override
        public int size() {
            // Read by onCreateView for the header count and serves as the row count for the
            // adapter.
            return mBookmarksList.size();

        }
    }
}
