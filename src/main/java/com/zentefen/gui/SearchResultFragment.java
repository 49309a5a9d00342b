/*
 * Shows the results of a search: a list of matching courses and a list of matching recordings,
 * both read from the search manager when the fragment is created. onCreateView picks one of two
 * view trees depending on whether there are recording results. With recordings, the course
 * ListView, the search box and headline views become headers of the recordings adapter inside a
 * pull-to-refresh layout. Without recordings, the course ListView is the root and the search box
 * is its header. Searching again opens a fresh instance of this fragment in search mode, and later
 * events arrive through refresh while the view exists.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.SearchResultItem;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with MainManager as an event listener from onCreateView until onDestroyView, so
 * refresh can run only while the view exists.
 */
public class SearchResultFragment extends Fragment implements FragmentEventListener {
    private static final String TAG = "SearchResultFragment";

    /**
     * Searched phrase, set by init. It is shown in the search box, passed to doSearch and used in
     * the no-results message.
     */
    private String mSearchFrame;
    /**
     * Replaced in onCreate by the search manager's result items. SearchCallback indexes into it by
     * position.
     */
    private List<SearchResultItem> mResultStemsList = new ArrayList<>();
    private Activity mActivity;
    private SearchCallback mSearchCallback;
    /**
     * Set only by searchAgain on the new instance. When true, onCreateView starts the search and
     * suppresses the no-results text.
     */
    private boolean mIsSearchMode = false;
    /**
     * Read by SearchCallback.getType. It is true while onCreateView runs and false once it reaches
     * the shared setup, including after doSearch sets it back to true.
     */
    private boolean mIsFirstTime = true;

    private SessionList mSearchSessionsList;
    private CourseAdapter mCourseAdapter;
    private ListView mCoursesListView;
    private View mHeaderView1;
    private View mSearchTitleHeaderView;
    private EditText mSearchEditText;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Must be called before the view is created, since onCreateView reads mSearchFrame for the
     * text box and the search.
     */
    public void init(String searchFrame) {
        mSearchFrame = searchFrame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The course adapter is filled by update(), and the result list is assigned before
        // SessionList is built, because SearchCallback reads mResultStemsList.
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        mCourseAdapter = new CourseAdapter(mActivity);
        mResultStemsList = MainManager.getInstance().getSearchManager().getResultItems();
        mCourseAdapter.update();

        mSearchCallback = new SearchCallback();
        mSearchSessionsList = new SessionList((BaseActivity) mActivity, mSearchCallback);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity must be an AppCompatActivity with a support action bar, because the bar is
        // used without a null check.
        ActionBar actionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.Search_results);
        // Paired with removeFragmentListener in onDestroyView.
        MainManager.getInstance().addFragmentListener(this);

        // With recording results, courses_view is used because the course list is nested as a
        // header in the recordings list. Otherwise courses_swipe_view supplies its own refresh
        // layout, found at courseSwipeView below.
        View courseView = inflater.inflate((mSearchSessionsList.getSessionAdapter().getCount() > 0)
                ? R.layout.courses_view : R.layout.courses_swipe_view, container, false);

        mSearchTitleHeaderView = inflater.inflate(R.layout.search_view, container, false);
        mSearchTitleHeaderView.findViewById(R.id.recent_layout).setVisibility(View.GONE);
        mSearchEditText = (EditText) mSearchTitleHeaderView.findViewById(R.id.search_edit_text);
        mSearchEditText.setText(mSearchFrame);
        // A non-blank phrase opens a new results fragment and hides the keyboard. A blank one
        // broadcasts SEARCH, which refresh below turns into a new fragment for the current phrase
        // when no pull-refresh is running. Returning false leaves default editor handling in
        // place.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event) {
                mSearchEditText.setFocusable(false);
                if (!v.getText().toString().trim().isEmpty()) {
                    Log.d(TAG, "onEditorAction " + v.getText());
                    searchAgain(v.getText().toString());
                    View view = mActivity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    MainManager.getInstance().refreshFragmentListeners(FragmentEventListener.Type.SEARCH, null);
                }

                return false;
            }
        });

        mCoursesListView = (ListView) courseView.findViewById(R.id.coursesListView);
        mCoursesListView.setAdapter(mCourseAdapter);

        // Runs only after the search header is inflated, since doSearch shows that header's
        // progress bar.
        if (mIsSearchMode) {
            doSearch(mSearchFrame);
        }

        mHeaderView1 = inflater.inflate(R.layout.headline_header_view, container, false);
        ((TextView) mHeaderView1.findViewById(R.id.headline_text_view)).setText(R.string.Courses);
        mHeaderView1.findViewById(R.id.recordings_count_text_view).setVisibility(View.GONE);

        // Without recordings the search box is the course list's first header. With recordings it
        // is added to the recordings adapter instead.
        if (mSearchSessionsList.getSessionAdapter().getCount() == 0) {
            mCoursesListView.addHeaderView(mSearchTitleHeaderView);
        }

        mCoursesListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        final TextView seeAllTextView = (TextView) mHeaderView1.findViewById(R.id.see_all_text_view);
        // Limiting is switched off first so the count below sees every course. For example, 5
        // courses give a count of 5, which is more than 2, so "see all" is shown and the limit
        // then cuts the count to 2.
        mCourseAdapter.toLimitCoursesNumber(false);
        if (mSearchSessionsList.getSessionAdapter().getCount() > 0) {
            if (mCourseAdapter.getCount() > CourseAdapter.MAX_COURSE_NUMBER) {
                seeAllTextView.setVisibility(View.VISIBLE);
            }
            mCourseAdapter.toLimitCoursesNumber(true);
            // Each tap flips the limit, swaps the label and resizes the nested list. The search
            // header height is added only when the recordings adapter is empty, the case where
            // that header sits in the course list.
            seeAllTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCourseAdapter.toLimitCoursesNumber(!mCourseAdapter.isLimitCoursesNumber());
                    seeAllTextView.setText(mCourseAdapter.isLimitCoursesNumber() ? R.string.See_All : R.string.See_Less);
                    int i = mSearchSessionsList.getSessionAdapter().getCount() == 0 ?
                            mSearchTitleHeaderView.getMeasuredHeight() : 0;
                    setDynamicHeight(mCoursesListView, mCourseAdapter, mHeaderView1.getMeasuredHeight() + i);
                    mCourseAdapter.notifyDataSetInvalidated();
                }
            });
        }
        // The "Courses" headline is added only when at least one course matched.
        if (mCourseAdapter.getCount() > 0) {
            mCoursesListView.addHeaderView(mHeaderView1);
        }
        // Header rows report id -1 and are ignored. Item ids are positions, so the course is
        // fetched by id. Its index in the session manager's full course list is found by guid,
        // because CourseFragment.init takes that index. With no guid match nothing opens.
        mCoursesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "List.onItemClick " + id);
                if (id < 0) {
                    return;
                }
                Course course = (Course) mCourseAdapter.getItem((int) id);
                List<Course> coursesList = MainManager.getInstance().getSessionManager().getCoursesList();
                for (int i = 0; i < coursesList.size(); i++) {
                    if (course.getGuid().equals(coursesList.get(i).getGuid())) {
                        Fragment recordingsFragment = new CourseFragment();
                        ((CourseFragment) recordingsFragment).init(i);
                        ((CurriculumActivity) mActivity).activateInsideFragment(recordingsFragment, "SEARCH");
                        break;
                    }
                }
            }
        });
        // From here on SearchCallback.getType returns 4.
        mIsFirstTime = false;
        // The recordings layout becomes the root. Its adapter gets headers in this order: search
        // box, then course list and separator if any course matched, then the recordings headline.
        if (mSearchSessionsList.getSessionAdapter().getCount() > 0) {
            View view = inflater.inflate(R.layout.recordings_list_view, container, false);
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recordingsListView);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2,
                    R.color.colorPrimary1,
                    R.color.colorPrimaryDark1);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.d(TAG, "scroll up ask to refresh data");

                    // Online, a curriculum request is sent and refreshing is marked. Offline, the
                    // spinner is stopped through refresh, whose first branch runs because
                    // isRefreshing is true.
                    if (ConnectivitySample.isConnected()) {
                        MainManager.getInstance().getCurriculumManager().send();
                        SessionActivity.doSessionEvent(true);
                        CurriculumActivity.setRefreshing(true);
                    } else {
                        refresh(FragmentEventListener.Type.DISMISS_PROGRESS, null);
                    }
                }
            });

            RecyclerView recentlyAddedListView = (RecyclerView) view.findViewById(R.id.TheRecordingsList);
            recentlyAddedListView.setHasFixedSize(true);
            recentlyAddedListView.setLayoutManager(new LinearLayoutManager(getContext()));

            final View headerView2 = inflater.inflate(R.layout.headline_header_view, container, false);
            ((TextView) headerView2.findViewById(R.id.headline_text_view)).setText(R.string.Recordings);
            TextView textView = (TextView) headerView2.findViewById(R.id.recordings_count_text_view);
            // The count comes from the callback, so it is capped at 100. For example, 1 gives "1
            // result" and 150 gives "100 results".
            int size = mSearchCallback.size();
            textView.setText(size == 1 ? size + " result" : size + " results");
            recentlyAddedListView.setAdapter(mSearchSessionsList.getSessionAdapter());

            mSearchSessionsList.getSessionAdapter().addHeaderView(mSearchTitleHeaderView);
            if (mCourseAdapter.getCount() > 0) {
                mSearchSessionsList.getSessionAdapter().addHeaderView(courseView);
                View headerSeparatorView2 = inflater.inflate(R.layout.recordings_options_break_unit, container, false);
                mSearchSessionsList.getSessionAdapter().addHeaderView(headerSeparatorView2);

                // Runs once after layout, before the first draw. The listener removes itself, then
                // sizes the nested course list to the full height of its rows plus the headline so
                // it is not clipped inside the RecyclerView. Returning false skips this frame so
                // the next one uses the new height.
                mCoursesListView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                mCoursesListView.getViewTreeObserver().removeOnPreDrawListener(this);
                                setDynamicHeight(mCoursesListView, mCourseAdapter, mHeaderView1.getMeasuredHeight());
                                return false;
                            }
                        });
            }
            mSearchSessionsList.getSessionAdapter().addHeaderView(headerView2);

            return view;
        }

        // Path with no recording results: the course list's own swipe layout handles
        // pull-to-refresh.
        mSwipeRefreshLayout = (SwipeRefreshLayout) courseView.findViewById(R.id.courseSwipeView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2,
                R.color.colorPrimary1,
                R.color.colorPrimaryDark1);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");

                if (ConnectivitySample.isConnected()) {
                    MainManager.getInstance().getCurriculumManager().send();
                    SessionActivity.doSessionEvent(true);
                    CurriculumActivity.setRefreshing(true);
                } else {
                    refresh(FragmentEventListener.Type.DISMISS_PROGRESS, null);
                }
            }
        });

        // The pull gesture is enabled only when the first row is showing and its top is at 0, so
        // pulling down mid-list scrolls instead of refreshing. With no child views it stays
        // disabled.
        mCoursesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                boolean enable = false;
                if (view != null && mCoursesListView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mCoursesListView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = mCoursesListView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                mSwipeRefreshLayout.setEnabled(enable);
            }
        });


        // In search mode the search is still in progress, so the empty message is shown only for a
        // finished search with no courses.
        if (mCourseAdapter.getCount() == 0) {
            if (!mIsSearchMode) {
                TextView emptyTextView = (TextView) courseView.findViewById(R.id.emptyCourses);
                emptyTextView.setText(getString(R.string.There_are_no_results, mSearchFrame));
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }

        return courseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the recordings so changes made on other screens show up on return.
        mSearchSessionsList.invalidateSessionAdapter();
    }

    @Override
    public void onDestroyView() {
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroyView();
    }

    /** On a phone, searches the phrase in a new results screen. */
    private void searchAgain(String searchFrame) {
        // The flag is set on the new instance, so its onCreateView calls doSearch with the phrase.
        SearchResultFragment searchResultFragment = new SearchResultFragment();
        searchResultFragment.init(searchFrame);
        searchResultFragment.mIsSearchMode = true;
        ((CurriculumActivity) mActivity).activateInsideFragment(searchResultFragment, "SEARCH AGAIN");
    }

    private void doSearch(String searchFrame) {
        // The first argument to activateSearch is null. The progress bar is shown only when
        // online, and CONNECTION_LOST in refresh hides it.
        Log.d(TAG, "search: '" + searchFrame + "'");
        MainManager.getInstance().getSearchManager().activateSearch(null, searchFrame);
        if (ConnectivitySample.isConnected()) {
            mSearchTitleHeaderView.findViewById(R.id.search_progress_bar).setVisibility(View.VISIBLE);
        }

        mSearchFrame = searchFrame;
        mIsFirstTime = true;
        // Logs a fixed analytics event for each search started.
        Globals.onFlurryEvent("Search", "Search", "all courses");
    }

    @Override
    public void refresh(Type refreshType, Object data) {
        // Events may come from a background thread, so view changes go through runOnUiThread. A
        // running pull-refresh takes priority over the event type: it stops the spinner and reruns
        // a non-blank search. It uses the tablet activity's own method on a tablet and searchAgain
        // elsewhere. Other types are then ignored.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();
                    CurriculumActivity.setRefreshing(false);
                }
            });
            if (!mSearchEditText.getText().toString().trim().isEmpty()) {
                Log.d(TAG, "search after refresh " + mSearchEditText.getText().toString());
                if (getActivity() instanceof TabletActivity) {
                    ((TabletActivity) getActivity()).changeToSearchResultAgain(mSearchEditText.getText().toString(), true);
                } else {
                    searchAgain(mSearchEditText.getText().toString());
                }
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } else if (refreshType == Type.SEARCH) {
            // The new fragment is not put in search mode, so it shows the stored results for the
            // same phrase without starting a search.
            SearchResultFragment searchResultFragment = new SearchResultFragment();
            searchResultFragment.init(mSearchFrame);
            ((CurriculumActivity) mActivity).activateInsideFragment(searchResultFragment, "SEARCH AGAIN");
        } else if (refreshType == Type.DELETE_SESSION) {
            // Removes the session, then redraws the list on the UI thread.
            mSearchSessionsList.deleteSession();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (refreshType == Type.WATCH_LATER) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (refreshType == Type.DOWNLOAD || refreshType == Type.CONNECTION_FOUND) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (refreshType == Type.CONNECTION_LOST) {
            ((BaseActivity) mActivity).onCommunicationError(1);
            // Reports communication error 1 and hides the search progress bar, since no result
            // will arrive.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearchTitleHeaderView.findViewById(R.id.search_progress_bar).setVisibility(View.GONE);
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (refreshType == Type.FINISH) {
            // Detaching the scroll listener stops it from toggling the swipe layout.
            mCoursesListView.setOnScrollListener(null);
        }
    }

    /**
     * Measures every adapter row at unspecified height, then sets the list height to the sum, plus
     * one divider between each pair of rows, plus marginTop. For example, 2 rows of 120 px, a 2 px
     * divider and a 60 px headline give 120 + 120 + 2 + 60 = 302.
     */
    private void setDynamicHeight(ListView mListView, BaseAdapter listAdapter, int marginTop) {

        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        // The width spec carries the list width in UNSPECIFIED mode, so rows are not constrained
        // to it.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, mListView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight + (mListView.getDividerHeight() * (listAdapter.getCount() - 1)) + marginTop;
        mListView.setLayoutParams(params);
        mListView.requestLayout();

    }

    /**
     * Lists the search manager's result courses and can cap the visible count at MAX_COURSE_NUMBER
     * when limiting is on.
     */
    public class CourseAdapter extends BaseAdapter {
        static final int MAX_COURSE_NUMBER = 2;

        private Context mContext;
        private LayoutInflater mInflater;
        private List<Course> mCoursesList = new ArrayList<>();
        private boolean mToLimitCourses = false;

        public CourseAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * The list stays empty until this is called, so onCreate calls it right after
         * construction.
         */
        public void update() {
            mCoursesList = MainManager.getInstance().getSearchManager().getResultCourses();
        }

        public void toLimitCoursesNumber(boolean toLimitCourses) {
            mToLimitCourses = toLimitCourses;
        }

        public boolean isLimitCoursesNumber() {
            return mToLimitCourses;
        }

        @Override
        public int getCount() {
            // For example, with limiting on, 5 courses give 2 and 1 course gives 1. With limiting
            // off, 5 courses give 5.
            return (mToLimitCourses && mCoursesList.size() > MAX_COURSE_NUMBER) ? MAX_COURSE_NUMBER : mCoursesList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCoursesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, which the item click listener casts back to an index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CourseHolder holder;
            // A recycled view is reused only if it carries a holder tag. Otherwise a new row is
            // inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CourseHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.courses_unit,
                        parent,
                        false);
                holder = new CourseHolder();

                holder.viewedItem = (ImageView) convertView.findViewById(R.id.courseImageView);
                holder.courseShortcutTitleView = (TextView) convertView.findViewById(R.id.courseShortcutTextView);
                holder.titleView = (TextView) convertView.findViewById(R.id.courseTitleTextView);
                holder.recordingsCounterView = (TextView) convertView.findViewById(R.id.recordingsCountTextView);
                holder.newRecordingsCounterView = (TextView) convertView.findViewById(R.id.newRecordingsCountTextView);
                holder.lastUpdateView = (TextView) convertView.findViewById(R.id.lastUpdateTextView);
                convertView.setTag(holder);
            }

            Course course = mCoursesList.get(position);

            int color = course.getColor();
            Drawable drawable = holder.viewedItem.getBackground();
            // Tints the course image background with the course's color.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            holder.courseShortcutTitleView.setText(course.getNameShortcut());
            holder.titleView.setText(course.getName());
            int recordingsNumber = course.getSessions().size();
            String recordingsCount = recordingsNumber == 1 ? recordingsNumber + " recording" : recordingsNumber + " recordings";
            holder.recordingsCounterView.setText(recordingsCount);
            if (course.getNumberOfNewRecordings() > 0) {
                holder.newRecordingsCounterView.setText(course.getNumberOfNewRecordings() + " new");
                holder.newRecordingsCounterView.setVisibility(View.VISIBLE);
            } else {
                holder.newRecordingsCounterView.setVisibility(View.GONE);
            }
            if (!course.getSessions().isEmpty()) {
                holder.lastUpdateView.setVisibility(View.VISIBLE);
                // The date shown is the creation date of the course's first session.
                holder.lastUpdateView.setText("Last update " + course.getSession(0).getDateCreated());
            } else {
                holder.lastUpdateView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private class CourseHolder {
            ImageView viewedItem;
            TextView courseShortcutTitleView;
            TextView titleView;
            TextView recordingsCounterView;
            TextView newRecordingsCounterView;
            TextView lastUpdateView;
        }
    }

    /**
     * Feeds SessionList from mResultStemsList, where positions index that list.
     */
    private class SearchCallback implements SessionList.SessionCallback {
        @Override
        public Course getCourseByPosition(int position) {
            // Resolves the result's course guid through the session manager.
            return MainManager.getInstance().getSessionManager().getCourse(mResultStemsList.get(position).getCourseGuid());
        }

        @Override
        public Session getSessionByPosition(int position) {
            return mResultStemsList.get(position).getSession();
        }

        @Override
        public int getType() {
            // Reports 3 while the view is being built and 4 afterwards, following mIsFirstTime.
            return mIsFirstTime ? 3 : 4;
        }

        @Override
        public Object getData(int position) {
            return mResultStemsList.get(position);
        }

        @Override
        public String getName() {
            return "Search";
        }

        @Override
        public int size() {
            // Caps the results exposed to SessionList at 100. For example, 150 results report 100
            // and 40 report 40.
            return mResultStemsList.size() < 100 ?
                    mResultStemsList.size() : 100;
        }
    }
}
