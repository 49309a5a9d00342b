/*
 * Runs a tablet dashboard with four cards (courses, user lists, active-now items and recently
 * added sessions), each shown by a RecyclerView, and opens a DialogFragment over a blurred
 * dashboard when an entry, search or settings is picked. Picking an entry builds a ContentProvider
 * for that content type, then changeToDialog blurs the dashboard, grows the toolbar and pushes the
 * fragment on the back stack. When the back stack empties, backFromFragment undoes the blur and
 * shrinks the toolbar. Model events come in through refresh, which rebuilds the lists, toggles the
 * Live Now and Uploads items and posts view work to the UI thread. On the first launch after a
 * connect, a cover view is sized from intent extras and scaled away before the pull-to-refresh
 * spinners start. The come-from-connect state is static, so it carries across activity instances
 * until resetComeFromConnect clears it.
 */
package com.zentefen.gui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.gui2.BlurView;
import com.zentefen.gui2.TabletActiveNowAnimation;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------------------------------------------------------------
public class TabletActivity extends CurriculumActivity implements DialogFragment.OnFragmentInteractionListener
{
    static final String TAG = "TabletActivity";

    /**
     * Indexes into mActiveNowItems, which initializeActiveNowList fills with Live Now first and
     * Uploads second, so these values must follow that order.
     */
    public static final int LIVE_NOW = 0;
    public static final int UPLOAD = 1;

    /**
     * Slot 0 is the courses card's spinner (set in setupCourses) and slot 1 the recently added
     * card's (set in setupRecentlyAdded); refresh and doExposeAnimation loop over both, so both
     * must be filled before those run.
     */
    private SwipeRefreshLayout[] mSwipeRefreshLayout = new SwipeRefreshLayout[2];

    private MenuItemAdapter mActiveNowAdapter;
    private CoursesAdapter mCoursesAdapter;
    /**
     * Wraps mRecentlyAddedCallback; the callback holds the ordered session list that
     * updateRecentlyAddedSessionsList replaces, and this object supplies the adapter that must be
     * notified afterwards.
     */
    private SessionList mRecentlyAddedSessionsList;
    private RecentlyAddedCallback mRecentlyAddedCallback;

    private Toolbar mToolbar;
    /**
     * Toolbar height from the first layout pass that measures non-zero; toolbarScaleDown animates
     * back to it, so it has to be the collapsed height taken before any scale up.
     */
    private int toolbarHeight = 0;

    private TextView mCourseEmptyTextView;
    private TextView mRecentlyAddedEmptyTextView;

    private CardView mActionNowCardView;
    private CardView mRecentlyAddedCardView;

    private TabletActiveNowAnimation mTabletActiveNowAnimation;

    /**
     * While true, opening a dialog blurs the dashboard and closing it unblurs; it also picks the
     * back arrow over the home icon in toolbarScaleUp. changeToSearchResult clears it so the
     * results dialog, stacked on the search dialog, does not blur a second time, and the back
     * paths out of search set it again.
     */
    private boolean mIsBlueActive = true;
    /**
     * True while a dialog fragment is shown; a DELETE_SESSION refresh leaves the recently added
     * list alone during that time.
     */
    private boolean mIsFragmentOpen = false;

    /**
     * Latest dialog opened by changeToDialog; backFromFragment removes it, and onSubtitle and
     * changeToSearchResultAgain call into it, so those need a dialog to have been opened first.
     */
    private DialogFragment mDialogFragment;
    /**
     * Content source for the open dialog, replaced each time a new dialog type is chosen and read
     * by onProvideDialogContent, onDestroyView, onSubtitle and the subtitle step of refresh.
     */
    private ContentProvider mContentProvider;

    /**
     * Keeps the reveal animation from starting twice: set once doExposeAnimation starts and
     * cleared in its end listener.
     */
    private boolean mAnimated = false;
    /**
     * Cover images for the first-connect reveal; they are looked up only on that path in onCreate
     * and stay null on every other launch.
     */
    private ImageView mTopImageView;
    private ImageView mLeftImageView;
    private ImageView mCenterImageView;
    private ViewGroup mCoverView;

    private List<MenuItem> mUserLists = new ArrayList<>();
    private List<MenuItem> mActiveNowItems = new ArrayList<>();

    /**
     * Loaded only on the first-connect path; the nested layout listener in onCreate checks it is
     * non-null before starting the reveal.
     */
    private Animation mExposeAnimation;

    /**
     * Static, so it outlives a single activity: FALSE when not launched from connect, FIRST_TIME
     * on the first connect launch, NOT_FIRST_USE after the reveal has been started or on later
     * connect launches.
     */
    private static EnumComeFromConnect sEnumComeFromConnect = EnumComeFromConnect.FALSE;
    /**
     * Set when a COURSES refresh arrives; the reveal's end listener then skips starting the
     * spinners, since course data has already come in.
     */
    private boolean mIsReceiveCourseEvent = false;

    /**
     * Assigned as the navigation button's content description so getNavigateUpButton can find that
     * button by text.
     */
    private static final String NAVIGATE_UP_BUTTON_DESCRIPTION = "up_navigation_button";

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        // The layout must be set before any findViewById below, and every card lookup depends on
        // it.
        setContentView(R.layout.tablet_view);

        mTabletActiveNowAnimation = new TabletActiveNowAnimation(TabletActivity.this);

        CardView myCoursesCardView = (CardView) findViewById(R.id.my_courses);
        TextView myCoursesTitle = (TextView) myCoursesCardView.findViewById(R.id.card_title);
        myCoursesTitle.setText(R.string.My_Courses);

        CardView myListsCardView = (CardView) findViewById(R.id.my_lists);
        TextView myListsTitle = (TextView) myListsCardView.findViewById(R.id.card_title);
        myListsTitle.setText(R.string.My_Lists);

        // Kept in a field because setupRecentlyAdded and RecentlyAddedCallback read views from
        // this card, so this lookup must come before setupRecentlyAdded runs.
        mRecentlyAddedCardView = (CardView) findViewById(R.id.recently_added);
        TextView recentlyAddedTitle = (TextView) mRecentlyAddedCardView.findViewById(R.id.card_title);
        recentlyAddedTitle.setText(R.string.Recently_Added);

        CardView actionNowCardView = (CardView) findViewById(R.id.active_now);
        TextView activeNowTitle = (TextView) actionNowCardView.findViewById(R.id.card_title);
        activeNowTitle.setText(R.string.Active_Now);
        // The Active Now title alone gets its own background and text colors; the other cards keep
        // the layout's defaults.
        activeNowTitle.setBackgroundColor(ContextCompat.getColor(TabletActivity.this, R.color.activeNowBG));
        activeNowTitle.setTextColor(ContextCompat.getColor(TabletActivity.this, R.color.activeNowText));

        // The user lists and courses are set up first, then the active-now items and recently
        // added sessions; each setup finds its own card and fills its own RecyclerView.
        setupMyLists();
        setupCourses();

        setupActiveNowItems();
        setupRecentlyAdded();

        mToolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(mToolbar);
        // The listener stays registered, but only the first non-zero measurement is kept, because
        // later layout passes during the scale animations would report the animated height.
        mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (toolbarHeight == 0) {
                            toolbarHeight = mToolbar.getMeasuredHeight();
                        }
                    }
                });

        // The back stack reaches zero when the last dialog is popped by back or up;
        // backFromFragment then restores the dashboard, posted through runOnUiThread.
        getFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (getFragmentManager().getBackStackEntryCount() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backFromFragment();
                                }
                            });
                        }
                    }
                });

        // getExtras() is read without a null check, so the launching intent must carry extras.
        // Example trace: two connect launches in a row give FIRST_TIME and then NOT_FIRST_USE, and
        // any launch without "connect" resets the state to FALSE.
        boolean isConnect = getIntent().getExtras().getBoolean("connect");
        if (!isConnect) {
            sEnumComeFromConnect = EnumComeFromConnect.FALSE;
        } else if (sEnumComeFromConnect == EnumComeFromConnect.FALSE) {
            sEnumComeFromConnect = EnumComeFromConnect.FIRST_TIME;
        } else {
            sEnumComeFromConnect = EnumComeFromConnect.NOT_FIRST_USE;
        }

        // Only a first-time connect launch shows the cover and sets up the reveal; other launches
        // leave the cover views unset.
        if (sEnumComeFromConnect.equals(EnumComeFromConnect.FIRST_TIME)) {
            mCoverView = (ViewGroup) findViewById(R.id.coverView);
            mTopImageView = (ImageView) findViewById(R.id.imageViewTop);
            mLeftImageView = (ImageView) findViewById(R.id.imageViewLeft);
            mCenterImageView = (ImageView) findViewById(R.id.imageViewCenter);
            // Waits for the first layout pass so the cover has a real size, and removes itself so
            // it runs once.
            mCenterImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.
                    OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mCenterImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int width = mCoverView.getWidth();
                    int height = mCoverView.getHeight();

                    int[] centerImageViewLocation = new int[2];
                    // Despite its name, this array receives the cover view's position in the
                    // window, which is the origin the extras are measured against.
                    mCoverView.getLocationInWindow(centerImageViewLocation);

                    ConstraintSet set = new ConstraintSet();
                    // V_top is a window y coordinate from the intent, so the top image spans from
                    // the cover's top down to it. Example: V_top 400 with the cover at y 80 gives
                    // a top image 320 px high and as wide as the cover.
                    int V_top = getIntent().getExtras().getInt("V_top");
                    int topHeight = V_top - centerImageViewLocation[1];
                    set.constrainHeight(mTopImageView.getId(), topHeight);
                    set.constrainMaxHeight(mTopImageView.getId(), topHeight);
                    set.constrainWidth(mTopImageView.getId(), width);
                    set.constrainMaxWidth(mTopImageView.getId(), width);

                    // The left image is sized the same way along x: V_left 300 with the cover at x
                    // 0 gives a left image 300 px wide and as tall as the cover.
                    int V_left = getIntent().getExtras().getInt("V_left");
                    int leftWidth = V_left - centerImageViewLocation[0];
                    set.constrainWidth(mLeftImageView.getId(), leftWidth);
                    set.constrainMaxWidth(mLeftImageView.getId(), leftWidth);
                    set.constrainHeight(mLeftImageView.getId(), height);
                    set.constrainMaxHeight(mLeftImageView.getId(), height);

                    // Applying the constraints triggers another layout pass; the nested listener
                    // waits for it so doExposeAnimation reads the new image sizes when it places
                    // the pivot.
                    set.applyTo((ConstraintLayout) mCoverView);

                    mCenterImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.
                            OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mCenterImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The state moves to NOT_FIRST_USE before the animation starts, so a
                            // later layout pass or a recreated activity does not start the reveal
                            // again.
                            if (!mAnimated && mExposeAnimation != null &&
                                    sEnumComeFromConnect.equals(EnumComeFromConnect.FIRST_TIME)) {
                                sEnumComeFromConnect = EnumComeFromConnect.NOT_FIRST_USE;
                                doExposeAnimation();

                                mAnimated = true;
                            }
                        }
                    });
                }
            });

            // The cover is shown and the animation loaded right after the listeners are
            // registered, and before the layout pass that calls them, so mExposeAnimation is set
            // by the time the nested listener checks it.
            mCoverView.setVisibility(View.VISIBLE);
            mExposeAnimation = AnimationUtils.loadAnimation(this, R.anim.expose_screen);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        // Rebinds the course rows each time the activity comes back, so counts and update dates
        // shown on the rows are redrawn.
        mCoursesAdapter.notifyDataSetChanged();
        super.onResume();
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        android.util.Log.i(TAG, "onCreateOptionsMenu");

        // Dashboard menu with search and settings; toolbarScaleDown inflates the same resource
        // again when a dialog closes.
        getMenuInflater().inflate(R.menu.app_menu_dashboard, menu);
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void initializeMyList()
    {
        // The three entries share one header color, and their order (Watch Later, History,
        // Downloaded) must match the position mapping in changeToMyList.
        int headerColor = getResources().getColor(R.color.normalUserListHeader);

        mUserLists.add(new MenuItem(R.drawable.recordings_panel__watch_later, getResources().getString(R.string.Watch_Later), headerColor));
        mUserLists.add(new MenuItem(R.drawable.recordings_panel__history, getResources().getString(R.string.History),headerColor));
        mUserLists.add(new MenuItem(R.drawable.recordings_panel__downloaded, getResources().getString(R.string.Downloaded), headerColor));
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void initializeActiveNowList()
    {
        int headerColor = getResources().getColor(R.color.activeUserListHeader);

        mActiveNowItems.add(new MenuItem(R.drawable.recordings__livenow_nomargins, getResources().getString(R.string.Live_Now), headerColor));
        mActiveNowItems.add(new MenuItem(R.drawable.recordings_panel__upload, getResources().getString(R.string.Uploads), headerColor));
        // Both items start hidden, so MenuItemAdapter.getItemCount returns 0 until refresh turns
        // one on for WEBCAST, UPLOAD or CONNECTION_FOUND.
        mActiveNowItems.get(LIVE_NOW).mIsVisible = false;
        mActiveNowItems.get(UPLOAD).mIsVisible = false;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void setupCourses()
    {
        CardView courseCardView = (CardView) findViewById(R.id.my_courses);
        RecyclerView recyclerView = (RecyclerView) courseCardView.findViewById(R.id.recycler_view);

        // The empty message shows until CoursesAdapter.onCreateViewHolder builds a first row.
        mCourseEmptyTextView = (TextView) courseCardView.findViewById(R.id.empty_content);
        mCourseEmptyTextView.setVisibility(View.VISIBLE);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TabletActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout[0] = (SwipeRefreshLayout) courseCardView.findViewById(R.id.cardSwipeView);
        mSwipeRefreshLayout[0].setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
        // When connected, a pull asks the curriculum manager to send, starts a session event and
        // marks refreshing; offline, it goes straight to refresh with DISMISS_PROGRESS, which
        // stops both spinners.
        mSwipeRefreshLayout[0].setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");
                if (ConnectivitySample.isConnected()) {
                    MainManager.getInstance().getCurriculumManager().send();
                    SessionActivity.doSessionEvent(true);
                    setRefreshing(true);
                } else {
                    refresh(ModelHandler.Refresh.DISMISS_PROGRESS, null);
                }
            }
        });

        // With no courses yet and no connect launch, the spinner starts at once; the call is
        // posted so it runs once the view is attached. On a connect launch, the end of the reveal
        // animation starts the spinners instead.
        if (MainManager.getInstance().getSessionManager().getCoursesList().size() == 0 && sEnumComeFromConnect == EnumComeFromConnect.FALSE) {
            mSwipeRefreshLayout[0].post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout[0].setRefreshing(true);
                    setRefreshing(true);
                }
            });
        }

        mCoursesAdapter = new CoursesAdapter();
        // update runs before setAdapter so the first item count already reflects the session
        // manager's course list.
        mCoursesAdapter.update();
        recyclerView.setAdapter(mCoursesAdapter);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void setupMyLists()
    {
        initializeMyList();

        CardView myListCardView = (CardView) findViewById(R.id.my_lists);
        RecyclerView recyclerView = (RecyclerView) myListCardView.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TabletActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // A local that shadows the field: this card's list is fixed, so its spinner is switched
        // off and is not one of the two tracked spinners.
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) myListCardView.findViewById(R.id.cardSwipeView);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        // The adapter reads mUserLists directly, and initializeMyList has filled it above.
        MenuItemAdapter mMyListsAdapter = new MenuItemAdapter(mUserLists);

        recyclerView.setAdapter(mMyListsAdapter);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void setupActiveNowItems()
    {
        initializeActiveNowList();

        mActionNowCardView = (CardView) findViewById(R.id.active_now);
        RecyclerView actionNowRecyclerView = (RecyclerView) mActionNowCardView.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TabletActivity.this, LinearLayoutManager.VERTICAL, false);
        actionNowRecyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) mActionNowCardView.findViewById(R.id.cardSwipeView);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        // The adapter shares mActiveNowItems with refresh, so flipping an item's mIsVisible
        // changes getItemCount once the adapter is notified.
        mActiveNowAdapter = new MenuItemAdapter(mActiveNowItems);

        actionNowRecyclerView.setAdapter(mActiveNowAdapter);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void invalidateActiveNowAdapter()
    {
        // Makes the Active Now list re-read the visibility flags and rebind its rows.
        mActiveNowAdapter.notifyDataSetChanged();
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void setupRecentlyAdded()
    {
        // The callback is created before the SessionList that takes it, and
        // updateRecentlyAddedSessionsList writes into that callback, so these three steps must
        // keep this order.
        mRecentlyAddedCallback = new RecentlyAddedCallback();
        mRecentlyAddedSessionsList = new SessionList(TabletActivity.this, mRecentlyAddedCallback);
        RecyclerView.Adapter recentlyAddedRecyclerView = mRecentlyAddedSessionsList.getSessionAdapter();
        updateRecentlyAddedSessionsList();

        // RecentlyAddedCallback.size hides this message the first time it reports a non-zero size.
        mRecentlyAddedEmptyTextView = (TextView) mRecentlyAddedCardView.findViewById(R.id.empty_content);
        mRecentlyAddedEmptyTextView.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout[1] = (SwipeRefreshLayout) mRecentlyAddedCardView.findViewById(R.id.cardSwipeView);
        mSwipeRefreshLayout[1].setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
        // Same pull-to-refresh handling as the courses card: send when connected, otherwise
        // dismiss the progress at once.
        mSwipeRefreshLayout[1].setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "scroll up ask to refresh data");
                if (ConnectivitySample.isConnected()) {
                    MainManager.getInstance().getCurriculumManager().send();
                    SessionActivity.doSessionEvent(true);
                    setRefreshing(true);
                } else {
                    refresh(ModelHandler.Refresh.DISMISS_PROGRESS, null);
                }
            }
        });

        // Uses the same empty-course test as the courses card, so on a fresh non-connect launch
        // both spinners start together.
        if (MainManager.getInstance().getSessionManager().getCoursesList().size() == 0 && sEnumComeFromConnect == EnumComeFromConnect.FALSE) {
            mSwipeRefreshLayout[1].post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout[1].setRefreshing(true);
                    setRefreshing(true);
                }
            });
        }

        RecyclerView recyclerView = (RecyclerView) mRecentlyAddedCardView.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TabletActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recentlyAddedRecyclerView);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void updateRecentlyAddedSessionsList()
    {
        // Builds a newest-first list by insertion: each session goes in front of the first entry
        // with an older creation time, and sessions with equal times go after the ones already
        // there. Example: times 5, 9, 7 give [5], then [9, 5], then [9, 7, 5]. Every session is
        // kept; RecentlyAddedCallback.size caps what is shown at 20.
        List<Session> orderSessionsList = new ArrayList<>();

        for (Course course : MainManager.getInstance().getSessionManager().getCoursesList()) {
            for (Session session : course.getSessions()) {
                boolean isAdded = false;
                for (int i = 0; i < orderSessionsList.size(); i++) {
                    if (session.getTimeCreated() > orderSessionsList.get(i).getTimeCreated()) {
                        orderSessionsList.add(i, session);
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    orderSessionsList.add(session);
                }
            }
        }
        // Swaps in the new list reference; the session adapter has to be notified afterwards to
        // show it, as the COURSES branch of refresh does.
        mRecentlyAddedCallback.mOrderSessionsList = orderSessionsList;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Up unwinds by content type. From search results, two pops close the results and the
            // search dialog; from a course search, three pops close the course, results and search
            // dialogs. These call super.onBackPressed, so this class's onBackPressed does not step
            // the content type on the way. The blur flag is set first so backFromFragment unblurs
            // once the stack is empty.
            case android.R.id.home:
                if (ContentProvider.getContentType() == ContentProvider.ContentType.SEARCH_RESULTS) {
                    mIsBlueActive = true;
                    super.onBackPressed();
                    super.onBackPressed();

                    // Hides the soft keyboard that the search field may have left open.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else if (ContentProvider.getContentType() == ContentProvider.ContentType.COURSE_SEARCH) {
                    mIsBlueActive = true;
                    super.onBackPressed();
                    super.onBackPressed();
                    super.onBackPressed();
                } else {
                    // Any other type goes back one level through this class's onBackPressed, which
                    // also adjusts the content type.
                    onBackPressed();
                }
                result = true;
                break;

            case R.id.action_search:
                changeToSearch();
                result = true;
                break;

            case R.id.action_settings:
                changeToSettings();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Steps the content type back one level before the pop: search results go to search (and
        // the toolbar grows again with the back arrow forced), and course search goes to search
        // results. Leaving search restores the blur flag and hides the keyboard.
        // super.onBackPressed then pops the stack, and when it reaches zero the back stack
        // listener calls backFromFragment.
        if (ContentProvider.getContentType() == ContentProvider.ContentType.SEARCH) {
            mIsBlueActive = true;

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else if (ContentProvider.getContentType() == ContentProvider.ContentType.SEARCH_RESULTS) {
            ContentProvider.setContentType(ContentProvider.ContentType.SEARCH);

            // The argument forces the back arrow, since mIsBlueActive is still false while results
            // are shown.
            toolbarScaleUp(true);

        } else if (ContentProvider.getContentType() == ContentProvider.ContentType.COURSE_SEARCH) {
            ContentProvider.setContentType(ContentProvider.ContentType.SEARCH_RESULTS);
        }

        super.onBackPressed();
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void changeToSettings()
    {
        // The new ContentProvider is set before changeToDialog, so onProvideDialogContent fills
        // the settings dialog from it; the dialog has no subtitles and no recording control.
        mContentProvider = new ContentProvider(this, ContentProvider.ContentType.SETTINGS);

        changeToDialog("Settings", null, null, getResources().getColor(R.color.searchHeader), false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void changeToSearch()
    {
        // Same as settings, but with search content under the title Search.
        mContentProvider = new ContentProvider(this, ContentProvider.ContentType.SEARCH);

        changeToDialog("Search", null, null, getResources().getColor(R.color.searchHeader), false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    void changeToSearchResult(String frame, boolean toSearch)
    {
        // Clearing the flag means changeToDialog does not blur again and toolbarScaleUp picks the
        // home icon for the results dialog.
        mIsBlueActive = false;
        mContentProvider = new ContentProvider(this, ContentProvider.ContentType.SEARCH_RESULTS);
        ContentProvider.setSearchFrame(frame, toSearch);

        changeToDialog("Search results", null, null, getResources().getColor(R.color.searchHeader), false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    void changeToSearchResultAgain(String frame, boolean toSearch)
    {
        // Replaces the content and asks the open dialog to rebuild its view instead of pushing a
        // new fragment, so a dialog must already be open.
        mContentProvider = new ContentProvider(this, ContentProvider.ContentType.SEARCH_RESULTS);
        ContentProvider.setSearchFrame(frame, toSearch);

        mDialogFragment.onReplaceView();
    }

    // -----------------------------------------------------------------------------------------------------------------
    void changeToCourse(Course course, int position, ContentProvider.ContentType courseType)
    {
        mContentProvider = new ContentProvider(this, courseType);
        // The list position is stored as the course index for the content that follows.
        ContentProvider.setCourseIndex(position);

        int coursesCount = course.getSessions().size();

        String str2;
        String str3;

        // Subtitle wording: 1 gives "1 recording", while 0 or 3 give "0 recordings" and "3
        // recordings".
        if (coursesCount == 1) {
            str2 = coursesCount + " recording";
        } else {
            str2 = coursesCount + " recordings";
        }
        str3 = "Last update: " + course.getDateLastUpdate();

        boolean isRecordingVisible = course.isRecordable();

        // &= does not short-circuit, so setCurrentCourse is called even for a course that is not
        // recordable; the control is shown only when the course is recordable and that call
        // returns non-null.
        isRecordingVisible &= mMainManager.getRecorderManager().setCurrentCourse(course) != null;

        changeToDialog(course.getName(), str2, str3, course.getColor(), isRecordingVisible);
    }

    // -----------------------------------------------------------------------------------------------------------------
    void changeToMyList(MenuItem menuItem, int position)
    {
        // Position 0 maps to watch later, 1 to history, and any other value to downloads, matching
        // the order in initializeMyList.
        ContentProvider.ContentType contentType = position == 0 ? ContentProvider.ContentType.WATCH_LATER :
                                                  position == 1 ? ContentProvider.ContentType.HISTORY :
                                                                  ContentProvider.ContentType.DOWNLOADS;
        mContentProvider = new ContentProvider(this, contentType);

        changeToDialog(menuItem.mTitle, null, null, menuItem.mHeaderColor, false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    void changeToActiveNow(MenuItem menuItem, int position)
    {
        // Position 0 opens Live Now and any other position opens Uploads, matching the LIVE_NOW
        // and UPLOAD indexes.
        ContentProvider.ContentType contentType = position == 0 ? ContentProvider.ContentType.LIVE_NOW : ContentProvider.ContentType.UPLOADS;

        mContentProvider = new ContentProvider(this, contentType);

        changeToDialog(menuItem.mTitle, null, null, menuItem.mHeaderColor, false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void changeToDialog(String str1, String str2, String str3, int headerColor, boolean isRecordingVisible)
    {
        if (mIsBlueActive) {
            blurWindow();
        }

        // A course search is opened from a dialog whose toolbar is already grown, so the toolbar
        // is scaled up only for other types.
        boolean isJustFindFrame = ContentProvider.getContentType() != ContentProvider.ContentType.COURSE_SEARCH;

        if (isJustFindFrame) {
            toolbarScaleUp(false);
        }

        mDialogFragment = new DialogFragment();
        Bundle args = new Bundle();

        // These argument keys are what the DialogFragment receives for its titles, header color
        // and recording control.
        args.putString("TitleText", str1);
        args.putString("Title2Text", str2);
        args.putString("Title3Text", str3);
        args.putInt("HeaderColor", headerColor);
        args.putBoolean("IsRecordingVisible", isRecordingVisible);

        mDialogFragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Search results and course search stack on an open dialog, so they fade in and out
        // instead of using the default transition.
        if (ContentProvider.getContentType() == ContentProvider.ContentType.SEARCH_RESULTS || ContentProvider.getContentType() == ContentProvider.ContentType.COURSE_SEARCH) {
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in,
                    android.R.animator.fade_out);
        }
        // The title is used as the fragment tag, and addToBackStack lets back pop it, which drives
        // the back stack listener down to zero.
        fragmentTransaction.replace(R.id.fragment_dialog_container, mDialogFragment, str1);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Sets the dialog container back to fully opaque whenever a dialog opens.
        findViewById(R.id.fragment_dialog_container).setAlpha(1.0f);
        mIsFragmentOpen = true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void backFromFragment()
    {
        Log.d(TAG, "backFromFragment");

        // Unblurs only when the flag is set, mirroring the condition changeToDialog used to blur.
        if (mIsBlueActive) {
            unblurWindow();
        }

        toolbarScaleDown();

        FragmentManager fragmentManager = getFragmentManager();
        // Removes the last opened dialog fragment explicitly once the stack has emptied, then
        // marks no dialog as open.
        fragmentManager.beginTransaction().remove(mDialogFragment).commit();
        mIsFragmentOpen = false;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void doExposeAnimation()
    {
        // The animator set comes from a resource and targets the cover view; the interpolator and
        // duration are set here in code.
        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.scale_animator);

        // The pivot lies inside the center image, 17/24 of its height down and 8/24 of its width
        // across, offset by the top and left images. Example: top 320 and center 240 high give
        // pivotY 320 + 170 = 490; left 300 and center 240 wide give pivotX 300 + 80 = 380. The
        // math is integer, so a center height of 100 gives 1700 / 24 = 70.
        mCoverView.setPivotY(mTopImageView.getHeight() + 17 * mCenterImageView.getHeight() / 24);
        mCoverView.setPivotX(mLeftImageView.getWidth() + 8 * mCenterImageView.getWidth() / 24);

        set.setTarget(mCoverView);
        set.setInterpolator(new AccelerateInterpolator(1f));
        set.setDuration(3000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the cover is gone, both spinners start (posted) unless a COURSES event has
                // already come in or a refresh is already running.
                mCoverView.setVisibility(View.GONE);
                mAnimated = false;

                if (!mIsReceiveCourseEvent && !CurriculumActivity.getRefreshing()) {
                    for (int i = 0; i < mSwipeRefreshLayout.length; i++) {
                        final int fI = i;
                        mSwipeRefreshLayout[fI].post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout[fI].setRefreshing(true);
                                setRefreshing(true);
                            }
                        });
                    }
                }
            }
        });
        set.start();
    }

    public static void resetComeFromConnect()
    {
        // The next launch then counts as not from connect until a launch carries the connect extra
        // again.
        sEnumComeFromConnect = EnumComeFromConnect.FALSE;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private View getNavigateUpButton()
    {
        ArrayList<View> outView = new ArrayList<>();
        // The content description is set again on each call so the search finds the current
        // navigation button; the result is null when the toolbar has none, for example before
        // home-as-up is enabled.
        mToolbar.setNavigationContentDescription(NAVIGATE_UP_BUTTON_DESCRIPTION);
        mToolbar.findViewsWithText(outView, NAVIGATE_UP_BUTTON_DESCRIPTION, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return outView.size() > 0 ? outView.get(0) : null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void toolbarScaleUp(final boolean toForceBackDrawable) {

        // 150 dp in pixels from the system density; a density of 2.0 gives 300 px.
        animateToolbarScaleY((int) (150 * Resources.getSystem().getDisplayMetrics().density));

        // The title fades to a blank space, then home-as-up is enabled with the back arrow when
        // blurring or forced and the home icon otherwise, and the navigation button pops in with
        // an overshoot scale from its center.
        animateTitleChange(" ", new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(mIsBlueActive || toForceBackDrawable ? R.drawable.ic_arrow_back : R.drawable.ic_home);

                View view = getNavigateUpButton();
                if (view != null) {
                    Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(500);
                    animation.setInterpolator(new OvershootInterpolator(2.0f));

                    view.setAnimation(animation);
                    animation.start();
                }
            }
        });

        // Search and settings fade out, then the menu is cleared; a menu id of 0 means nothing is
        // inflated in its place.
        animateMenuButtonChange(new int[]{R.id.action_search, R.id.action_settings}, false, 0);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void toolbarScaleDown() {
        // Shrinks back to the height stored on the first layout pass.
        animateToolbarScaleY(toolbarHeight);

        View view = getNavigateUpButton();

        // When no navigation button is found, only the toolbar height animates here.
        if (view != null) {
            Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            animation.setInterpolator(new AnticipateInterpolator(2.0f));

            view.setAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    // The dashboard menu is inflated again as the button shrinks, so search and
                    // settings fade in while the toolbar shrinks.
                    animateMenuButtonChange(new int[]{R.id.action_search, R.id.action_settings}, true, R.menu.app_menu_dashboard);
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    // After the shrink, home-as-up is turned off and the app name fades back in as
                    // the title.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    animateTitleChange(getString(R.string.app_name), null);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
            });

            animation.start();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void animateToolbarScaleY(final int end) {

        // Starts from the current measured height, so a new animation continues from wherever an
        // earlier one left the toolbar; each frame sets the layout height and requests a new
        // layout.
        int start = mToolbar.getMeasuredHeight();
        ValueAnimator va = ValueAnimator.ofInt(start, end);
        int mDuration = 250;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {

                Integer value = (Integer) animation.getAnimatedValue();
                mToolbar.getLayoutParams().height = value.intValue();
                mToolbar.requestLayout();
            }
        });

        va.start();
    }

    // -----------------------------------------------------------------------------------------------------------------
    private View getToolbarTitle() {
        // The title is taken to be the toolbar's first TextView child. When there is none, a
        // detached plain View is returned, so the instanceof check in animateTitleChange skips the
        // change and its callback.
        for (int i = 0, childCount = mToolbar.getChildCount(); i < childCount; i++) {
            View view = mToolbar.getChildAt(i);
            if (view instanceof TextView) {
                return view;
            }
        }

        return new View(this);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void animateMenuButtonChange(final int[] ids, final boolean animateToVisible, final int newMenu) {
        View view0 = findViewById(ids[0]);

        // The fade starts from the first button's current alpha, or from 0 when that button is not
        // found.
        float start = view0 != null ? view0.getAlpha() : 0.0f;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, animateToVisible ? 1.0f : 0.0f);
        int mDuration = 250;
        valueAnimator.setDuration(mDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // The views are looked up on the first frame rather than up front, because a fade-in
            // inflates a new menu in onAnimationStart and the old views no longer stand for these
            // ids. Only the first two ids are used, and both callers pass two.
            View view[] = new View[ids.length];
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (view[0] == null) {
                    view[0] = findViewById(ids[0]);
                    view[1] = findViewById(ids[1]);
                }

                if (view[0] != null) {
                    view[0].setAlpha((Float) animation.getAnimatedValue());
                    view[1].setAlpha((Float) animation.getAnimatedValue());
                }
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // On a fade-in the menu is swapped at the start, so the new buttons exist to fade
                // in; on a fade-out it is swapped at the end, once the old buttons are invisible.
                if (animateToVisible) {
                    Menu menu = mToolbar.getMenu();
                    menu.clear();
                    if (newMenu != 0) {
                        getMenuInflater().inflate(newMenu, menu);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (!animateToVisible) {
                    Menu menu = mToolbar.getMenu();
                    menu.clear();
                    if (newMenu != 0) {
                        getMenuInflater().inflate(newMenu, menu);
                    }
                }
            }
        });

        valueAnimator.start();
    }

    // -----------------------------------------------------------------------------------------------------
    private void animateTitleChange(final String newTitle, final Runnable onAnimationEnd)
    {
        final View view = getToolbarTitle();

        if (view instanceof TextView) {
            // The title fades out in 100 ms, then the text is set and a 250 ms fade-in starts; the
            // callback runs right after that fade-in starts, not after it ends.
            AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimationOut.setDuration(100);

            alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolbar.setTitle(newTitle);

                    AlphaAnimation alphaAnimationIn = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimationIn.setDuration(250);
                    view.startAnimation(alphaAnimationIn);

                    if (onAnimationEnd != null) {
                        onAnimationEnd.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(alphaAnimationOut);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    void blurWindow() {
        // The blur view is pointed at the dashboard layout and redrawn, and it is made clickable
        // while shown; unblurWindow makes it not clickable again.
        BlurView blurView = (BlurView) findViewById(R.id.blurred_image);

        blurView.setBlurredView(findViewById(R.id.dashboard_layout));
        blurView.invalidate();
        blurView.setClickable(true);

        applyBlur(BlurStatus.BLUR_ON);
    }

    // -----------------------------------------------------------------------------------------------------------------
    void unblurWindow() {
        applyBlur(BlurStatus.BLUR_OFF);
        findViewById(R.id.blurred_image).setClickable(false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private enum BlurStatus{
        BLUR_ON,
        BLUR_OFF;
    }

    // -----------------------------------------------------------------------------------------------------------------
    void applyBlur(final BlurStatus blurStatus) {

        TimeInterpolator interpolator = new AccelerateInterpolator(1.5f);

        final View dashboardLLayout = findViewById(R.id.dashboard_layout);
        final View blurredImage = findViewById(R.id.blurred_image);

        // Values from 0 to 100 become alpha fractions. With BLUR_ON the blurred image goes from 0
        // to 1 and the dashboard from 1 to 0 over 500 ms; BLUR_OFF reverses this over 250 ms.
        // Example: at value 25 with BLUR_ON the blurred image is at 0.25 and the dashboard at
        // 0.75; with BLUR_OFF they are at 0.75 and 0.25.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setInterpolator(interpolator);
        int mDuration = blurStatus == BlurStatus.BLUR_ON ? 500 : 250;
        valueAnimator.setDuration(mDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer newValue = (Integer) animation.getAnimatedValue();
                float alpha = ((float) newValue) / 100.0f;

                if (blurStatus == BlurStatus.BLUR_OFF) {
                    alpha = 1.0f - alpha;
                }
                dashboardLLayout.setAlpha(1.0f - alpha);
                dashboardLLayout.invalidate();
                blurredImage.setAlpha(alpha);
                blurredImage.invalidate();
            }
        });

        valueAnimator.start();
    }

    public void onClick_activeNow_debug_radio(View view) {
        // Passes the click straight to the active-now animation helper.
        mTabletActiveNowAnimation.onClick_activeNow_debug_radio(view);
    }

    @Override
    public void onProvideDialogContent(FrameLayout frameLayout)
    {
        // The dialog asks for its body here; it is filled from the current content provider, and
        // left empty when none has been set.
        if (mContentProvider != null) {
            mContentProvider.provideContent(frameLayout);
        }
    }

    @Override
    public void onDestroyView() {
        if (mContentProvider != null) {
            // Passes the dialog's view teardown on to the current content provider.
            mContentProvider.onDestroyView();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void onSubtitle()
    {
        // Posted to the UI thread; sets the dialog subtitle to the number of sessions in the
        // provider's recordings list, and only when that list fragment exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContentProvider.getRecordingsListFragment() != null) {
                    mDialogFragment.setSubtitle(mContentProvider.getRecordingsListFragment().getSessionsSize());
                }
            }
        });
    }

    // -----------------------------------------------------------------------------------------------------------------
    public List<MenuItem> getActiveNowItems()
    {
        // Returns the live list rather than a copy, so a change to mIsVisible made through it
        // affects the Active Now adapter.
        return mActiveNowItems;
    }

    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Override
     */
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Whether some course has a webcast session, which is when Live Now is shown.
     */
    private boolean hasWebcastSession() {
        // Stops at the first course with any webcast session; an empty course list gives false.
        for (Course course : MainManager.getInstance().getSessionManager().getCoursesList()) {
            if (!course.getWebcastSessions().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void refresh(ModelHandler.Refresh refreshType, String id) {

        // The superclass handles every refresh type first; the branches below add this screen's
        // own updates.
        super.refresh(refreshType, id);

        // Stops and clears both tracked spinners and resets the shared refreshing flag, whatever
        // started them.
        if (refreshType == ModelHandler.Refresh.DISMISS_PROGRESS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mSwipeRefreshLayout.length; i++) {
                        mSwipeRefreshLayout[i].setRefreshing(false);
                        mSwipeRefreshLayout[i].destroyDrawingCache();
                        mSwipeRefreshLayout[i].clearAnimation();
                    }
                    setRefreshing(false);
                }
            });
        } else if (refreshType == ModelHandler.Refresh.COURSES) {
            // Noted so the end of the reveal animation does not start the spinners after data has
            // already arrived.
            mIsReceiveCourseEvent = true;

            // Data is rebuilt and the adapters are notified together on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The recently added list and the course list are rebuilt before either
                    // adapter is notified, so the counts the adapters report match the new data.
                    updateRecentlyAddedSessionsList();
                    mCoursesAdapter.update();
                    mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
                    mCoursesAdapter.notifyDataSetChanged();
                }
            });
        } else if (refreshType == ModelHandler.Refresh.WEBCAST) {
            // Live Now shows while some course has a webcast session, so it goes when the last
            // webcast is deleted.
            mActiveNowItems.get(LIVE_NOW).mIsVisible = hasWebcastSession();

            // Lets the active-now helper update the card for the new Live Now state.
            mTabletActiveNowAnimation.updateActiveNow();
        } else if (refreshType == ModelHandler.Refresh.WEBCAST_STATE) {

            // This type can only hide Live Now, once no course has a webcast; it never shows it.
            if (!hasWebcastSession()) {
                mActiveNowItems.get(LIVE_NOW).mIsVisible = false;
                mTabletActiveNowAnimation.updateActiveNow();
            }
        } else if (refreshType == ModelHandler.Refresh.UPLOAD) {
            // An id of "-1" reports error 10 and then goes on to update the Uploads item; "-2"
            // reports error 13 only when the account's recording Wi-Fi setting is on, and returns
            // without touching Uploads.
            if ("-1".equals(id)) {
                onCommunicationError(10);
            } else if ("-2".equals(id)) {
                if (mMainManager.getAccount().getRecordingWifiSetting()) {
                    onCommunicationError(13);
                }
                return;
            }

            List<String> uploadRecords = MainManager.getInstance().getRecorderRecordsManager().getRecords();

            // Uploads shows while the recorder has any records, and the helper is updated only
            // when that visibility actually changes.
            boolean isUploadVisible = !uploadRecords.isEmpty();

            if (isUploadVisible != mActiveNowItems.get(UPLOAD).mIsVisible) {
                mActiveNowItems.get(UPLOAD).mIsVisible = isUploadVisible;
                mTabletActiveNowAnimation.updateActiveNow();
            }
        } else if (refreshType == ModelHandler.Refresh.DELETE_SESSION && !mIsFragmentOpen) {
            mRecentlyAddedSessionsList.deleteSession();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });
        } else if (refreshType == ModelHandler.Refresh.DOWNLOAD ||
                refreshType == ModelHandler.Refresh.WATCH_LATER ||
                refreshType == ModelHandler.Refresh.CONNECTION_LOST ||
                refreshType == ModelHandler.Refresh.CONNECTION_FOUND) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
                }
            });

            // Losing the connection hides Live Now if it was shown; finding it shows Live Now
            // again when some course still has a webcast.
            if (refreshType == ModelHandler.Refresh.CONNECTION_LOST) {
                boolean isWebcastVisible = mActiveNowItems.get(LIVE_NOW).mIsVisible;
                if (isWebcastVisible) {
                    mActiveNowItems.get(LIVE_NOW).mIsVisible = false;
                    mTabletActiveNowAnimation.updateActiveNow();
                }
            } else if (refreshType == ModelHandler.Refresh.CONNECTION_FOUND) {
                if (hasWebcastSession()) {
                    mActiveNowItems.get(LIVE_NOW).mIsVisible = true;
                    mTabletActiveNowAnimation.updateActiveNow();
                }
            }
        }

        // Refreshes the open dialog's subtitle only when the event matches its content: COURSES
        // for a course, WATCH_LATER for watch later, CURRICULUM for history and DOWNLOAD for
        // downloads.
        if (mContentProvider != null) {
            if (ContentProvider.getContentType() == ContentProvider.ContentType.COURSE && refreshType == ModelHandler.Refresh.COURSES) {
                onSubtitle();
            } else if (ContentProvider.getContentType() == ContentProvider.ContentType.WATCH_LATER && refreshType == ModelHandler.Refresh.WATCH_LATER) {
                onSubtitle();
            } else if (ContentProvider.getContentType() == ContentProvider.ContentType.HISTORY && refreshType == ModelHandler.Refresh.CURRICULUM) {
                onSubtitle();
            } else if (ContentProvider.getContentType() == ContentProvider.ContentType.DOWNLOADS && refreshType == ModelHandler.Refresh.DOWNLOAD) {
                onSubtitle();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Inner class
     */
    // ---------------------------------------------------------------------------------------------------------------------
    class CoursesAdapter extends RecyclerView.Adapter<CoursesAdapter.CourseViewHolder>
    {
        /**
         * Starts empty and is replaced by the session manager's course list on each update.
         */
        private List<Course> mCoursesList = new ArrayList<>();

        public void update() {
            // When the session manager is null, the previous list stays in place and only a
            // warning is logged.
            if (MainManager.getInstance().getSessionManager() != null) {
                mCoursesList = MainManager.getInstance().getSessionManager().getCoursesList();

                Log.d(TAG, "update " + mCoursesList.size() + " courses");
            } else {
                Log.w(TAG, "MainManager.getInstance().getSessionManager() == null");
            }
        }

        @Override
        public int getItemCount()
        {
            return mCoursesList.size();
        }

        public Course getItem(int position)
        {
            return mCoursesList.get(position);
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.course_item, viewGroup, false);
            CourseViewHolder courseViewHolder = new CourseViewHolder(itemView);

            // The first row created hides the empty message; nothing in this adapter shows it
            // again.
            if (mCourseEmptyTextView.getVisibility() == View.VISIBLE) {
                mCourseEmptyTextView.setVisibility(View.GONE);
            }

            return courseViewHolder;
        }

        @Override
        public void onBindViewHolder(CourseViewHolder courseViewHolder, final int position)
        {
            // The click opens the course dialog with the position captured at bind time as the
            // course index.
            final Course course = mCoursesList.get(position);
            courseViewHolder.mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeToCourse(course, position, ContentProvider.ContentType.COURSE);
                }
            });

            courseViewHolder.mImage.setBackgroundColor(course.getColor());
            courseViewHolder.mName.setText(course.getName());
            courseViewHolder.mPrefix.setText(course.getNameShortcut());

            String tmp;

            // Same singular and plural wording as changeToCourse.
            int countRecordings = course.getSessions().size();
            if (countRecordings == 1) {
                tmp = countRecordings + " recording";
            } else {
                tmp = countRecordings + " recordings";
            }

            courseViewHolder.mCountRecordings.setText(tmp);
            courseViewHolder.mUpdated.setText(course.getDateLastUpdate());
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
        }

        // -----------------------------------------------------------------------------------------------------------------
        class CourseViewHolder extends RecyclerView.ViewHolder
        {
            View mItem;
            ImageView mImage;
            TextView mName;
            TextView mPrefix;
            TextView mCountRecordings;
            TextView mUpdated;

            CourseViewHolder(View itemView)
            {
                super(itemView);

                mItem = itemView.findViewById(R.id.course_item);
                mImage = (ImageView)itemView.findViewById(R.id.course_image);
                mName = (TextView)itemView.findViewById(R.id.course_name);
                mPrefix = (TextView)itemView.findViewById(R.id.course_prefix);
                mCountRecordings = (TextView)itemView.findViewById(R.id.course_header_2);
                mUpdated = (TextView)itemView.findViewById(R.id.course_header_updated);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    public class MenuItem
    {
        /**
         * Read by MenuItemAdapter, which leaves hidden items out of the row count and skips them
         * when binding.
         */
        public boolean mIsVisible = true;
        int mImageId;
        String mTitle;
        int mHeaderColor;

        public MenuItem(int imageId, String title, int headerColor)
        {
            mImageId = imageId;
            mTitle = title;
            mHeaderColor = headerColor;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.UserListViewHolder>
    {
        private List<MenuItem> mMenuItems;

        public MenuItemAdapter(List<MenuItem> menuItems)
        {
            mMenuItems = menuItems;
        }

        @Override
        public int getItemCount()
        {
            // Subtracts hidden items among the first two entries, so the list must hold at least
            // two. Example: Active Now with Live Now hidden and Uploads shown gives 2 - 1 = 1; the
            // three user lists all shown give 3.
            int size = mMenuItems.size();

            if (!mMenuItems.get(0).mIsVisible) {
                size --;
            }

            if (!mMenuItems.get(1).mIsVisible) {
                size --;
            }

            return size;
        }

        public MenuItem getItem(int position)
        {
            return mMenuItems.get(position);
        }

        @Override
        public UserListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.userlist_item, viewGroup, false);

            return new UserListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(UserListViewHolder viewHolder, final int position_)
        {
            int position = position_;

            // Only the first row shows the top spacer.
            if (position == 0) {
                viewHolder.mView.findViewById(R.id.user_list_item_space).setVisibility(View.VISIBLE);
            }

            // skip a hidden item
            if (!mMenuItems.get(position).mIsVisible) {
                position ++;
            }

            // The row maps to the next item when its own item is hidden. Example: with Live Now
            // hidden, row 0 binds Uploads at index 1. Only one step forward is taken.
            final MenuItem menuItem = mMenuItems.get(position);
            final int realPosition = position;

            Log.d(TAG, "MenuItemAdapter onBindViewHolder " + position + ", " + menuItem.mTitle);

            // Rows are bound and made clickable only when the mapped item is visible.
            if (menuItem.mIsVisible) {
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "addOnItemTouchListener " + realPosition);

                        // Decides which list the item came from by identity with the entry at the
                        // same index in mActiveNowItems; any other item is treated as a user list
                        // entry.
                        if (mActiveNowItems.size() > realPosition &&
                                mActiveNowItems.get(realPosition) == menuItem) {
                            changeToActiveNow(menuItem, realPosition);
                        } else {
                            changeToMyList(menuItem, realPosition);
                        }
                    }
                });

                viewHolder.mImageView.setBackgroundResource(menuItem.mImageId);
                viewHolder.mTextView.setText(menuItem.mTitle);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
        }

        // -----------------------------------------------------------------------------------------------------------------
        public class UserListViewHolder extends RecyclerView.ViewHolder
        {
            View mView;
            ImageView mImageView;
            TextView mTextView;

            UserListViewHolder(View itemView)
            {
                super(itemView);

                mView = itemView.findViewById(R.id.user_list_item_layout);
                mImageView = (ImageView)itemView.findViewById(R.id.user_list_image);
                mTextView = (TextView)itemView.findViewById(R.id.user_list_title);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private enum EnumComeFromConnect
    {
        /**
         * The transitions between these values are made in onCreate, in the reveal listener and in
         * resetComeFromConnect.
         */
        FALSE,
        FIRST_TIME,
        NOT_FIRST_USE
    }

    // -----------------------------------------------------------------------------------------------------------------
    private class RecentlyAddedCallback implements SessionList.SessionCallback
    {
        /**
         * Caps the rows shown; the ordered list itself keeps every session, newest first.
         */
        private static final int RECENTLY_ADDED_MAX_SIZE = 20;

        private List<Session> mOrderSessionsList = new ArrayList<>();

        @Override
        public Course getCourseByPosition(int position)
        {
            // Finds the row's course from the session's course guid through the session manager.
            return MainManager.getInstance().getSessionManager().getCourse(mOrderSessionsList.get(position).getCourseGuid());
        }

        @Override
        public Session getSessionByPosition(int position)
        {
            return mOrderSessionsList.get(position);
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
        public String getName()
        {
            return "Recently Added";
        }

        @Override
        public int size()
        {
            int size;
            // The smaller of the list size and 20: 35 sessions show 20 rows, and 7 sessions show
            // 7.
            size = mOrderSessionsList.size() < RECENTLY_ADDED_MAX_SIZE ? mOrderSessionsList.size() : RECENTLY_ADDED_MAX_SIZE;

            // size also hides the empty message the first time it reports a non-zero count, so the
            // message goes away when the adapter first sees data.
            if (size != 0 && mRecentlyAddedEmptyTextView.getVisibility() == View.VISIBLE) {
                mRecentlyAddedEmptyTextView.setVisibility(View.GONE);
            }

            return size;
        }
    }
}
