/*
 * Shows the recordings menu (My Courses, Watch Later, History, Downloaded, and the Live Now and
 * Uploading entries), either alone or as the header row of a list of the most recently created
 * sessions, and keeps it current through refresh events. onCreate fills the menu adapter and the
 * two dialog adapters and works out whether this is the first view after a connect. onCreateView
 * picks a layout from that state and from the recently-added count, and on the first view after a
 * connect it lays out a cover and runs a scale animation. refresh then updates the menu, the list
 * and the webcast and upload dialogs for each event type. A COURSES event can replace this
 * fragment with a new instance so the layout is chosen again.
 */
package com.zentefen.gui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.RecorderRecordsManager;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordingsOptionsFragment extends Fragment implements FragmentEventListener {

	private static final String TAG = "RecordingsOptionsFragment";

	/**
	 * These values are indexes into the option list in the order populateRecordingsList adds them:
	 * 0 My Courses, 1 Public Courses, 2 Watch Later, 3 History, 4 Downloaded, 5 the break row, 6
	 * the Active Now header, 7 Live Now, 8 Uploading. getRealId returns these indexes and
	 * setActive takes them, so adding or reordering options means changing these constants too.
	 */
	public static final long TAB_COURSES = 0;
	public static final long TAB_PUBLIC_COURSES = 1;
	public static final long TAB_WATCH_LATER = 2;
	public static final long TAB_HISTORY = 3;
	public static final long TAB_DOWNLOAD = 4;
	public static final long TAB_WEBCAST = 7;
	public static final long TAB_UPLOAD = 8;

	private Activity mActivity;
	private RecordingsAdapter mRecordingsAdapter;
	private RecentlyAddedCallback mRecentlyAddedCallback;
	private SessionList mRecentlyAddedSessionsList;

	private ViewGroup mCoverView;
	private ImageView mTopImageView;
	private ImageView mLeftImageView;
	private ImageView mCenterImageView;
	private Animation mExposeAnimation;
	private ListView mRecordingsListView;

	/**
	 * Set when onCreateView built the recently-added list layout, so a COURSES event updates that
	 * list in place instead of replacing the fragment.
	 */
	private boolean mIsLoadRecentlyList = false;
	/**
	 * Set on the UI thread when the expose animation starts and cleared when it ends, and polled
	 * by the background thread started in refresh(COURSES), hence volatile.
	 */
	private volatile boolean mAnimated = false;
	/**
	 * Stops a second COURSES event from starting another replacement thread while one is still
	 * waiting.
	 */
	private boolean mIsWaitForTransaction = false;
	/**
	 * Set by every COURSES event and read when the animation ends, to decide whether the refresh
	 * spinner still needs to be shown.
	 */
	private boolean mIsReceiveCourseEvent = false;
	//courses were already loaded before the expose animation started
	private boolean mIsReceiveCourseEventBeforeStarted = false;

	/**
	 * The webcast adapter lists the webcast sessions of every course, and the upload adapter lists
	 * pending recorder records with their send percentage.
	 */
	private static DialogRecordingsAdapter mDialogWebcastAdapter;
	private static DialogRecordingsAdapter mDialogUploadAdapter;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Static, so it survives from one fragment instance to the next: FIRST_TIME marks only the
	 * first view built after an intent flagged with "connect".
	 */
	private static EnumComeFromConnect sEnumComeFromConnect = EnumComeFromConnect.FALSE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = getActivity();

		this.mRecordingsAdapter = new RecordingsAdapter(this.mActivity);

		// Both dialog adapters are static. They are built together with the current Activity and
		// shared by later instances of this fragment while that Activity lives.
		if(mDialogWebcastAdapter == null || mDialogWebcastAdapter.mContext != this.mActivity) {
			mDialogWebcastAdapter = new DialogRecordingsAdapter(this.mActivity, false);
			mDialogUploadAdapter = new DialogRecordingsAdapter(this.mActivity, true);
		}
		// Must run after the dialog adapters exist, because updateWebcast and updateUpload clear
		// and refill them.
		populateRecordingsList();

		//RecentlyAdded
		mRecentlyAddedCallback = new RecentlyAddedCallback();
		mRecentlyAddedSessionsList = new SessionList((BaseActivity)this.mActivity, mRecentlyAddedCallback);

		// Trace of the three cases: without the "connect" flag the state goes to FALSE; with the
		// flag and a prior state of FALSE it goes to FIRST_TIME; with the flag and any other prior
		// state it goes to NOT_FIRST_USE. onDestroyView clears the flag, so a later recreation
		// resets to FALSE. The launching intent must carry extras.
		boolean isConnect = mActivity.getIntent().getExtras().getBoolean("connect");
		if(!isConnect){
			sEnumComeFromConnect = EnumComeFromConnect.FALSE;
		}
		else if (sEnumComeFromConnect == EnumComeFromConnect.FALSE){
			sEnumComeFromConnect = EnumComeFromConnect.FIRST_TIME;
		}
		else
			sEnumComeFromConnect = EnumComeFromConnect.NOT_FIRST_USE;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		ActionBar actionBar = ((AppCompatActivity)this.mActivity).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.Recordings);

		// When courses are already loaded on the first view after a connect, no COURSES event may
		// come during the animation, so this flag makes the end of the animation call
		// refresh(COURSES) itself.
		if(MainManager.getInstance().getSessionManager().getCoursesList().size() !=0 && sEnumComeFromConnect.equals(EnumComeFromConnect.FIRST_TIME))
			mIsReceiveCourseEventBeforeStarted = true;

		//update the event listener
		MainManager.getInstance().addFragmentListener(this);

		SessionList.SessionAdapter sessionAdapter = mRecentlyAddedSessionsList.getSessionAdapter();

		MainManager.getInstance().getmMobileConfigurationManager().getMobileConfig();

		// Fills the callback's ordered session list before sessionAdapter.getCount() is read
		// below.
		updateRecentlyAddedSessionsList();

		View rapperView;
		boolean isHeaderView = true;
		// When true, recordings_swipe_view is inflated and returned as is. When false,
		// recordings_view is inflated and later attached as the header of the recently-added
		// RecyclerView.
		if(sessionAdapter.getCount() == 0 || mAnimated || sEnumComeFromConnect.equals(EnumComeFromConnect.FIRST_TIME))
			isHeaderView = true;
		else
			isHeaderView = false;

		rapperView = inflater.inflate(isHeaderView ? R.layout.recordings_swipe_view : R.layout.recordings_view, container, false);


		mRecordingsListView = (ListView) rapperView.findViewById(R.id.RecordingsOptionList);
		mRecordingsListView.setAdapter(mRecordingsAdapter);
		// Fixes the list height to the sum of its rows, so every option shows without the list
		// scrolling on its own.
		setDynamicHeight(mRecordingsListView, mRecordingsAdapter);

		mRecordingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				// The clicked position counts only visible rows, so it is mapped back to an option
				// index before being compared with the TAB constants. For example, with Public
				// Courses hidden, visible row 1 maps to 2, Watch Later.
				long realPosition = mRecordingsAdapter.getRealId(position);
				Log.d(TAG,"List.onItemClick "+ realPosition);
				if(realPosition == TAB_COURSES)
					((CurriculumActivity)mActivity).activateInsideFragment( new MyCoursesFragment(), "RECORDINGS");

				else if(realPosition == TAB_WATCH_LATER)
					((CurriculumActivity)mActivity).activateInsideFragment( new WatchLaterFragment(), "RECORDINGS");

				else if(realPosition == TAB_HISTORY)
					((CurriculumActivity)mActivity).activateInsideFragment( new HistoryFragment(), "RECORDINGS");

				else if(realPosition == TAB_DOWNLOAD)
					((CurriculumActivity)mActivity).activateInsideFragment( new DownloadedFragment(), "RECORDINGS");
				// Webcast and upload entries open a dialog through the activity, using the shared
				// static adapters, instead of a nested fragment.
				if(realPosition == TAB_WEBCAST) {
					((BaseActivity) mActivity).setDialogAdapter(mDialogWebcastAdapter);
					((BaseActivity) mActivity).showFragmentDialog(BaseActivity.WEBCAST_KEY);
				}
				else if(realPosition == TAB_UPLOAD) {
					((BaseActivity) mActivity).setDialogAdapter(mDialogUploadAdapter);
					((BaseActivity) mActivity).showFragmentDialog(BaseActivity.UPLOAD_KEY);
				}
			}
		});

		// The state is advanced at once, so any further view built during the same connect skips
		// the cover.
		if(sEnumComeFromConnect.equals(EnumComeFromConnect.FIRST_TIME)) {
			sEnumComeFromConnect = EnumComeFromConnect.NOT_FIRST_USE;
			mCoverView = (ViewGroup) rapperView.findViewById(R.id.coverView);
			mTopImageView = (ImageView) rapperView.findViewById(R.id.imageViewTop);
			mLeftImageView = (ImageView) rapperView.findViewById(R.id.imageViewLeft);
			mCenterImageView = (ImageView) rapperView.findViewById(R.id.imageViewCenter);
			// Two layout passes are used. The first gives the cover's size and window position so
			// the top and left images can be sized. The second, after applyTo has changed the
			// constraints, starts the animation. Each listener removes itself, so each runs once.
			mCenterImageView.
					getViewTreeObserver().
					addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							mCenterImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							int container_width = mCoverView.getWidth();
							int container_height = mCoverView.getHeight();
							int[] container_location = new int[2];
							mCoverView.getLocationInWindow(container_location);

							ConstraintSet set = new ConstraintSet();
							// V_top and V_left are treated as window coordinates. Subtracting the
							// cover's window position turns them into sizes inside the cover; for
							// example, V_top 400 with the cover at y 150 gives the top image a
							// height of 250.
							int V_top = mActivity.getIntent().getExtras().getInt("V_top");
							V_top -= container_location[1];
							set.constrainHeight(mTopImageView.getId(), V_top);
							set.constrainMaxHeight(mTopImageView.getId(), V_top);
							set.constrainWidth(mTopImageView.getId(), container_width);
							set.constrainMaxWidth(mTopImageView.getId(), container_width);
							int V_left = mActivity.getIntent().getExtras().getInt("V_left");
							V_left -= container_location[0];
							set.constrainWidth(mLeftImageView.getId(), V_left);
							set.constrainMaxWidth(mLeftImageView.getId(), V_left);
							set.constrainHeight(mLeftImageView.getId(), container_height);
							set.constrainMaxHeight(mLeftImageView.getId(), container_height);
							set.applyTo((ConstraintLayout) mCoverView);

							mCenterImageView.
									getViewTreeObserver().
									addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

										@SuppressWarnings("deprecation")
										@Override
										public void onGlobalLayout() {
											mCenterImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

											// mExposeAnimation is assigned just below, before any
											// layout pass can run. The mAnimated check keeps the
											// animation from starting twice.
											if(!mAnimated && mExposeAnimation != null) {
												doExposeAnimation();
												mAnimated = true;
											}
										}
									});
						}
					});
			mCoverView.setVisibility(View.VISIBLE);
			// Only the fact that this is non-null is used later: it marks that the cover path was
			// taken. The animation itself is run by doExposeAnimation with an animator.
			mExposeAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.expose_screen);
		}

		View rapperViewWithSwipe;
		// Each of the three conditions implies isHeaderView, so this branch runs exactly when
		// recordings_swipe_view was inflated and rapperView already holds the SwipeRefreshLayout.
		if(sessionAdapter.getCount() == 0 || mExposeAnimation !=null || isHeaderView){
			Log.i(TAG,"sessionAdapter.getCount() == 0 || mAnimated || isComeFromConnect "+sessionAdapter.getCount() + ", " + mAnimated + ", " + isHeaderView);
			mSwipeRefreshLayout = (SwipeRefreshLayout)
					rapperView.findViewById(R.id.recordingsRapperView);
			mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
			mSwipeRefreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							Log.d(TAG, "scroll up ask to refresh data");
							// When connected, the curriculum request and a session event are
							// started, and a later DISMISS_PROGRESS event stops the spinner. When
							// offline, the spinner is dismissed at once.
							if (ConnectivitySample.isConnected()) {
								MainManager.getInstance().getCurriculumManager().send();
								SessionActivity.doSessionEvent(true);
								CurriculumActivity.setRefreshing(true);
							} else
								refresh(Type.DISMISS_PROGRESS, null);
						}
					}
			);
			rapperViewWithSwipe = rapperView;
			// Without the cover and with no courses yet, the spinner is shown. It is posted so it
			// runs after the view has been attached.
			if(mExposeAnimation == null && MainManager.getInstance().getSessionManager().getCoursesList().size() == 0)
				mSwipeRefreshLayout.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
						CurriculumActivity.setRefreshing(true);
					}
				});
		}
		else {
			// The list layout is used from here on, so a later COURSES event updates in place
			// rather than replacing the fragment.
			mIsLoadRecentlyList = true;
			rapperViewWithSwipe = inflater.inflate(R.layout.recordings_list_view, container, false);
			mSwipeRefreshLayout = (SwipeRefreshLayout)
					rapperViewWithSwipe.findViewById(R.id.recordingsListView);
			mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
			mSwipeRefreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							Log.d(TAG, "scroll up ask to refresh data");
							if (ConnectivitySample.isConnected()) {
								MainManager.getInstance().getCurriculumManager().send();
								SessionActivity.doSessionEvent(true);
								CurriculumActivity.setRefreshing(true);
							} else
								refresh(Type.DISMISS_PROGRESS, null);
						}
					}
			);

			RecyclerView recentlyAddedListView = ((RecyclerView) rapperViewWithSwipe.findViewById(R.id.TheRecordingsList));
			recentlyAddedListView.setHasFixedSize(true);

			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
			recentlyAddedListView.setLayoutManager(mLayoutManager);
			recentlyAddedListView.setAdapter(sessionAdapter);
			// The menu view becomes the first row of the recycler, and the SwipeRefreshLayout
			// wraps the whole list.
			sessionAdapter.addHeaderView(rapperView);
		}
		return rapperViewWithSwipe;
	}

	@Override
	public void onResume() {
		super.onResume();
		mRecentlyAddedSessionsList.invalidateSessionAdapter();
	}

	@Override
	public void onDestroyView() {
		MainManager.getInstance().removeFragmentListener(this);

		// Clearing the flag makes a recreated fragment see false, so onCreate resets the connect
		// state to FALSE.
		Bundle bundle = mActivity.getIntent().getExtras();
		boolean isComeFromConnect = bundle.getBoolean("connect");
		if (isComeFromConnect)
			mActivity.getIntent().putExtra("connect", false);

		super.onDestroyView();
	}

	/**
	 * Insertion sort, newest first. Each session is inserted before the first entry with a
	 * strictly older creation time, so equal times keep the order they were met in. For example,
	 * times 5, 9, 7 give [5], then [9,5], then [9,7,5]. The callback shows at most the first 20.
	 */
	private void updateRecentlyAddedSessionsList() {

		List<Session> orderSessionsList = new ArrayList<>();
		for (Course course : MainManager.getInstance().getSessionManager().getCoursesList())
			for (Session session : course.getSessions()) {
				boolean isAdded = false;
				for (int i = 0; i < orderSessionsList.size(); i++)
					if (session.getTimeCreated() > orderSessionsList.get(i).getTimeCreated()) {
						orderSessionsList.add(i, session);
						isAdded = true;
						break;
					}
				if (!isAdded)
					orderSessionsList.add(session);
			}
		// The callback receives a complete new list in one assignment rather than being edited in
		// place.
		mRecentlyAddedCallback.mOrderSessionsList = orderSessionsList;
	}

	@Override
	public void refresh(Type refreshType, Object data) {
		// View updates in these branches are posted through runOnUiThread.
		if (refreshType == Type.DISMISS_PROGRESS) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//dismiss swipe
					mSwipeRefreshLayout.setRefreshing(false);
					mSwipeRefreshLayout.destroyDrawingCache();
					mSwipeRefreshLayout.clearAnimation();
					CurriculumActivity.setRefreshing(false);
				}
			});
		}

		//----When an event received -----
		else if (refreshType == Type.COURSES) {

			// When the recently-added layout is not in use, a background thread polls mAnimated
			// every 100 ms until the animation has ended. It then replaces this fragment with a
			// new instance, whose onCreateView chooses its layout again now that courses exist.
			// Otherwise the ordered list is rebuilt in place.
			mIsReceiveCourseEvent = true;
			//Animation didn't finish
			if (!mIsLoadRecentlyList && !mIsWaitForTransaction) {
				mIsWaitForTransaction = true;
				new Thread(new Runnable() {

					public void run() {
						while (mAnimated) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {

							}
						}
						// The new instance's onCreate finds the state already past FIRST_TIME, so
						// it does not show the cover again.
						Fragment fragment = new RecordingsOptionsFragment();
						if (getFragmentManager() != null) {
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.container_layout, fragment);
							transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							// commit throws IllegalStateException once the activity has saved its
							// state. The exception is logged and the waiting flag is still
							// cleared.
							try {
								transaction.commit();
							} catch (IllegalStateException exception) {
								Log.w(TAG, "fail commit. the fragment might not be at the background",
										exception);
							}
							mIsWaitForTransaction = false;
						}
					}
				}).start();
			}
			else {
				// Rebuilt on the UI thread, ahead of the notify posted below.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateRecentlyAddedSessionsList();
					}
				});
			}

			// Both adapters are notified: the menu so the Watch Later counter is read again, and
			// the recently-added list.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRecordingsAdapter.notifyDataSetChanged();
					mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});
		} else if (refreshType == Type.DELETE_SESSION)
			mRecentlyAddedSessionsList.deleteSession();

		else if(refreshType == Type.WEBCAST){
			// Rebuilds the webcast dialog rows from every course's webcast sessions. The setActive
			// call after the loop shows Live Now only when at least one row exists.
			mDialogWebcastAdapter.clear();
			List<Course> courses = MainManager.getInstance().getSessionManager().getCoursesList();
			for (Course course : courses)
				for (Session session : course.getWebcastSessions()) {
					mDialogWebcastAdapter.add(course, session);
					Log.d(TAG, "Webcast " + session.getGuid() + " (" + session.getTitle() + ") is active");
					mRecordingsAdapter.setActive((int) TAB_WEBCAST, true);
					mRecordingsAdapter.notifyDataSetChanged();
				}
			mRecordingsAdapter.setActive((int) TAB_WEBCAST, mDialogWebcastAdapter.getCount() != 0);
			mRecordingsAdapter.notifyDataSetChanged();
			setDynamicHeight(mRecordingsListView, mRecordingsAdapter);
			if (mDialogWebcastAdapter.getCount() > 0) mDialogWebcastAdapter.notifyDataSetChanged();
		}
		else if(refreshType == Type.UPLOAD_CREATE){
			Log.d(TAG, "updateUpload");
			updateUpload(true);
		}
		else if (refreshType == Type.WEBCAST_STATE){
			// The event is ignored while no webcast is listed. Otherwise the rows are rebuilt, and
			// the dialog is closed if none remain.
			if (mDialogWebcastAdapter.getCount() == 0)
				Log.d(TAG,"get webcast and ignore: "+data);
			else {
				updateWebcast(true);
				if (mDialogWebcastAdapter.getCount() == 0)
					((BaseActivity) mActivity).dismissFragmentDialog(BaseActivity.WEBCAST_KEY);
				else {
					Log.d(TAG, "Webcast dialog: notifyDataSetChanged");
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDialogWebcastAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
		else if(refreshType == Type.WEBCAST_ACTIVATE){
			// data is the clicked dialog row as an Integer. If the rows have shrunk since the
			// dialog was drawn, the dialog is only redrawn. Otherwise that session is opened
			// through chooseChapter and the dialog is closed.
			int position = (int)data;
			Log.i(TAG,"webcasting "+position);
			if (mDialogWebcastAdapter.getCount() <= position) {
				mDialogWebcastAdapter.notifyDataSetChanged();
				return;
			}
			Session possibleWebcast = (Session)mDialogWebcastAdapter.getItem(position);
			Course courseInWebcast = mDialogWebcastAdapter.getCourse(position);
			mRecentlyAddedSessionsList.chooseChapter(courseInWebcast, possibleWebcast, true, 0);
			((BaseActivity) mActivity).dismissFragmentDialog();
		}
		else if(refreshType == Type.UPLOAD_ACTIVATE){
			int position = (int)data;
			Log.i(TAG,"Uploading "+position);
			if (mDialogUploadAdapter.getCount() <= position) {
				mDialogUploadAdapter.notifyDataSetChanged();
				return;
			}
			Session possibleUpload = (Session)mDialogUploadAdapter.getItem(position);
			Course courseInUpload = mDialogUploadAdapter.getCourse(position);
			mRecentlyAddedSessionsList.chooseChapter(courseInUpload, possibleUpload, true, 0);
			((BaseActivity) mActivity).dismissFragmentDialog();
		}
		else if (refreshType == Type.UPLOAD_PROGRESS) {
			// data is the session guid, and the current percentage comes from the uploader
			// manager. A redraw is posted only if the stored value changed.
			int uploadSendPercent = MainManager.getInstance().getRecorderUploaderManager().getSendPercent();
			String sessionGuid = (String) data;
			boolean isUpdated = mDialogUploadAdapter.setProgress(sessionGuid, uploadSendPercent);
			if (isUpdated) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDialogUploadAdapter.notifyDataSetChanged();
					}
				});
			}
		}
		else if(refreshType == Type.WATCH_LATER){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRecordingsAdapter.notifyDataSetChanged();
				}
			});
		}
		else if (refreshType == Type.DOWNLOAD)
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});
		else if (refreshType == Type.CONNECTION_LOST){
			// Hides Live Now but keeps the dialog rows, so the count check in CONNECTION_FOUND
			// still passes and updateWebcast rebuilds them and re-evaluates the entry.
			if(mDialogWebcastAdapter.getCount()>0){
				Log.d(TAG,"close webcast");
				mRecordingsAdapter.setActive((int) TAB_WEBCAST, false);
				setDynamicHeight(mRecordingsListView, mRecordingsAdapter);
				((BaseActivity) mActivity).dismissFragmentDialog(BaseActivity.WEBCAST_KEY);
			}
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});
		}
		else if (refreshType == Type.CONNECTION_FOUND){
			if(mDialogWebcastAdapter.getCount()>0){
				Log.d(TAG,"open webcast");
				updateWebcast(true);
			}
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRecentlyAddedSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});
		}

	}

	/**
	 * The add order sets the indexes that the TAB constants name. Public Courses is switched off
	 * right after it is added, when index 1 exists. A (0, null) option renders as a break row, and
	 * a (0, text) option renders as a bold header with no icon. setDynamicHeight returns at once
	 * while the list view is still null.
	 */
	private void populateRecordingsList() {
		RecordingOption recordingOption = new RecordingOption(R.drawable.settings__user, this.mActivity.getResources().getString(R.string.My_Courses));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(R.drawable.recordings_panel__public_courses, this.mActivity.getResources().getString(R.string.Public_Courses));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(R.drawable.recordings_panel__watch_later, this.mActivity.getResources().getString(R.string.Watch_Later));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		mRecordingsAdapter.setActive((int) TAB_PUBLIC_COURSES, false);
		recordingOption = new RecordingOption(R.drawable.recordings_panel__history, this.mActivity.getResources().getString(R.string.History));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(R.drawable.recordings_panel__downloaded, this.mActivity.getResources().getString(R.string.Downloaded));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(0, null);
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(0, this.mActivity.getResources().getString(R.string.Active_Now));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(R.drawable.recordings__livenow_nomargins, this.mActivity.getResources().getString(R.string.Live_Now));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		recordingOption = new RecordingOption(R.drawable.recordings_panel__upload, this.mActivity.getResources().getString(R.string.Uploading));
		mRecordingsAdapter.addRecordingOption(recordingOption);
		updateWebcast(false);
		updateUpload(true);
	}

	/**
	 * Rebuilds the webcast rows on the caller's thread and posts only the height recalculation to
	 * the UI thread.
	 */
	private void updateWebcast(boolean isIncludeSetDynamicHeight){
		mDialogWebcastAdapter.clear();
		List<Course> courses = MainManager.getInstance().getSessionManager().getCoursesList();
		for (Course course : courses)
			for (Session session : course.getWebcastSessions())
				mDialogWebcastAdapter.add(course, session);
		mRecordingsAdapter.setActive((int) TAB_WEBCAST, mDialogWebcastAdapter.getCount() != 0);
		if(isIncludeSetDynamicHeight)
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDynamicHeight(mRecordingsListView, mRecordingsAdapter);
				}
			});
	}

	/**
	 * The whole rebuild runs on the UI thread. Each record becomes a Session holding only its guid
	 * and title. Its course is looked up by guid and may be null, which the dialog shows as a
	 * blank course. Only the session currently being uploaded gets its live percentage; the others
	 * stay at 0. With no records, the upload dialog is closed.
	 */
	private void updateUpload(boolean isIncludeSetDynamicHeight) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialogUploadAdapter.clear();
				List<String> list = MainManager.getInstance().getRecorderRecordsManager().getRecords();
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext()) {
					String temp = iterator.next();
					RecorderRecordsManager.Record record = MainManager.getInstance().getRecorderRecordsManager().getStructureFromRecord(temp);
					String currentSessionGuid = MainManager.getInstance().getRecorderUploaderManager().getRecordingGuid();
					Course course = MainManager.getInstance().getSessionManager().getCourse(record.courseGuid);
					Session session = new Session();
					session.setGuid(record.sessionGuid);
					session.setTitle(record.title);

					mDialogUploadAdapter.add(course, session);
					if (record.sessionGuid.equals(currentSessionGuid)) {
						int uploadSendPercent = MainManager.getInstance().getRecorderUploaderManager().getSendPercent();
						mDialogUploadAdapter.setProgress(record.sessionGuid, uploadSendPercent);
					}
					Log.d(TAG, "Upload " + session.getGuid() + " (" + session.getTitle() + ")");
				}
				if (list.isEmpty())
					((BaseActivity) mActivity).dismissFragmentDialog(BaseActivity.UPLOAD_KEY);
				Log.d(TAG, "Upload mDialogUploadAdapter count " + mDialogUploadAdapter.getCount());
				mDialogUploadAdapter.notifyDataSetChanged();
				mRecordingsAdapter.setActive((int) TAB_UPLOAD, mDialogUploadAdapter.getCount() != 0);
				if(isIncludeSetDynamicHeight)
					setDynamicHeight(mRecordingsListView, mRecordingsAdapter);
			}
		});
	}

	/**
	 * Sums the measured row heights plus one divider between each pair of rows. A row that
	 * measures 0 adds half of 17 dp, computed as (int)(17*density)/2: density 2 gives 17 px and
	 * density 1.5 gives 25/2 = 12 px. A null row from getView ends the method without changing the
	 * height.
	 */
	public static void setDynamicHeight(ListView mListView, BaseAdapter adapter) {
		int totalHeight = 0;
		if (mListView != null && adapter != null) {
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
			int defaultDecline = 17;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, mListView);
				if (listItem == null)
					return;
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				Log.i(TAG, "height " + listItem.getMeasuredHeight());
				if (listItem.getMeasuredHeight() == 0)
					totalHeight += (int) (defaultDecline * Resources.getSystem().getDisplayMetrics().density) / 2;
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			params.height = totalHeight + (mListView.getDividerHeight() * (adapter.getCount() - 1));
			mListView.setLayoutParams(params);
			mListView.requestLayout();
		}
	}

	/**
	 * The pivot sits inside the center image, 8/24 of its width from the left and 17/24 of its
	 * height from the top, offset by the left image's width and the top image's height. For
	 * example, a left width of 100 and a center width of 240 give pivotX 100 + 80 = 180. The
	 * integer product is taken before the division.
	 */
	private void doExposeAnimation() {
		AnimatorSet scaleDown = (AnimatorSet)AnimatorInflater.loadAnimator(mActivity, R.animator.scale_animator);
		mCoverView.setPivotY(mTopImageView.getHeight()+ 17*mCenterImageView.getHeight() / 24);
		mCoverView.setPivotX(mLeftImageView.getWidth()+ 8*mCenterImageView.getWidth() / 24);
		scaleDown.setTarget(mCoverView);
		scaleDown.setInterpolator(new AccelerateInterpolator(1));
		scaleDown.setDuration(3000);
		scaleDown.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				// Clearing mAnimated releases a thread waiting in refresh(COURSES). If courses
				// existed before the start, the refresh is triggered here. If no COURSES event
				// came at all, the spinner is shown. If one came during the animation, the waiting
				// thread handles it.
				mCoverView.setVisibility(View.GONE);
				mAnimated = false;

				if(mIsReceiveCourseEventBeforeStarted)
					refresh(Type.COURSES, null);
				else if (!mIsReceiveCourseEvent){
					mSwipeRefreshLayout.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(true);
							CurriculumActivity.setRefreshing(true);
						}
					});
				}
			}
		});
		scaleDown.start();
	}
	/**
	 * Makes the next creation flagged with "connect" count as FIRST_TIME again.
	 */
	public static void resetComeFromConnect(){
		sEnumComeFromConnect = EnumComeFromConnect.FALSE;
	}

	/**
	 * An image id of 0 with null text is the break row; an image id of 0 with text is a section
	 * header without an icon.
	 */
	private class RecordingOption {

		int mImageId;
		String mText;

		RecordingOption(int imageId, String text) {
			mImageId = imageId;
			mText = text;
		}
	}

	/**
	 * Holds every option with a parallel list of active flags. mRecordingActiveOptions is the
	 * visible subset, rebuilt on each setActive call.
	 */
	public class RecordingsAdapter extends BaseAdapter {

		private Context mContext;

		private LayoutInflater mInflater;

		private List<RecordingOption> mRecordingOptions;
		private List<Boolean> mIsActive;

		private List<RecordingOption> mRecordingActiveOptions;

		public RecordingsAdapter(Context ctx) {
			this.mContext = ctx;
			this.mInflater = LayoutInflater.from(this.mContext);
			mRecordingOptions = new ArrayList<>();
			mIsActive = new ArrayList<>();
			mRecordingActiveOptions = new ArrayList<>();
		}

		public void addRecordingOption(RecordingOption recordingOption) {
			this.mRecordingOptions.add(recordingOption);
			// Every option starts active. The flag list stays index-aligned with the options, so
			// setActive takes option indexes (the TAB constants), not visible positions.
			this.mIsActive.add(true);
			this.mRecordingActiveOptions.add(recordingOption);
		}
		public void setActive(int position, boolean active) {
			this.mIsActive.set(position, active);
			this.mRecordingActiveOptions = new ArrayList<>();
			for(int i=0; i<mRecordingOptions.size(); i++)
				if (this.mIsActive.get(i))
					this.mRecordingActiveOptions.add(mRecordingOptions.get(i));
		}

		@Override
		public int getCount() {
			// If the last visible option has image id 0, the count drops it and the row before it.
			// With defaults and Live Now and Uploading both off, the visible options are
			// 0,2,3,4,5,6, and the last is Active Now, so the count is 4 and the break row and
			// header are hidden. This relies on the break row coming directly before that header.
			return this.mRecordingActiveOptions.size() == 0 ? 0:
					(this.mRecordingActiveOptions.get(this.mRecordingActiveOptions.size()-1).mImageId==0 ? this.mRecordingActiveOptions.size()-2
					: this.mRecordingActiveOptions.size());
		}

		@Override
		public Object getItem(int position) {
			return this.mRecordingActiveOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class RecordingsHolder {
			private ImageView mIcon;
			private TextView mTextView;
			private TextView mTextCounterView;
		}

		/**
		 * Each inactive option at or before the shifting bound moves the result one further. With
		 * options 1 and 7 off, visible row 4 maps to 5, and visible row 6 passes 1 and 7 to reach
		 * 8.
		 */
		public long getRealId(int position) {
			int addPosition = 0;
			for(int i=0; i<=position + addPosition; i++)
				if (!this.mIsActive.get(i))
					addPosition++;
			return position + addPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordingsHolder holder;

			// Returns convertView unchanged, which may be null; setDynamicHeight stops at a null
			// row.
			if(position >= mRecordingActiveOptions.size()){
				Log.e(TAG, "position >= mRecordingActiveOptions.size() " + position + ", " + mRecordingActiveOptions.size());
				return convertView;
			}

			RecordingOption recordingOption = this.mRecordingActiveOptions.get(position);
			// Break rows are never tagged, so they are never reused as a holder and are inflated
			// again each time.
			if (convertView != null && convertView.getTag() != null)
				holder = (RecordingsHolder) convertView.getTag();
			else {
				if (recordingOption.mImageId == 0 && recordingOption.mText == null)
					return mInflater.inflate(R.layout.recordings_options_break_unit, parent, false);

				convertView = mInflater.inflate(R.layout.recordings_options_unit, parent, false);
				holder = new RecordingsHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.recordingsOptionIcon);
				holder.mTextView = (TextView) convertView.findViewById(R.id.recordingsOptionText);
				holder.mTextCounterView = (TextView) convertView.findViewById(R.id.recordingsOptionCount);
				convertView.setTag(holder);
			}
			// Options without an icon are drawn as headers: the icon and arrow are hidden, and the
			// text is bold at size 24 with 20 dp left and 8 dp vertical padding.
			if (recordingOption.mImageId != 0)
				holder.mIcon.setBackgroundResource(recordingOption.mImageId);
			else {
				holder.mIcon.setVisibility(View.GONE);
				holder.mTextView.setPadding((int)(20*Resources.getSystem().getDisplayMetrics().density), (int)(8*Resources.getSystem().getDisplayMetrics().density),
									   0, (int)(8*Resources.getSystem().getDisplayMetrics().density));
				holder.mTextView.setTextSize(24);
				holder.mTextView.setTypeface(null, Typeface.BOLD);
				convertView.findViewById(R.id.arrowImageView).setVisibility(View.GONE);
			}
			String text = recordingOption.mText;
			holder.mTextView.setText(text);
			// Styling is chosen by comparing the shown text with localized strings, so these
			// option texts must stay distinct.
			if (RecordingsOptionsFragment.this.mActivity.getResources().getString(R.string.Live_Now).equals(text)) {
				holder.mTextView.setTextColor(RecordingsOptionsFragment.this.mActivity.getResources().getColor(android.R.color.holo_red_dark));
				holder.mTextView.setTypeface(null, Typeface.BOLD);
			}
			else if (RecordingsOptionsFragment.this.mActivity.getResources().getString(R.string.Watch_Later).equals(text)) {
				// The Watch Later counter is recomputed on each bind, and a count of zero clears
				// it. That is why a WATCH_LATER event only needs to notify the adapter.
				MainManager.getInstance().getWatchLaterManager().update();
				int counter = MainManager.getInstance().getWatchLaterManager().size();
				if (counter == 0)
					holder.mTextCounterView.setText(null);
				else
					holder.mTextCounterView.setText(String.valueOf(counter));
				Log.d(TAG, "Watch_Later position " + position);
			}
			else if (RecordingsOptionsFragment.this.mActivity.getResources().getString(R.string.My_Courses).equals(text)) {
				holder.mTextView.setTextColor(RecordingsOptionsFragment.this.mActivity.getResources().getColor(R.color.black));
				holder.mTextCounterView.setText(null);
			}
			else if (RecordingsOptionsFragment.this.mActivity.getResources().getString(R.string.Uploading).equals(text)) {
				holder.mTextView.setTextColor(RecordingsOptionsFragment.this.mActivity.getResources().getColor(R.color.black));
				holder.mTextView.setTypeface(null, Typeface.NORMAL);
			}

			Log.d(TAG, "position " + position);
			return convertView;
		}
	}

	/**
	 * FALSE means not opened from a connect, FIRST_TIME is the first view after a connect, which
	 * shows the cover, and NOT_FIRST_USE covers later views during the same connect.
	 */
	enum EnumComeFromConnect {
		FALSE,
		FIRST_TIME,
		NOT_FIRST_USE
	}

	/**
	 * Feeds SessionList with the sessions sorted by updateRecentlyAddedSessionsList and reports at
	 * most 20 of them. Each row's course is looked up through the session's course guid when
	 * asked.
	 */
	private class RecentlyAddedCallback implements SessionList.SessionCallback {

		private static final int RECENTLY_ADDED_MAX_SIZE = 20;
		private List<Session> mOrderSessionsList = new ArrayList<>();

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
			return "Recently Added";
		}

		@Override
		public Course getCourseByPosition(int position) {
			return MainManager.getInstance().getSessionManager().getCourse(mOrderSessionsList.get(position).getCourseGuid());
		}

		@Override
		public Session getSessionByPosition(int position) {
			return mOrderSessionsList.get(position);
		}

		@Override
		public int size() {
			return (mOrderSessionsList.size() < RECENTLY_ADDED_MAX_SIZE ? mOrderSessionsList.size() : RECENTLY_ADDED_MAX_SIZE);
		}
	}

	/**
	 * Three parallel lists, kept the same length by add and clear, where index i is one dialog
	 * row: its course, its session and its upload percentage.
	 */
	public class DialogRecordingsAdapter extends BaseAdapter {

		private Context mContext;
		private boolean mIsUploadDialog;
		private List<Course> mCoursesList = new ArrayList<>();
		private List<Session> mSessionsList = new ArrayList<>();
		private List<Integer> mSessionsProgressList = new ArrayList<>();
		private LayoutInflater mInflater;

		public DialogRecordingsAdapter(Context ctx, boolean dialogUpload) {
			this.mContext = ctx;
			this.mIsUploadDialog = dialogUpload;
			this.mInflater = LayoutInflater.from(this.mContext);
		}

		public void add(Course course, Session session) {
			this.mCoursesList.add(course);
			this.mSessionsList.add(session);
			mSessionsProgressList.add(0);
			Log.d(TAG, "upload add progress 1. size is " + mSessionsProgressList.size() + ". mSessionsProgressList(0) " + mSessionsProgressList.get(0));
		}

		/**
		 * If several rows share the guid, the last one wins. Returns true only when the stored
		 * value actually changes, so repeated percentages cause no redraw.
		 */
		public boolean setProgress(String guid, int progress) {
			boolean isUpdated = false;
			int position = -1;
			for (int i = 0; i < this.mSessionsList.size(); i++)
				if (this.mSessionsList.get(i).getGuid().equals(guid))
					position = i;
			if (position != -1 && !mSessionsProgressList.get(position).equals(progress)) {
				this.mSessionsProgressList.set(position, progress);
				isUpdated = true;
				Log.i(TAG, "setProgress position " + position + ", progress " + progress);
			}
			return isUpdated;
		}

		/**
		 * Removes the first webcast in the row's course whose guid matches the row's session,
		 * together with that row's course and session entries. If no session matches, nothing
		 * changes.
		 */
		public void removeWebcast(int position) {
			Course course = mCoursesList.get(position);
			for (int i = 0; i < course.getWebcastSessions().size(); i++)
				if (course.getWebcastSession(i).getGuid().equals(mSessionsList.get(position).getGuid())) {
					Log.d(TAG, "remove the webcast session " + mSessionsList.get(position).getTitle() + " from the course");
					course.removeWebcastSession(i);
					mCoursesList.remove(position);
					mSessionsList.remove(position);
					Log.d(TAG, "webcast count " + mSessionsList.size());
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
					break;
				}
		}

		public void clear() {
			this.mCoursesList.clear();
			this.mSessionsList.clear();
			this.mSessionsProgressList.clear();
		}

		@Override
		public int getCount() {
			return this.mSessionsList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mSessionsList.get(position);
		}

		public Course getCourse(int position) {
			return this.mCoursesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CourseHolder holder;
			if (convertView != null && convertView.getTag() != null)
				holder = (CourseHolder) convertView.getTag();
			else {
				convertView = this.mInflater.inflate(R.layout.dialog_recordings_unit, parent, false);
				holder = new CourseHolder();
				holder.viewedItem = (ImageView) convertView.findViewById(R.id.courseImageView);
				holder.courseShortcutTitleView = (TextView) convertView.findViewById(R.id.courseShortcutTextView);
				holder.recordingView = (TextView) convertView.findViewById(R.id.recordingTextView);
				holder.lastUpdateView = (TextView) convertView.findViewById(R.id.lastUpdateTextView);
				holder.progressBarUpload = (ProgressBar) convertView.findViewById(R.id.progressBarUpload);
				convertView.setTag(holder);
			}
			Course course;
			String recordingTitle;

			if (position > getCount())
				Log.e(TAG, "position > getCount " + position);
			else {
				/////// Setting course details ///////
				course = mCoursesList.get(position);
				// Rows with no course, such as uploads for an unknown course guid, get a cleared
				// tint and an empty shortcut. A course color of 0 skips tinting.
				if (course != null) {
					int color = course.getColor();
					if (color != 0) {
						Drawable drawable = holder.viewedItem.getBackground();
						drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					}
					holder.courseShortcutTitleView.setText(course.getNameShortcut());
				} else {
					holder.viewedItem.getBackground().clearColorFilter();
					holder.courseShortcutTitleView.setText("");
				}
				/////// Setting session details ///////
				recordingTitle = this.mSessionsList.get(position).getTitle();
				holder.recordingView.setText(recordingTitle);

				// Only upload rows show the bar, with the stored percentage used as secondary
				// progress.
				if (this.mIsUploadDialog) {
					holder.progressBarUpload.setVisibility(View.VISIBLE);
					holder.progressBarUpload.setSecondaryProgress(this.mSessionsProgressList.get(position));
				}
			}
			return convertView;
		}

		private class CourseHolder {

			TextView courseShortcutTitleView;
			TextView recordingView;
			TextView lastUpdateView;
			ImageView viewedItem;
			ProgressBar progressBarUpload;
		}
	}
}
