/*
 * Builds the tablet search-results screen from the search manager's result courses and result
 * items. onCreate loads the courses into CourseAdapter and wraps the result items in a SessionList
 * through SearchCallback; init should run before onCreateView so the search text and mode are set.
 * onCreateView picks one of two layouts: with session results, a RecyclerView whose adapter
 * carries the search box, the embedded course ListView and a count headline as header views;
 * without them, the course ListView alone inside a swipe layout. The fragment registers as a
 * fragment listener in onCreateView and unregisters in onDestroyView, and refresh reacts to those
 * events by redrawing the session adapter or re-running the search through the TabletActivity.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class SearchResultTabletFragment extends Fragment implements FragmentEventListener
{
    private static final String TAG = "SearchResultFragment";
    private CourseAdapter mCourseAdapter;
    private EditText mSearchEditText;
    /**
     * Starts as an empty list and is replaced in onCreate by the search manager's result items;
     * SearchCallback indexes into it by position.
     */
    private List<SearchResultItem> mResultStemsList = new ArrayList<SearchResultItem>();
    private View mSearchTitleHeaderView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Search text from init or doSearch; it fills the edit box, is used again on a SEARCH event
     * and is inserted into the no-results message.
     */
    private String mSearchFrame;
    private Activity mActivity;
    /**
     * When true, onCreateView starts a search itself and the no-results message is not shown.
     */
    private boolean mIsSearchMode = false;
    private SessionList mSearchSessionsList;
    private SearchCallback mSearchCallback;
    private ListView mCoursesListView;
    private View mHeaderView1;
    /**
     * Drives SearchCallback.getType; doSearch sets it and the end of onCreateView clears it, so
     * once the view exists it reads false.
     */
    private boolean mIsFirstTime = true;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mActivity = getActivity();

        // The adapter must exist before update() fills it with the search manager's result
        // courses.
        mCourseAdapter = new CourseAdapter( mActivity );

        mResultStemsList = MainManager.getInstance().getSearchManager().getResultItems();

        mCourseAdapter.update();

        mSearchCallback = new SearchCallback();

        // The cast requires the hosting activity to be a BaseActivity; the callback gives the
        // session list its positions, data and size.
        mSearchSessionsList = new SessionList( (BaseActivity)mActivity, mSearchCallback );
    }

    /**
     * Call before the fragment's view is created, because onCreateView reads both values.
     */
    public void init( String searchFrame, boolean isSearchMode )
    {
        mSearchFrame = searchFrame;
        mIsSearchMode = isSearchMode;
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
    {
        // Paired with removeFragmentListener in onDestroyView so events stop reaching a destroyed
        // view.
        MainManager.getInstance().addFragmentListener( this );

        View coursesView;
        View courseViewFragment;

        // With session results the course list is nested inside the recordings list, so the plain
        // layout is used; otherwise the swipe layout is needed because it holds the
        // courseSwipeView refresh container.
        coursesView = inflater.inflate( mSearchSessionsList.getSessionAdapter().getCount() > 0 ? R.layout.courses_view : R.layout.courses_swipe_view, container, false );

        // One search header instance is reused: on top of the course list when there are no
        // sessions, or as the first session-adapter header otherwise.
        mSearchTitleHeaderView = inflater.inflate( R.layout.search_view, container, false );

        mSearchTitleHeaderView.findViewById( R.id.recent_layout ).setVisibility( View.GONE );

        mSearchEditText = (EditText)mSearchTitleHeaderView.findViewById( R.id.search_edit_text );

        mSearchEditText.setText( mSearchFrame );

        mSearchEditText.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                // The box stops taking focus once an action is submitted.
                mSearchEditText.setFocusable( false );

                // Non-blank text starts a fresh search with that text and hides the keyboard;
                // blank text broadcasts a SEARCH event, whose handler repeats the last stored
                // search with the false flag.
                if( !v.getText().toString().trim().isEmpty() )
                {
                    Log.d( TAG, "onEditorAction " + v.getText() );

                    ((TabletActivity)getActivity()).changeToSearchResultAgain( v.getText().toString(), true );

                    View view = mActivity.getCurrentFocus();

                    if( view != null )
                    {
                        InputMethodManager inputManager = (InputMethodManager)mActivity.getSystemService( Context.INPUT_METHOD_SERVICE );

                        inputManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
                    }
                }
                else
                {
                    MainManager.getInstance().refreshFragmentListeners( FragmentEventListener.Type.SEARCH, null );
                }

                // Returning false leaves the editor action to its default handling as well.
                return false;
            }
        } );

        mCoursesListView = (ListView)coursesView.findViewById( R.id.coursesListView );

        mCoursesListView.setAdapter( mCourseAdapter );

        // Must come after the search header is inflated, because doSearch shows that header's
        // progress bar.
        if( mIsSearchMode )
        {
            doSearch( mSearchFrame );
        }

        mHeaderView1 = inflater.inflate( R.layout.headline_header_view, container, false );

        ( (TextView)mHeaderView1.findViewById( R.id.headline_text_view ) ).setText( R.string.Courses );

        mHeaderView1.findViewById( R.id.recordings_count_text_view ).setVisibility( View.GONE );

        // The search box sits above the courses only when no session results exist; otherwise it
        // goes into the session adapter's headers further down.
        if( mSearchSessionsList.getSessionAdapter().getCount() == 0 )
        {
            mCoursesListView.addHeaderView( mSearchTitleHeaderView );
        }

        mCoursesListView.setDescendantFocusability( ViewGroup.FOCUS_AFTER_DESCENDANTS );

        final TextView seeAllTextView = (TextView)mHeaderView1.findViewById( R.id.see_all_text_view );

        // Limiting is reset first so the count check below sees every course.
        mCourseAdapter.toLimitCoursesNumber( false );

        if( mSearchSessionsList.getSessionAdapter().getCount() > 0 )
        {
            // Example: with 5 courses the See All link shows and the adapter then reports 2 rows;
            // with 2 courses the link stays hidden.
            if( mCourseAdapter.getCount() > 2 )
            {
                seeAllTextView.setVisibility( View.VISIBLE );
            }
            mCourseAdapter.toLimitCoursesNumber( true );
            seeAllTextView.setOnClickListener( new View.OnClickListener()
            {

                @Override
                public void onClick( View v )
                {
                    // Toggles between 2 rows and all rows, then resizes the list because a nested
                    // ListView does not scroll on its own and must be tall enough for every row.
                    mCourseAdapter.toLimitCoursesNumber( !mCourseAdapter.isLimitCoursesNumber() );

                    seeAllTextView.setText( mCourseAdapter.isLimitCoursesNumber() ? R.string.See_All : R.string.See_Less );

                    // The search header height is added only when that header belongs to this list
                    // rather than to the session adapter.
                    int searchHeaderHeight = ( mSearchSessionsList.getSessionAdapter().getCount() == 0 ? mSearchTitleHeaderView.getMeasuredHeight() : 0 );

                    setDynamicHeight( mCoursesListView, mCourseAdapter, mHeaderView1.getMeasuredHeight() + searchHeaderHeight );

                    mCourseAdapter.notifyDataSetInvalidated();
                }
            } );
        }

        // The Courses headline is added only when there is at least one course to show.
        if( mCourseAdapter.getCount() > 0 )
        {
            mCoursesListView.addHeaderView( mHeaderView1 );
        }

        mCoursesListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                Log.d( TAG, "List.onItemClick " + id );

                // Header rows report id -1, so a click on them is ignored; other ids equal the
                // adapter position from getItemId, which excludes headers unlike the position
                // argument.
                if( id != -1 )
                {
                    Course course = (Course)mCourseAdapter.getItem( (int)id );

                    List<Course> coursesList = MainManager.getInstance().getSessionManager().getCoursesList();

                    // The course is matched by guid against the session manager's list so
                    // changeToCourse gets that list's index; if no guid matches, the click does
                    // nothing.
                    for( int i = 0; i < coursesList.size(); ++i )
                    {
                        if( course.getGuid().equals( coursesList.get( i ).getGuid() ) )
                        {
                            ( (TabletActivity)getActivity() ).changeToCourse( coursesList.get( i ), i, ContentProvider.ContentType.COURSE_SEARCH );

                            return;
                        }
                    }
                }
                else
                {
                    Log.w( TAG, "abort" );
                }
            }
        } );

        // Cleared after any search started above, so later getType calls return the second value.
        mIsFirstTime = false;

        // Session results exist, so the returned root is the recordings layout and the course view
        // becomes one of its headers.
        if( mSearchSessionsList.getSessionAdapter().getCount() > 0 )
        {
            courseViewFragment = inflater.inflate( R.layout.recordings_list_view, container, false );
            mSwipeRefreshLayout = (SwipeRefreshLayout)courseViewFragment.findViewById( R.id.recordingsListView );
            mSwipeRefreshLayout.setColorSchemeResources( R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1 );
            mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    Log.d( "SearchResultFragment", "scroll up ask to refresh data" );

                    // When online, the curriculum request is sent and refreshing is flagged;
                    // offline, the spinner is dismissed at once through this fragment's own
                    // DISMISS_PROGRESS handling.
                    if( ConnectivitySample.isConnected() )
                    {
                        MainManager.getInstance().getCurriculumManager().send();

                        SessionActivity.doSessionEvent( true );

                        CurriculumActivity.setRefreshing( true );
                    }
                    else
                    {
                        refresh( FragmentEventListener.Type.DISMISS_PROGRESS, null );
                    }
                }

            } );

            RecyclerView recentlyAddedListView = (RecyclerView)courseViewFragment.findViewById( R.id.TheRecordingsList );
            recentlyAddedListView.setHasFixedSize( true );
            recentlyAddedListView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

            View headerView2 = inflater.inflate( R.layout.headline_header_view, container, false );

            ( (TextView)headerView2.findViewById( R.id.headline_text_view ) ).setText( R.string.Recordings );

            TextView countView = (TextView)headerView2.findViewById( R.id.recordings_count_text_view );

            // Uses the callback's capped size, so 1 gives "1 result" and 150 gives "100 results".
            int size = mSearchCallback.size();

            countView.setText( size == 1 ? size + " result" : size + " results" );

            recentlyAddedListView.setAdapter( mSearchSessionsList.getSessionAdapter() );

            // Header order is search box, course list with a separator, then the Recordings
            // headline with its count.
            mSearchSessionsList.getSessionAdapter().addHeaderView( mSearchTitleHeaderView );

            if( mCourseAdapter.getCount() > 0 )
            {
                mSearchSessionsList.getSessionAdapter().addHeaderView( coursesView );

                View headerSeparatorView2 = inflater.inflate( R.layout.recordings_options_break_unit, container, false );

                mSearchSessionsList.getSessionAdapter().addHeaderView( headerSeparatorView2 );

                // The list width is only known after layout, so the height is set just before the
                // first draw; the listener removes itself to run once, and returning false cancels
                // that frame so the next one uses the new height.
                mCoursesListView.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        mCoursesListView.getViewTreeObserver().removeOnPreDrawListener( this );

                        setDynamicHeight( mCoursesListView, mCourseAdapter, mHeaderView1.getMeasuredHeight() );

                        return false;
                    }
                } );
            }

            mSearchSessionsList.getSessionAdapter().addHeaderView( headerView2 );
        }
        else
        {
            // No session results: the course layout itself is the root and owns the swipe
            // container.
            courseViewFragment = coursesView;

            mSwipeRefreshLayout = (SwipeRefreshLayout)courseViewFragment.findViewById( R.id.courseSwipeView );

            mSwipeRefreshLayout.setColorSchemeResources( R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1 );

            mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    Log.d( TAG, "scroll up ask to refresh data" );

                    if( ConnectivitySample.isConnected() )
                    {
                        MainManager.getInstance().getCurriculumManager().send();

                        SessionActivity.doSessionEvent( true );

                        CurriculumActivity.setRefreshing( true );
                    }
                    else
                    {
                        refresh( FragmentEventListener.Type.DISMISS_PROGRESS, null );
                    }
                }
            } );

            // Pull-to-refresh is enabled only while the list's first row is at the very top, so
            // dragging down in a scrolled list scrolls it instead of refreshing.
            mCoursesListView.setOnScrollListener( new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged( AbsListView view, int scrollState )
                {

                }

                @Override
                public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
                {
                    boolean enable = false;

                    if( view != null && mCoursesListView.getChildCount() > 0 )
                    {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = ( mCoursesListView.getFirstVisiblePosition() == 0 );

                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = ( mCoursesListView.getChildAt( 0 ).getTop() == 0 );

                        // enabling or disabling the refresh layout
                        enable = ( firstItemVisible && topOfFirstItemVisible );
                    }

                    mSwipeRefreshLayout.setEnabled( enable );
                }
            } );

            // In search mode the results are still arriving, so the empty message is shown only
            // outside that mode.
            if( mCourseAdapter.getCount() == 0 && !mIsSearchMode )
            {

                TextView emptyCoursesText = ( (TextView)courseViewFragment.findViewById( R.id.emptyCourses ) );
                // The message is formatted with the current search text.
                emptyCoursesText.setText( getString( R.string.There_are_no_results2, mSearchFrame ) );
                emptyCoursesText.setVisibility( View.VISIBLE );
            }
        }
        return courseViewFragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Lets the session list redraw with any changes made while the fragment was paused.
        mSearchSessionsList.invalidateSessionAdapter();
    }

    @Override
    public void onDestroyView()
    {
        MainManager.getInstance().removeFragmentListener( this );

        super.onDestroyView();
    }

    private void doSearch( String what )
    {
        Log.d( TAG, "search: '" + what + "'" );

        // The progress bar is shown only when online; the CONNECTION_LOST event hides it again.
        MainManager.getInstance().getSearchManager().activateSearch( null, what );

        if( ConnectivitySample.isConnected() )
        {
            mSearchTitleHeaderView.findViewById( R.id.search_progress_bar ).setVisibility( View.VISIBLE );
        }

        mSearchFrame = what;
        // Re-arms mIsFirstTime so getType returns its first value until onCreateView ends.
        mIsFirstTime = true;

        Globals.onFlurryEvent( "Search", "Search", "all courses" );
    }

    @Override
    public void refresh( FragmentEventListener.Type refreshType, Object data )
    {
        // The spinner is stopped only if it is running; the view changes are posted to the UI
        // thread because events may arrive on another thread.
        if( refreshType == FragmentEventListener.Type.DISMISS_PROGRESS )
        {
            if( mSwipeRefreshLayout.isRefreshing() )
            {
                mActivity.runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        mSwipeRefreshLayout.setRefreshing( false );

                        mSwipeRefreshLayout.destroyDrawingCache();

                        mSwipeRefreshLayout.clearAnimation();

                        CurriculumActivity.setRefreshing( false );
                    }
                } );

                // After a refresh a non-blank search box re-runs that search so results reflect
                // the new data.
                if( !mSearchEditText.getText().toString().trim().isEmpty() )
                {
                    Log.d( TAG, "search after refresh " + mSearchEditText.getText().toString() );

                    ( (TabletActivity)getActivity() ).changeToSearchResultAgain( mSearchEditText.getText().toString(), true );

                    View view = mActivity.getCurrentFocus();

                    if( view != null )
                    {
                        InputMethodManager inputManager = (InputMethodManager)mActivity.getSystemService( Context.INPUT_METHOD_SERVICE );

                        inputManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
                    }
                }
            }
        }
        else if( refreshType == FragmentEventListener.Type.SEARCH )
        {
            // Repeats the stored search text with the false flag, the same path a blank editor
            // action triggers.
            mActivity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    ( (TabletActivity)mActivity ).changeToSearchResultAgain( mSearchFrame, false );
                }
            } );
        }
        else if( refreshType == FragmentEventListener.Type.DELETE_SESSION )
        {
            // The session is removed first, then the adapter redraws on the UI thread.
            mSearchSessionsList.deleteSession();

            mActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            } );
        }
        else if( refreshType == FragmentEventListener.Type.WATCH_LATER )
        {
            mActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            } );
        }
        else if( refreshType == FragmentEventListener.Type.DOWNLOAD || refreshType == FragmentEventListener.Type.CONNECTION_FOUND )
        {
            mActivity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            } );
        }
        else if( refreshType == FragmentEventListener.Type.CONNECTION_LOST )
        {
            // Hides the search progress bar directly, then reports error code 1 to the activity
            // and redraws the session list.
            mSearchTitleHeaderView.findViewById( R.id.search_progress_bar ).setVisibility( View.GONE );

            ( (BaseActivity)mActivity ).onCommunicationError( 1 );

            mActivity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    mSearchSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            } );
        }
        else if( refreshType == FragmentEventListener.Type.FINISH )
        {
            // Detaches the scroll handler so it no longer toggles the swipe layout.
            mCoursesListView.setOnScrollListener( null );
        }
    }

    /**
     * Sizes a ListView to the summed height of all its rows so it can sit, unscrolled, inside
     * another scrolling container.
     */
    private void setDynamicHeight( ListView listView, BaseAdapter mAdapter, int headerHeight )
    {
        if( mAdapter == null )
        {
            return;
        }

        int height = 0;

        // Mode 0 is MeasureSpec.UNSPECIFIED; each row is measured with no width or height
        // constraint so it reports its natural size.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec( listView.getWidth(), 0 );

        for( int i = 0; i < mAdapter.getCount(); i++ )
        {
            // A null convertView makes the adapter inflate a fresh row for measuring, leaving the
            // list's own rows untouched.
            View item = mAdapter.getView( i, null, listView );

            item.measure( widthMeasureSpec, 0 );

            height += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Example: 2 rows of 120 px, a 2 px divider and an 80 px header give 240 + 2 + 80 = 322
        // px.
        params.height = height + ( listView.getDividerHeight() * ( mAdapter.getCount() - 1 ) ) + headerHeight;

        listView.setLayoutParams( params );

        listView.requestLayout();
    }

    /**
     * Serves the search result courses to the course ListView, optionally capped at
     * MAX_COURSE_NUMBER rows.
     */
    public class CourseAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<Course> mCoursesList = new ArrayList<Course>();
        static final int MAX_COURSE_NUMBER = 2;
        private boolean mToLimitCourses = false;

        public CourseAdapter( Context context )
        {
            mContext = context;
            mInflater = LayoutInflater.from( mContext );
        }

        public void update()
        {
            // Reads the courses once per call; later search results appear only after another
            // update.
            mCoursesList = MainManager.getInstance().getSearchManager().getResultCourses();
        }

        public void toLimitCoursesNumber( boolean toLimitCourses )
        {
            mToLimitCourses = toLimitCourses;
        }

        public boolean isLimitCoursesNumber()
        {
            return mToLimitCourses;
        }

        @Override
        public int getCount()
        {
            // With limiting on, 5 courses give 2 and 1 course gives 1; with it off, every course
            // is counted.
            return ( ( !mToLimitCourses || mCoursesList.size() <= MAX_COURSE_NUMBER ) ? mCoursesList.size() : MAX_COURSE_NUMBER );
        }

        @Override
        public Object getItem( int position )
        {
            // Reads the full list, so positions past the limit still resolve.
            return mCoursesList.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            // The position doubles as the id, which the click handler uses as an index into this
            // adapter.
            return position;
        }

        private class CourseHolder
        {
            ImageView viewedItem;
            TextView courseShortcutTitleView;
            TextView titleView;
            TextView recordingsCounterView;
            TextView newRecordingsCounterView;
            TextView lastUpdateView;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            CourseHolder holder;

            // A recycled row lacking a holder tag is inflated anew, so a view without one is never
            // cast to CourseHolder.
            if( convertView == null || convertView.getTag() == null )
            {
                convertView = mInflater.inflate( R.layout.courses_unit, parent, false );
                holder = new CourseHolder();
                holder.viewedItem = (ImageView)convertView.findViewById( R.id.courseImageView );
                holder.courseShortcutTitleView = (TextView)convertView.findViewById( R.id.courseShortcutTextView );
                holder.titleView = (TextView)convertView.findViewById( R.id.courseTitleTextView );
                holder.recordingsCounterView = (TextView)convertView.findViewById( R.id.recordingsCountTextView );
                holder.newRecordingsCounterView = (TextView)convertView.findViewById( R.id.newRecordingsCountTextView );
                holder.lastUpdateView = (TextView)convertView.findViewById( R.id.lastUpdateTextView );

                convertView.setTag( holder );
            }
            else
            {
                holder = (CourseHolder)convertView.getTag();
            }

            Course course = mCoursesList.get( position );

            int color = course.getColor();

            Drawable coloredImageDrawable = holder.viewedItem.getBackground();

            // The course color tints the row image's background drawable.
            coloredImageDrawable.setColorFilter( color, PorterDuff.Mode.SRC_ATOP );

            holder.courseShortcutTitleView.setText( course.getNameShortcut() );
            holder.titleView.setText( course.getName() );

            int coursesCount = course.getSessions().size();

            // Example: 1 session gives "1 recording", 3 give "3 recordings".
            String coursesCountStr = ( coursesCount == 1 ) ? coursesCount + " recording" : coursesCount + " recordings";

            holder.recordingsCounterView.setText( coursesCountStr );

            if( course.getNumberOfNewRecordings() > 0 )
            {
                holder.newRecordingsCounterView.setText( course.getNumberOfNewRecordings() + " new" );
                holder.newRecordingsCounterView.setVisibility( View.VISIBLE );
            }
            else
            {
                holder.newRecordingsCounterView.setVisibility( View.GONE );
            }

            if( !course.getSessions().isEmpty() )
            {
                holder.lastUpdateView.setVisibility( View.VISIBLE );
                // Shows the creation date of the course's first session.
                holder.lastUpdateView.setText( "Last update " + course.getSession( 0 ).getDateCreated() );
            }
            else
            {
                // INVISIBLE keeps the row's layout space, unlike the GONE used for the
                // new-recordings count.
                holder.lastUpdateView.setVisibility( View.INVISIBLE );
            }

            return convertView;
        }
    }

    /**
     * Lets SessionList read the search result items by position and name the list "Search".
     */
    private class SearchCallback implements SessionList.SessionCallback
    {
        @Override
        public Course getCourseByPosition( int position )
        {
            // Resolves the result item's course guid through the session manager.
            return MainManager.getInstance().getSessionManager().getCourse( mResultStemsList.get( position ).getCourseGuid() );
        }

        @Override
        public Session getSessionByPosition( int position )
        {
            return mResultStemsList.get( position ).getSession();
        }

        @Override
        public int getType()
        {
            // Returns 3 while mIsFirstTime is set and 4 otherwise.
            return mIsFirstTime ? 3 : 4;
        }

        @Override
        public Object getData( int position )
        {
            return mResultStemsList.get( position );
        }

        @Override
        public String getName()
        {
            return "Search";
        }

        @Override
        public int size()
        {
            // Caps the reported count at 100, so 250 results give 100 and 40 give 40.
            return mResultStemsList.size() < 100 ? mResultStemsList.size() : 100;
        }
    }
}
