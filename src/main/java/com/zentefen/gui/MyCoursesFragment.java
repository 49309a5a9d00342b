/*
 * Shows the user's courses in a ListView inside a swipe-to-refresh layout, with rows drawn by the
 * inner CourseAdapter from the course list that the session manager returns. The fragment
 * registers with MainManager as a FragmentEventListener when its view is created and unregisters
 * when the view is destroyed. In between, refresh() handles three events: DISMISS_PROGRESS stops
 * the spinner, COURSES re-reads the list and redraws it, and FINISH stops saving the scroll
 * position and resets it. The scroll position is kept in static fields, so a new instance of the
 * fragment, for example after returning from a course, scrolls back to where the user was. Tapping
 * a row opens a CourseFragment for that course's index.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class MyCoursesFragment extends Fragment implements FragmentEventListener
{
    /**
     * First visible ListView position, which counts the header row, saved while scrolling. It is
     * static so it outlives the fragment and can be restored in onCreateView, and FINISH resets it
     * to 0.
     */
    private static int sSelected = 0;

    /**
     * Distance in pixels from the list's top padding to the top of the saved row, passed with
     * sSelected to setSelectionFromTop; it is negative when that row is partly scrolled off.
     */
    private static int sSelectedOffset = 0;

    /**
     * Set by setBackFromCourse and cleared once the restore step in onCreateView has run; it picks
     * a 50 ms delay instead of 0.
     */
    private static boolean sBackFromCourse = false;

    private static final String TAG = "MyCoursesFragment";

    private ListView mCoursesListView;
    private CourseAdapter mCourseAdapter;

    private Activity mActivity;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Gates the saving of the scroll position in onScroll. It stays false until the saved position
     * has been applied, so scroll callbacks fired while the new list is laid out cannot overwrite
     * sSelected first.
     */
    private boolean mIsSelectedActivated;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is created and filled once per fragment instance, not per view, so the list
        // has data before any COURSES event arrives.
        mActivity = getActivity();
        mCourseAdapter = new CourseAdapter(mActivity);
        mCourseAdapter.update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the host to be an AppCompatActivity that has a support action bar.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle( R.string.My_Courses );
        // Paired with removeFragmentListener in onDestroyView, so events reach this fragment only
        // while its views exist.
        MainManager.getInstance().addFragmentListener(this);

        View view =  inflater.inflate(R.layout.courses_swipe_view, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.courseSwipeView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("MyCoursesFragment", "scroll up ask to refresh data");
                // When online, the spinner stays on after the requests are sent, until refresh()
                // receives DISMISS_PROGRESS. When offline, the spinner is cancelled at once
                // through that same path.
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
        mCoursesListView = (ListView) view.findViewById(R.id.coursesListView);

        mCoursesListView.setAdapter(mCourseAdapter);

        // Add headline and the recordings count texts on top of the listview
        final View headerView = inflater.inflate(R.layout.headline_header_view, container, false);
        headerView.findViewById(R.id.headline_text_view).setVisibility(View.GONE);
        // The header takes ListView position 0, so course rows start at position 1, and the saved
        // scroll positions count it too.
        mCoursesListView.addHeaderView(headerView);
        headerView.findViewById(R.id.recordings_count_text_view).setVisibility(View.GONE);

        mCoursesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (id < 0)
                {
                    return;
                }
                // id comes from the adapter's getItemId, so it is the index into the course list,
                // not the ListView position that counts the header, which reports -1.
                Fragment fragment = new CourseFragment();
                ((CourseFragment) fragment).init((int) id);
                ((CurriculumActivity) getActivity()).activateInsideFragment(fragment, "RECORDINGS");
            }
        });

        // Reset for each new view; the restore step below sets it to true.
        mIsSelectedActivated = false;

        mCoursesListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                boolean enable = false;
                // Pull-to-refresh is enabled only when position 0 is the first visible item and
                // its top is exactly at 0, so a pull on a scrolled list scrolls up instead. For
                // example, a header top of -20 disables refresh.
                if(view != null && mCoursesListView.getChildCount() > 0)
                {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = (mCoursesListView.getFirstVisiblePosition() == 0);
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = (mCoursesListView.getChildAt(0).getTop() == 0);
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;

                    // save selection
                    if(mIsSelectedActivated)
                    {
                        // Example: position 3 is the first visible one and its top is 12 px above
                        // the padding, so sSelected becomes 3 and sSelectedOffset becomes -12.
                        sSelected = mCoursesListView.getFirstVisiblePosition();
                        View v = mCoursesListView.getChildAt(0);
                        sSelectedOffset = (v == null) ? 0 : v.getTop() - mCoursesListView.getPaddingTop();
                    }
                }

                mSwipeRefreshLayout.setEnabled(enable);
            }
        });

        // A position is restored only if one is saved and the adapter holds more courses than that
        // value. For example, sSelected 5 with 4 courses skips the restore and goes straight to
        // the else branch.
        if(sSelected != 0 && mCourseAdapter.getCount() > sSelected)
        {
            // The restore is queued rather than run now. It waits 50 ms when coming back from a
            // course and 0 ms otherwise, and only after it runs does onScroll start saving again.
            mCoursesListView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mCoursesListView.setSelectionFromTop(sSelected, sSelectedOffset);
                    mIsSelectedActivated = true;
                    sBackFromCourse = false;
                }
            }, sBackFromCourse ? 50 : 0);
        }
        else
        {
            // Nothing to restore, so saving starts at once and the back flag is cleared.
            mIsSelectedActivated = true;
            sBackFromCourse = false;
        }

        return view;
    }

    @Override
    public void onResume()
    {
        // Invalidating makes the ListView rebuild its rows from the current Course objects, so
        // counts that changed while another screen was shown are redrawn.
        mCourseAdapter.notifyDataSetInvalidated();
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroyView();
    }

    @Override
    public void refresh(FragmentEventListener.Type refreshType, Object data)
    {
        // Every view change is posted with runOnUiThread, so refresh() can be called from any
        // thread.
        if(refreshType == FragmentEventListener.Type.DISMISS_PROGRESS)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stops the spinner and clears CurriculumActivity's refreshing flag, which the
                    // swipe handler set to true.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.destroyDrawingCache();
                    mSwipeRefreshLayout.clearAnimation();
                    CurriculumActivity.setRefreshing(false);
                }
            });
        }
        else if(refreshType == FragmentEventListener.Type.COURSES)
        {
            // The list reference is swapped and the ListView is told about it together on the UI
            // thread.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mCourseAdapter.update();
                    mCourseAdapter.notifyDataSetChanged();
                }
            });
        }
        else if(refreshType == FragmentEventListener.Type.FINISH)
        {
            // With the listener removed, no more positions are saved, and sSelected is reset to 0
            // so the next view starts at the top. sSelectedOffset is only read when sSelected is
            // non-zero.
            mCoursesListView.setOnScrollListener(null);
            sSelected = 0;
        }
    }

    /**
     * Makes the next onCreateView wait 50 ms before restoring the saved scroll position.
     */
    public static void setBackFromCourse(){

        sBackFromCourse = true;
    }

    /**
     * Backs the list with a reference to the session manager's course list; update() swaps that
     * reference. Adapter positions are course indices, and the header is not part of them.
     */
    public class CourseAdapter extends BaseAdapter
    {
        private Context mContext;
        private List<Course> mCoursesList = new ArrayList<Course>();
        private LayoutInflater mInflater;

        public CourseAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public void update()
        {
            // While there is no session manager, the previous list stays, which at first is the
            // empty list, so getCount returns 0.
            if (MainManager.getInstance().getSessionManager() != null)
            {
                mCoursesList = MainManager.getInstance().getSessionManager().getCoursesList();
            }
        }

        @Override
        public int getCount()
        {
            return mCoursesList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mCoursesList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id equals the course index, and onItemClick passes it to CourseFragment.init.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CourseHolder holder;

            // A recycled row keeps its CourseHolder in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView != null && convertView.getTag() != null)
            {
                holder = (CourseHolder) convertView.getTag();
            }
            else
            {
                convertView = mInflater.inflate(R.layout.courses_unit, parent, false);

                holder = new CourseHolder();
                holder.viewedItem = (ImageView) convertView.findViewById(R.id.courseImageView);
                holder.courseShortcutTitleView = (TextView) convertView.findViewById(R.id.courseShortcutTextView);
                holder.titleView = (TextView) convertView.findViewById(R.id.courseTitleTextView);
                holder.recordingsCounterView = (TextView) convertView.findViewById(R.id.recordingsCountTextView);
                holder.newRecordingsCounterView = (TextView) convertView.findViewById(R.id.newRecordingsCountTextView);
                holder.lastUpdateView = (TextView) convertView.findViewById(R.id.lastUpdateTextView);

                convertView.setTag(holder);
            }

            if(position > getCount())
            {
                Log.e(TAG, "position > getCount " + position);
                return convertView;
            }

            Course course = mCoursesList.get(position);

            // background color
            final int color = course.getColor();
            // Only a non-zero color tints the circle background. SRC_ATOP keeps the drawable's
            // shape and paints the color over it.
            if (color != 0)
            {
                Drawable circle = holder.viewedItem.getBackground();
                circle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            // course shortcut
            holder.courseShortcutTitleView.setText(course.getNameShortcut());

            // title
            holder.titleView.setText(course.getName());

            // recordings
            int recordingsCount = course.getSessions().size();
            // Example: 1 gives "1 recording"; 0 or 3 give "0 recordings" or "3 recordings".
            final String unit_recordingsCount = recordingsCount == 1 ? " recording" : " recordings";
            final String str_recordingsCount = recordingsCount + unit_recordingsCount;
            holder.recordingsCounterView.setText(str_recordingsCount);

            // new recordings
            int newRecordingsCount = 0;
            // Counts the sessions flagged as new. For example, 2 new out of 5 shows "2 new"; with
            // none new the view is set to GONE, so it takes no space.
            for (Session session : course.getSessions())
            {
                if (session.isNewRecording()) {
                    newRecordingsCount++;
                }
            }

            if ( newRecordingsCount > 0 )
            {
                holder.newRecordingsCounterView.setText(newRecordingsCount + " new");
                holder.newRecordingsCounterView.setVisibility(View.VISIBLE);

            }
            else
            {
                holder.newRecordingsCounterView.setVisibility(View.GONE);
            }

            // last update
            if ( course.getLastUpdate() != 0 )
            {
                // A lastUpdate of 0 means no date. The text is then set to empty instead of left
                // alone, because a recycled row may still hold an earlier course's date.
                String lastUpdate = course.getDateLastUpdate();

                holder.lastUpdateView.setText( "Last updated: " + lastUpdate );
            }
            else
            {
                holder.lastUpdateView.setText("");
            }

            return convertView;
        }

        /**
         * Caches a row's child views so getView does not look them up again on each bind.
         */
        private class CourseHolder
        {
            ImageView viewedItem;
            TextView courseShortcutTitleView;
            TextView titleView;
            TextView recordingsCounterView;
            TextView newRecordingsCounterView;
            TextView lastUpdateView;
        }
    }
}
