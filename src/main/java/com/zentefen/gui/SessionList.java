/*
 * Shows an activity's sessions in a RecyclerView and handles playing, downloading and watch-later
 * marking for each row. SessionAdapter puts its header views first, then one row per session
 * supplied by a SessionCallback, and binds each row's click handlers. A tap on the image goes
 * through chooseChapter, which starts the video or slides player. A tap on the download button
 * runs bufferSession on a worker thread, which posts its result code to MyHandler so that
 * handleDownload reacts on the handler's thread. mDeleteSession is shared between the download
 * clicks, bufferSession and deleteSession, and it must be set before deleteSession runs.
 */
package com.zentefen.gui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Bookmark;
import com.zentefen.data.Chapter;
import com.zentefen.data.Course;
import com.zentefen.data.SearchResultItem;
import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.gui2.SearchableCursorWrapper;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.model.SessionManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.ImageLoader;
import com.zentefen.utilities.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SessionList {

    /**
     * Message code that bufferSession posts and MyHandler routes to handleDownload.
     */
    public static final int HANDLE_DOWNLOAD = 3;

    /**
     * Button names passed as analytics events through onFlurryEvent.
     */
    public static final String DOWNLOAD = "Download";
    public static final String REMOVED_WATCH_LATER = "Removed watch later";
    public static final String WATCH_LATER = "Watch later";
    /**
     * Log prefix; the trailing space separates it from the position number that follows.
     */
    public static final String POSITION = "position ";
    /**
     * Prefix added to a non-empty instructor name on regular rows, giving "Recorded by " plus the
     * name.
     */
    public static final String REDUCE_BY = "Recorded by ";

    public static final String TAG = "SessionList";


    /**
     * Values returned by SessionCallback.getType that choose how onBindViewHolder fills a row.
     * TYPE_BOOKMARK shows the bookmark sign and text. TYPE_SEARCH shows the hit and starts
     * playback at the hit time. TYPE_COURSE hides the course badge. TYPE_SEARCH_FIRST_TIME skips
     * image loading on phones.
     */
    public static final int TYPE_GENERAL = 0;
    public static final int TYPE_COURSE = 1;
    public static final int TYPE_BOOKMARK = 2;
    public static final int TYPE_SEARCH_FIRST_TIME = 3;
    public static final int TYPE_SEARCH = 4;

    /**
     * The session that deleteSession removes. It is set by a download-button tap on a session that
     * already has a file, by a tap on the progress bar, and by bufferSession when the download
     * center's add returns 0.
     */
    private Session mDeleteSession;
    /**
     * Every use of this view is guarded by a null check, so search features work only once it has
     * been assigned.
     */
    private SearchView mSearchView;

    /**
     * Upload bar views that showUploadBar updates; they must be assigned before that method is
     * called.
     */
    protected LinearLayout mUploadLayout;
    protected ProgressBar mUploadProgressBar;
    protected TextView mUploadTextView;


    /**
     * Handler() binds to the looper of the thread that constructs SessionList. Results from
     * bufferSession's worker thread are therefore delivered on that thread.
     */
    private Handler mHandler = new MyHandler(this);

    MainManager mMainManager;
    BaseActivity mActivity;
    protected SessionManager mSessionManager;
    SessionCallback mSessionCallback;
    private SessionDownloadCenter mSessionDownloadCenter;
    protected SessionAdapter mSessionAdapter;


    /**
     * Wires the list to the shared MainManager singletons and clears any leftover progress dialog.
     * It also adjusts the activity's orientation and task state.
     */
    public SessionList(BaseActivity activity, SessionCallback sessionCallback) {
        super();

        mActivity = activity;

        mMainManager = MainManager.getInstance();
        mSessionManager = mMainManager.getSessionManager();

        mSessionCallback = sessionCallback;
        mSessionDownloadCenter = SessionDownloadCenter.getInstance();

        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!Globals.isTablet())
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // An activity started with the "isBackground" extra set to true moves its task to the back
        // right away.
        if (mActivity.getIntent().getExtras() != null
                && mActivity.getIntent().getExtras().getBoolean("isBackground"))
            mActivity.moveTaskToBack(true);

        // setAdapter can replace this adapter; invalidateSessionAdapter always refreshes whichever
        // adapter is current.
        mSessionAdapter = new SessionAdapter();

        // Dismiss a progress dialog that is still shown
        if (mActivity.getDialog() != null && mActivity.getDialog() instanceof ProgressDialog) {
            mActivity.dismissFragmentDialog();
            Log.d(TAG, "dismissFragmentDialog");
        }

        // Fragment listeners are also told to dismiss their progress views, so no progress
        // indicator stays on screen.
        FragmentEventListener.Type fragmentId = FragmentEventListener.Type.DISMISS_PROGRESS;
        mMainManager.refreshFragmentListeners(fragmentId, null);
    }



    /**
     * Reacts to a download result code from bufferSession. 1 refreshes the rows so the progress
     * bar appears, and 0 opens the MEDIA_KEY dialog for the session that bufferSession stored. -1,
     * -2 and -3 report communication errors 21, 6 and 19 and refresh the rows so the button
     * returns to its idle state. Any other value does nothing.
     */
    private void handleDownload(int rc) {
        if (rc == 1) {// Start download
            mSessionAdapter.notifyDataSetChanged();
        } else if (rc == 0) {
            mActivity.showFragmentDialog(BaseActivity.MEDIA_KEY);
        } else {// Error
            if (rc == -1) {
                mActivity.onCommunicationError(21);
                invalidateSessionAdapter();
            } else if (rc == -2) {
                mActivity.onCommunicationError(6);
                invalidateSessionAdapter();
            } else if (rc == -3) {// Session url is empty
                mActivity.onCommunicationError(19);
                invalidateSessionAdapter();
            }
        }
    }


    /**
     * A null session manager makes the activity cancel all of its notifications and finish.
     * Otherwise the search suggestions are reattached and a garbage collection is requested.
     */
    public void onResume() {
        if (mSessionManager == null) {
            NotificationManager notificationManager = (NotificationManager) mActivity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            mActivity.finish();
        } else {
            if (mSearchView != null)
                activateSearch();
            System.gc();
        }
    }



    public void setAdapter(SessionAdapter adapter) {
        mSessionAdapter = adapter;
    }

    public SessionAdapter getSessionAdapter() {
        return mSessionAdapter;
    }

    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    /**
     * Connects the search view to this activity's searchable configuration and to a suggestion
     * adapter of recent searches. If loading the suggestions throws, the exception is logged and
     * the search view keeps working without suggestions.
     */
    private void activateSearch() {

        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));

        try {
            final CursorAdapter searchableCursorAdapter = loadRecently();
            mSearchView.setSuggestionsAdapter(searchableCursorAdapter);

            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // The adapter item is the suggestion cursor positioned at the tapped row, and
                    // column 1 holds the search word.
                    Cursor cursor = (Cursor) searchableCursorAdapter.getItem(position);

                    if (cursor.getCount() > 0) {
                        String word = cursor.getString(1);
                        // Submitting the query (true) fires a search intent, which is handled in
                        // onNewIntent.
                        mSearchView.setQuery(word, true);
                    }
                    // Returning true marks the click as handled, so SearchView does not run its
                    // own suggestion action.
                    return true;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu loadRecently", e);
        }
    }

    /**
     * Stores the new intent so that later getIntent calls return it. For ACTION_SEARCH it passes
     * the query to setSearch, then empties and unfocuses the search view.
     */
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        mActivity.setIntent(intent); // really save for next get and set Intent
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String searchString = intent.getStringExtra(SearchManager.QUERY);
            setSearch(searchString);
            // Close the search view
            if (mSearchView != null) {
                mSearchView.setQuery("", false);
                mSearchView.clearFocus();
            }
        }
    }

    /**
     * Builds a suggestion adapter from the recent searches with an empty query filter. On
     * CurriculumActivity it passes null for the course guid. Elsewhere it uses the guid of the
     * callback's course at position 0, so that lookup needs at least one session.
     */
    private CursorAdapter loadRecently() {

        String courseGuid = (mActivity instanceof CurriculumActivity) ? null : mSessionCallback.getCourseByPosition(0).getGuid();

        List<String> list = mMainManager.getSearchManager().getRecentlySearched(courseGuid);

        return new SearchableCursorWrapper.SearchableCursorAdapter(mActivity,
                SearchableCursorWrapper.getCursorByQuery(list, ""), list);
    }



    /**
     * Starts an empty search only when no dialog is showing, and returns whether it did so.
     */
    public boolean onSearchRequested() {
        boolean isOrigin = mActivity.getDialog() == null;
        if (isOrigin) {
            setSearch(null);
        }
        return isOrigin;
    }

    /**
     * Only logs here; setSearch is public and non-final, so a subclass can override it to run the
     * query.
     */
    public void setSearch(String searchString) {
        Log.d(TAG, "onSearch");
    }

    /**
     * After request code 11 returns on a tablet, the suggestion adapter is rebuilt from the
     * current recent-search list, the same way loadRecently builds it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 11 && Globals.isTablet() && mSearchView != null) {

            String courseGuid = (mActivity instanceof CurriculumActivity) ? null : mSessionCallback.getCourseByPosition(0).getGuid();

            List<String> list = mMainManager.getSearchManager().getRecentlySearched(courseGuid);

            CursorAdapter searchableCursorAdapter = new SearchableCursorWrapper.SearchableCursorAdapter(mActivity,
                    SearchableCursorWrapper.getCursorByQuery(list, ""), list);
            mSearchView.setSuggestionsAdapter(searchableCursorAdapter);
        }
    }

    /**
     * Lays out the header views first, then the sessions. An adapter position minus the header
     * count gives the session index: with 2 headers and 5 sessions there are 7 items, and position
     * 4 shows session 2.
     */
    public class SessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Header view types equal their positions, which are 0 or more, so -1 can never collide
         * with a header.
         */
        private static final int TYPE_ITEM = -1;


        /**
         * addHeaderView does not notify the adapter, so a header added after the list is shown
         * appears only on the next refresh.
         */
        private List<View> mHeaderViews = new ArrayList<View>();


        /**
         * One loader shared by all rows; the stub drawable is its placeholder image.
         */
        private ImageLoader imageLoader = new ImageLoader(R.drawable.stub);


        public void addHeaderView(View headerView) {
            mHeaderViews.add(headerView);
        }

        public int getCount() {
            return getItemCount();
        }

        @Override
        public int getItemCount() {
            int headerCounter = mHeaderViews.size();
            return headerCounter + mSessionCallback.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each header gets its own view type, equal to its position, so onCreateViewHolder can
            // pick that exact header view. With 2 headers, position 1 gives type 1 and position 2
            // gives TYPE_ITEM.
            return mHeaderViews.size() <= position ? TYPE_ITEM : position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder retValue;
            // A header's view type is its index into mHeaderViews, and that header view is wrapped
            // as it is.
            if (viewType != TYPE_ITEM) {
                retValue = new ViewHeader(mHeaderViews.get(viewType));
            } else {
                // Tablets inflate their own row layout. Both layouts must contain every id looked
                // up below, because bind uses those fields without null checks.
                int viewId = (Globals.isTablet() ? R.layout.session_tablet_unit : R.layout.session_unit);
                View view = LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false);
                retValue = new ViewSessionHolder(view);

                // Initialize all of find views for more Efficiency
                ViewSessionHolder viewSessionHolder = (ViewSessionHolder) retValue;
                viewSessionHolder.mBookmarkSignView1 = (ImageView) view.findViewById(R.id.BookmarkSignView1);
                viewSessionHolder.mRecordingObjectRaper1 = view.findViewById(R.id.RecordingObjectRapper1);
                viewSessionHolder.mRecordingTitleTextView1 = (TextView) view.findViewById(R.id.RecordingTitleTextView1);
                viewSessionHolder.mCourseViewedItem1 = (ImageView) view.findViewById(R.id.CourseImageView1);
                viewSessionHolder.mCourseNameTextView1 = (TextView) view.findViewById(R.id.CourseNameTextView1);
                viewSessionHolder.mExtraTextView1 = (TextView) view.findViewById(R.id.ExtraTextView1);
                viewSessionHolder.mInstructorNameTextView1 = (TextView) view.findViewById(R.id.InstructorNameTextView1);
                viewSessionHolder.mImageView1 = (ImageView) view.findViewById(R.id.SessionUnitImageView1);
                viewSessionHolder.mSessionPlayCircle1 = view.findViewById(R.id.SessionPlayCircle1);
                viewSessionHolder.mTextViewDuration1 = (TextView) view.findViewById(R.id.SessionDurationTextView1);
                viewSessionHolder.mLayout1 = (LinearLayout) view.findViewById(R.id.SessionUnit1);
                viewSessionHolder.mWatchLaterButton1 = (ImageButton) view.findViewById(R.id.ScheduleUnit1);
                viewSessionHolder.mDownloadButton1 = (ImageButton) view.findViewById(R.id.DownloadOption1);
                viewSessionHolder.mProgressBarDownload1 = (ProgressBar) view.findViewById(R.id.ProgressBarDownload1);
                viewSessionHolder.mSessionPaddingTopSpace1 = view.findViewById(R.id.SessionPaddingTopSpace1);
                viewSessionHolder.mSessionPaddingBottomSpace1 = view.findViewById(R.id.SessionPaddingBottomSpace1);
                viewSessionHolder.mRecordingSeparator1 = view.findViewById(R.id.RecordingSeparator1);
                viewSessionHolder.mSessionPaddingLeftSpace = view.findViewById(R.id.SessionPaddingLeftSpace);
            }
            return retValue;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Only session event should reach here.
            if (holder instanceof ViewHeader) {
                return;
            }

            position -= mHeaderViews.size();
            final int currentPosition = position;

            Course course = null;
            Session session = null;
            // True when there is no connection; rows that cannot play offline are then dimmed and
            // blocked.
            boolean loadDisable = ((ConnectivitySample.isConnected()) ? false : true);

            ViewSessionHolder viewSessionHolder1 = ((ViewSessionHolder) holder);

            // The top spacer appears only on the first session row. The separator is hidden on the
            // last row, and the bottom spacer is hidden on the last row on phones only.
            viewSessionHolder1.mSessionPaddingTopSpace1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            viewSessionHolder1.mRecordingSeparator1.setVisibility(position == mSessionCallback.size() - 1 ? View.GONE : View.VISIBLE);
            viewSessionHolder1.mSessionPaddingBottomSpace1.setVisibility((position == mSessionCallback.size() - 1 && !Globals
                    .isTablet()) ? View.GONE : View.VISIBLE);

            // If the data shrinks between getItemCount and this lookup, the exception leaves
            // session or course null and the row is hidden below.
            try {// Prevent case
                // that dataset change
                // between get count
                // and load item
                session = mSessionCallback.getSessionByPosition(currentPosition);
                course = mSessionCallback.getCourseByPosition(currentPosition);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, POSITION + position, e);
            }

            if (session != null && course != null) {
                final SessionFile sessionFile = mSessionDownloadCenter.getSessionFile(session.getUrl());

                // A session can play offline only when it has a file: a video needs the whole file
                // (isWhole), and a non-video needs a nonzero length. Any other case, including no
                // file, counts as not playable.
                final boolean sessionFileIsNotPlayable = ((sessionFile != null && ((session.isVideo() && sessionFile.isWhole()) || (!session
                        .isVideo() && sessionFile.length() != 0))) ? false : true);

                final Session sessionF = session;
                final Course courseF = course;

                viewSessionHolder1.mLayout1.setVisibility(View.VISIBLE);

                // Offline rows that cannot play are shown at half opacity without the play circle.
                if (loadDisable && sessionFileIsNotPlayable) {
                    viewSessionHolder1.mLayout1.setAlpha((float) 0.5);
                    viewSessionHolder1.mSessionPlayCircle1.setVisibility(View.INVISIBLE);
                } else {
                    viewSessionHolder1.mLayout1.setAlpha((float) 1.0);
                    viewSessionHolder1.mSessionPlayCircle1.setVisibility(View.VISIBLE);
                }

                // Idle tint for the download and watch-later buttons, which differs between
                // tablets and phones.
                final int backgroundColor = Globals.isTablet() ? R.color.recordingButtonsTint : R.color.gray2;

                viewSessionHolder1.mImageView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Log.d(TAG, "onClick1 " + currentPosition);

                        // Uses the connection state and file state captured at bind time, so a
                        // change after binding is seen only after the row is bound again.
                        if (loadDisable && sessionFileIsNotPlayable) {// Cannot
                            // play
                            Toast toast = null;
                            // A file entry that exists but cannot play yet gets a different
                            // message from a session that has no file at all.
                            if (sessionFile != null)// Download started but not playable offline
                                toast = Toast.makeText(mActivity, mActivity.getResources().getText(
                                        R.string.cannot_play_download_started_but_no_internet_connection),
                                        Toast.LENGTH_SHORT);
                            else
                                toast = Toast.makeText(mActivity,
                                        mActivity.getResources().getText(R.string.cannot_play_no_internet_connection),
                                        Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        int startTimeMsec = 0;

                        // Search rows start playback at the hit's session time; all other rows
                        // start at 0.
                        if (SessionList.this.mSessionCallback.getType() == SessionList.TYPE_SEARCH) {// search
                            // request
                            SearchResultItem searchResultItem = (SearchResultItem) SessionList.this.mSessionCallback
                                    .getData(currentPosition);
                            startTimeMsec = (int) searchResultItem.getSessionTime();
                        }

                        // chooseChapter returns false for slides, errors and missing data; the
                        // download button is then re-tinted to match whether a file exists.
                        boolean videoQuality = chooseChapter(courseF, sessionF, false, startTimeMsec);
                        if (!videoQuality) {
                            viewSessionHolder1.mDownloadButton1.setColorFilter(mActivity.getResources().getColor(
                                    sessionFile == null ? backgroundColor : R.color.download), PorterDuff.Mode.SRC_ATOP);
                        }

                    }
                });

                String sessionImageURL = null;

                // Bookmark rows show the bookmark text as the title and "Recording: title(time)"
                // below it, and hide both buttons. The sign is blue when the auth status is 2,
                // otherwise yellow when the type status is 2, otherwise red.
                if (SessionList.this.mSessionCallback.getType() == TYPE_BOOKMARK) {// Bookmark
                    viewSessionHolder1.mBookmarkSignView1.setVisibility(View.VISIBLE);

                    int bookMarkSing;
                    // Change bookMark sing
                    Bookmark bookmark = (Bookmark) SessionList.this.mSessionCallback.getData(currentPosition);
                    if (bookmark.getStatusAuth() == 2)
                        bookMarkSing = R.drawable.bookmark_sign_blue;
                    else if (bookmark.getStatusType() == 2)
                        bookMarkSing = R.drawable.bookmark_sign_yellow;
                    else
                        bookMarkSing = R.drawable.bookmark_sign_red;

                    viewSessionHolder1.mBookmarkSignView1.setBackgroundResource(bookMarkSing);
                    viewSessionHolder1.mRecordingTitleTextView1.setText(Globals.fromHtml(bookmark.getText()));
                    viewSessionHolder1.mInstructorNameTextView1.setText("Recording: "
                            + Globals.fromHtml(session.getTitle()) + "("
                            + Globals.intForTime(bookmark.getRealTime()) + ")");
                    viewSessionHolder1.mWatchLaterButton1.setVisibility(View.GONE);
                    viewSessionHolder1.mDownloadButton1.setVisibility(View.GONE);

                    // The thumbnail comes from the chapter playing at the bookmark's time.
                    sessionImageURL = getChapterURLByPosition(session, bookmark.getRealTime());
                }

                // Search rows show the session title, the hit title in the extra line, and the
                // stream name, followed by " at " and the time when the hit type includes a time.
                if (SessionList.this.mSessionCallback.getType() == TYPE_SEARCH) {
                    viewSessionHolder1.mRecordingTitleTextView1.setText((session.getTitle()));

                    SearchResultItem searchResultItem = (SearchResultItem) SessionList.this.mSessionCallback
                            .getData(currentPosition);
                    viewSessionHolder1.mExtraTextView1.setText(searchResultItem.getTitle());
                    viewSessionHolder1.mExtraTextView1.setVisibility(View.VISIBLE);

                    // Round the milliseconds to the nearest second
                    String desTime = Globals
                            .secondsForTimeFormat((searchResultItem.getSessionTime() + 500L) / 1000);
                    desTime = searchResultItem.isTypeIncludeTime() ? searchResultItem.getSrcStreamName() + " at " + desTime
                            : searchResultItem.getSrcStreamName();
                    viewSessionHolder1.mInstructorNameTextView1.setText(desTime);

                    sessionImageURL = getChapterURLByPosition(session, searchResultItem.getSessionTime());

                } else if (SessionList.this.mSessionCallback.getType() != TYPE_BOOKMARK) {// Regular
                    viewSessionHolder1.mRecordingTitleTextView1.setText((session.getTitle()));
                    String instructorName = (session.getInstructorName());

                    instructorName = (instructorName.isEmpty()) ? "" : REDUCE_BY + instructorName;

                    String dateCreated = session.getDateCreated();
                    dateCreated = (dateCreated.isEmpty()) ? "" : " on " + dateCreated;

                    if ((instructorName + dateCreated).isEmpty())
                        viewSessionHolder1.mInstructorNameTextView1.setVisibility(View.GONE);
                    else {
                        viewSessionHolder1.mInstructorNameTextView1.setVisibility(View.VISIBLE);
                        viewSessionHolder1.mInstructorNameTextView1.setText(instructorName + dateCreated);
                    }

                    sessionImageURL = session.getKeyFrameURL(true);
                }

                // Course-type rows hide the course badge and give the title wrapper a 20 dp right
                // margin, converted with the system density: at density 2.0 that is 40 px. The new
                // params replace any layout params the wrapper had.
                if (SessionList.this.mSessionCallback.getType() == TYPE_COURSE) {
                    viewSessionHolder1.mCourseViewedItem1.setVisibility(View.GONE);

                    // relocate layout
                    RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relParam1.setMargins(
                            0,
                            0,
                            (int) (20.0f * Resources.getSystem().getDisplayMetrics().density),
                            0);
                    viewSessionHolder1.mRecordingObjectRaper1.setLayoutParams(relParam1);

                } else {
                    // The other types show the course's short name and tint the badge background
                    // with the course color, except when the color is 0.
                    viewSessionHolder1.mCourseNameTextView1.setText(course.getNameShortcut());
                    if (course.getColor() != 0) {
                        Drawable drawable = viewSessionHolder1.mCourseViewedItem1.getBackground();
                        drawable.setColorFilter(course.getColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                }

                // Images load only for a non-empty URL. Tablets always load them. Phones load them
                // plainly for course rows, pass the activity and 100 for other rows, and load
                // nothing for TYPE_SEARCH_FIRST_TIME.
                if (sessionImageURL != null && !sessionImageURL.isEmpty())// Image
                    // exist
                    // on
                    // server
                    if (Globals.isTablet())
                        imageLoader.displayImage(sessionImageURL, viewSessionHolder1.mImageView1);
                    else {
                        if (SessionList.this.mSessionCallback.getType() == TYPE_COURSE)
                            imageLoader.displayImage(sessionImageURL, viewSessionHolder1.mImageView1);
                        else if (SessionList.this.mSessionCallback.getType() != TYPE_SEARCH_FIRST_TIME)
                            imageLoader.displayImage(sessionImageURL, viewSessionHolder1.mImageView1, mActivity,
                                    100);
                    }

                // The duration is in seconds and is formatted by Globals.secondsForTimeFormat.
                int duration1 = session.getDuration();

                viewSessionHolder1.mTextViewDuration1.setText(Globals.secondsForTimeFormat(duration1));

                // setColor
                final ImageButton sessionUnitButton = viewSessionHolder1.mDownloadButton1;
                // The button takes the download color when the session has a file entry, and the
                // idle color otherwise.
                sessionUnitButton.setColorFilter(
                        mActivity.getResources().getColor(sessionFile == null ? backgroundColor : R.color.download),
                        PorterDuff.Mode.SRC_ATOP);

                final ProgressBar progressBarDownload1 = viewSessionHolder1.mProgressBarDownload1;
                // With no entry, or at 100 percent or more, the download button shows. Otherwise
                // the progress bar replaces it, and its secondary progress follows the percentage,
                // raised from 0 to 1.
                if (sessionFile == null || sessionFile.getPercent() >= 100) {
                    sessionUnitButton.setVisibility(View.VISIBLE);
                    progressBarDownload1.setVisibility(View.GONE);
                    progressBarDownload1.setSecondaryProgress(1);
                } else {
                    sessionUnitButton.setVisibility(View.INVISIBLE);
                    progressBarDownload1.setVisibility(View.VISIBLE);
                    int progress = sessionFile.getPercent();
                    if (progress == 0)// progressBar avoid secondaryProgress == 0
                        progress = 1;
                    progressBarDownload1.setSecondaryProgress(progress);
                    Log.d(TAG, "progress " + session.getGuid() + " to " + sessionFile.getPercent());

                }

                // Checks the download center again at click time instead of using the file
                // captured at bind time, so a download started after binding leads to the delete
                // path. With no entry, the row switches to the progress bar, bufferSession starts,
                // and a toast and an analytics event follow.
                sessionUnitButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mSessionDownloadCenter.getSessionFile(sessionF.getUrl()) == null) {// Not downloaded yet, start download
                            sessionUnitButton.setColorFilter(mActivity.getResources().getColor(R.color.download),
                                    PorterDuff.Mode.SRC_ATOP);
                            sessionUnitButton.setVisibility(View.GONE);
                            progressBarDownload1.setVisibility(View.VISIBLE);

                            bufferSession(currentPosition);

                            Toast toast = Toast.makeText(mActivity,
                                    mActivity.getResources().getText(R.string.download_recording), Toast.LENGTH_SHORT);
                            toast.show();

                            onFlurryEvent(DOWNLOAD, mSessionCallback.getName());

                        } else {// delete
                            // Save the data for delete.
                            mDeleteSession = sessionF;

                            mActivity.showFragmentDialog(BaseActivity.MEDIA_KEY);
                        }
                    }
                });

                // A tap on the progress bar always takes the delete path, storing the session and
                // opening the MEDIA_KEY dialog.
                progressBarDownload1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Save the data for delete.
                        mDeleteSession = sessionF;

                        mActivity.showFragmentDialog(BaseActivity.MEDIA_KEY);
                    }
                });

                final int defaultColor = backgroundColor;

                final ImageButton watchLaterButton = viewSessionHolder1.mWatchLaterButton1;
                // The tint shows the watch-later state at bind time.
                watchLaterButton.setColorFilter(mActivity.getResources()
                        .getColor((session.isWatchLater()) ? R.color.watch_later : backgroundColor), PorterDuff.Mode.SRC_ATOP);

                watchLaterButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The toggle reads the session's current flag at click time. It adds or
                        // removes the session through the WatchLaterManager, re-tints the button,
                        // and shows a toast and an analytics event.
                        if (!sessionF.isWatchLater()) {
                            MainManager.getInstance().getWatchLaterManager()

                                    .addWatchLater(sessionF);
                            watchLaterButton.setColorFilter(
                                    mActivity.getResources().getColor(R.color.watch_later), PorterDuff.Mode.SRC_ATOP);
                            Toast toast = Toast.makeText(mActivity,
                                    mActivity.getResources().getText(R.string.Add_Watch_Later), Toast.LENGTH_SHORT);
                            toast.show();

                            onFlurryEvent(WATCH_LATER, mSessionCallback.getName());
                        } else {
                            MainManager.getInstance().getWatchLaterManager().deleteWatchLater(sessionF);
                            watchLaterButton.setColorFilter(mActivity.getResources().getColor(defaultColor), PorterDuff.Mode.SRC_ATOP);
                            Toast toast = Toast.makeText(mActivity,
                                    mActivity.getResources().getText(R.string.Remove_Watch_Later), Toast.LENGTH_SHORT);
                            toast.show();

                            onFlurryEvent(REMOVED_WATCH_LATER, mSessionCallback.getName());
                        }
                        // Refreshes the GUI and the fragment listeners so that other watch-later
                        // views pick up the change.
                        mMainManager.getInfostructure().refreshGui(ModelHandler.Refresh.WATCH_LATER, null);
                        FragmentEventListener.Type fragmentId = FragmentEventListener.Type.WATCH_LATER;
                        mMainManager.refreshFragmentListeners(fragmentId, null);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the row's space while hiding content the row
                // has no data for.
                viewSessionHolder1.mLayout1.setVisibility(View.INVISIBLE);
                Log.w(TAG, "1no session or course at position " + position + ", session1 " + session);
            }

            // Computed once per holder. The size is based on the current image drawable, or
            // 266x149 when there is none. A left spacer width of -1 (MATCH_PARENT) counts as 20.
            // Width = screen width − 2×left − 20, and height keeps the image's aspect ratio.
            // Example: 1080 px screen, left 20 → width 1020, height 1020×149/266 = 571.
            if (viewSessionHolder1.layoutParamsF == null) {// Based on image to
                // calculate size
                Drawable drawable = viewSessionHolder1.mImageView1.getDrawable();
                int imageHeight = drawable != null ? drawable.getIntrinsicHeight() : 149;
                int imageWidth = drawable != null ? drawable.getIntrinsicWidth() : 266;
                int leftSpaceWidth = viewSessionHolder1.mSessionPaddingLeftSpace.getLayoutParams().width;
                leftSpaceWidth = (leftSpaceWidth == -1) ? 20 : leftSpaceWidth;
                Point size = new Point();
                mActivity.getWindowManager().getDefaultDisplay().getSize(size); // Need
                // API
                // >=
                // 13
                int sessionWidth = (size.x - leftSpaceWidth * 2 - 20);
                viewSessionHolder1.layoutParamsF = new FrameLayout.LayoutParams(sessionWidth, sessionWidth * imageHeight
                        / imageWidth);
                viewSessionHolder1.layoutParamsL = new LinearLayout.LayoutParams(sessionWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            Log.d(TAG, POSITION + position + (course == null ? "" : ", course Name " + course.getName())
                    + (session == null ? "" : ", session title " + session.getTitle()));

        }

        /**
         * Returns the image of the last chapter that starts at or before time, comparing time
         * directly with chapter timestamps, so the chapters must be in ascending order. For
         * chapters at 0, 60000 and 120000, time 90000 gives the second chapter's image. Time
         * 130000 leaves the loop, so it returns the key frame, as does a session with no chapters.
         * A time before the first chapter returns the first chapter's image.
         */
        private String getChapterURLByPosition(Session session, long time) {
            if (session.getChapters().size() == 0)
                return session.getKeyFrameURL(true);

            Chapter chapterPrev = session.getChapter(0);
            for (Chapter chapter : session.getChapters()) {
                if (chapter.getTimeStamp() > time)
                    return chapterPrev.getImageURL();
                chapterPrev = chapter;
            }

            return session.getKeyFrameURL(true);
        }


        /**
         * Holder that wraps a caller-supplied header view without binding anything to it.
         */
        public class ViewHeader extends RecyclerView.ViewHolder {

            public ViewHeader(View itemView) {
                super(itemView);
            }
        }


        /**
         * Holds the row's views, which onCreateViewHolder looks up once. The two layout-params
         * fields start null and are filled on the first bind.
         */
        public class ViewSessionHolder extends RecyclerView.ViewHolder {

            LinearLayout.LayoutParams layoutParamsL;
            FrameLayout.LayoutParams layoutParamsF;

            View mSessionPaddingTopSpace1;

            ImageView mBookmarkSignView1;
            View mRecordingObjectRaper1;
            TextView mRecordingTitleTextView1;
            ImageView mCourseViewedItem1;
            TextView mCourseNameTextView1;
            TextView mExtraTextView1;
            TextView mInstructorNameTextView1;
            ImageView mImageView1;
            View mSessionPlayCircle1;
            TextView mTextViewDuration1;
            ImageButton mWatchLaterButton1;
            ImageButton mDownloadButton1;
            LinearLayout mLayout1;

            ProgressBar mProgressBarDownload1;

            View mSessionPaddingBottomSpace1;

            View mRecordingSeparator1;

            View mSessionPaddingLeftSpace;

            public ViewSessionHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Keeps only a weak reference, so pending messages do not hold SessionList in memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SessionList> mSessionList;

        public MyHandler(SessionList activity) {
            mSessionList = new WeakReference<SessionList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case HANDLE_DOWNLOAD:
                    mSessionList.get().handleDownload((Integer) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Forwards an analytics event with the button name, an empty middle argument and the list
     * name.
     */
    private void onFlurryEvent(String button, String sessionName) {
        Globals.onFlurryEvent(button, "", sessionName);
    }

    /**
     * Returns true only when a video player is started. Slides sessions start SlidesPlayerActivity
     * and return false. An empty URL reports error 19 and refreshes the list, and a missing course
     * or session reports error 20; both return false.
     */
    protected boolean chooseChapter(Course course, Session session, boolean sync, int startTimeMsec) {
        boolean videoQuality = true;
        if (session != null && course != null) {

            String sessionplaySlide = session.getUrl();

            if (sessionplaySlide.isEmpty()) {
                Log.i(TAG, "url.isEmpty");
                mActivity.onCommunicationError(19);
                invalidateSessionAdapter();
                videoQuality = false;
            } else {
                Log.d(TAG, "SlidePlay " + sessionplaySlide + ", startTimeMsec " + startTimeMsec + ", course "
                        + course.getGuid() + ", session " + session.getGuid());

                // The player is told to buffer locally only when the whole file has been
                // downloaded.
                boolean buffer = false;
                SessionFile sessionFile = mSessionDownloadCenter.getSessionFile(sessionplaySlide);
                if (sessionFile != null && sessionFile.isWhole())
                    buffer = true;

                Intent intent;

                if (session.isVideo()) {
                    intent = new Intent(mActivity, VideoPlayerActivity.class);
                    // The run counter is reset before each video launch.
                    VideoPlayerActivity.resetRunCounter();
                } else {
                    intent = new Intent(mActivity, SlidesPlayerActivity.class);
                    videoQuality = false;
                }

                intent.putExtra("url", sessionplaySlide);
                intent.putExtra("startTimeMsec", startTimeMsec);
                intent.putExtra("courseGuid", course.getGuid());
                intent.putExtra("sessionGuid", session.getGuid());
                intent.putExtra("buffer", buffer);
                intent.putExtra("is webcast", sync);
                // Request code 21; sync is passed as "is webcast" and marks the analytics event as
                // "Webcast" instead of the list name.
                mActivity.startActivityForResult(intent, 21);
                mActivity.overridePendingTransition(R.anim.enter, R.anim.exit);

                onFlurryEvent("Play", (sync) ? "Webcast" : (mSessionCallback == null ? "" : mSessionCallback.getName()));
            }
        } else {
            Log.w(TAG, "course " + course + ", session " + session);
            mActivity.onCommunicationError(20);
            videoQuality = false;
        }
        return videoQuality;
    }

    /**
     * Rebinds every row, so the buttons, progress bars and dimming are recomputed from the current
     * state.
     */
    protected void invalidateSessionAdapter() {
        mSessionAdapter.notifyDataSetChanged();
    }

    /**
     * Data source for the list; positions are session indexes, not counting headers.
     * onBindViewHolder casts getData to Bookmark for TYPE_BOOKMARK and to SearchResultItem for
     * TYPE_SEARCH, so implementations must return those types.
     */
    interface SessionCallback {
        int size();

        Object getData(int titlePosition);

        Course getCourseByPosition(int position);

        Session getSessionByPosition(int position);

        int getType();

        String getName();
    }

    /**
     * Adds the session's download on a new thread, then posts the result code to mHandler, so
     * handleDownload reacts on the handler's thread. The session is looked up by position when the
     * thread runs. An empty URL gives -3 without calling the download center.
     */
    protected void bufferSession(final int position) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                int rc;
                Session session = mSessionCallback.getSessionByPosition(position);
                String sessionguid = session.getGuid();
                Log.d(TAG, "download " + position + ", session guid " + sessionguid);
                if (session.getUrl().isEmpty()) {
                    rc = -3;
                } else {
                    // Adds are serialized on the activity object. When the result is 0, the
                    // session is stored for the MEDIA_KEY dialog that handleDownload opens.
                    synchronized (mActivity) {
                        rc = mSessionDownloadCenter.add(session.getUrl(), sessionguid, false);
                        if (rc == 0)
                            mDeleteSession = session;
                    }
                }
                if (rc == 1) {
                    SessionFile sessionFile = mSessionDownloadCenter.getSessionFile(session.getUrl());
                    if (sessionFile != null)
                        Log.i(TAG, "download " + position + " started");
                } else
                    Log.i(TAG, "fail download " + session.getUrl() + ", rc " + rc);
                Message m = new Message();
                m.what = HANDLE_DOWNLOAD;
                m.obj = rc;
                mHandler.sendMessage(m);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Removes the stored session's file through the download center and records an analytics
     * event; mDeleteSession must be set first.
     */
    protected void deleteSession() {
        mSessionDownloadCenter.delete(mDeleteSession.getUrl());

        onFlurryEvent("Delete offline copy", mSessionCallback.getName());
    }


    /**
     * Hides the bar when there are no uploads. Otherwise it shows "one item" or "n items
     * uploading" and fills the progress bar by sent parts out of segments: 2 of 3 segments fills
     * two thirds. The maximum is changed only when the segment count changes, and a part value of
     * -1 shows as 0.
     */
    protected void showUploadBar() {

        int counter = mMainManager.getRecorderRecordsManager().getCount();
        if (counter == 0)// No uploads
            mUploadLayout.setVisibility(View.GONE);
        else {
            mUploadLayout.setVisibility(View.VISIBLE);

            // Title of upload bar
            if (counter == 1) {
                mUploadTextView.setText(R.string.one_item_uploading);
            } else {
                mUploadTextView.setText(counter + " " + mActivity.getResources().getString(R.string.items_uploading));
            }

            // Progress of uploading
            int progress = mMainManager.getRecorderUploaderManager().getSendPart();
            int segmentNumbers = mMainManager.getRecorderUploaderManager().getNumberOfSegments();

            if (mUploadProgressBar.getMax() != segmentNumbers) {
                mUploadProgressBar.setMax(segmentNumbers);
            }
            mUploadProgressBar.setProgress((progress != -1) ? progress : 0);

            Log.i(TAG, "show upload for " + mMainManager.getRecorderUploaderManager().getTitle()
                    + ", numberOfSegments " + segmentNumbers + ", progress " + progress);
        }
    }
}
