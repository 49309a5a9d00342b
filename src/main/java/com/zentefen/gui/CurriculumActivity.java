/*
 * Runs the main screen. On phones it shows a bottom navigation bar whose recordings and search
 * tabs each keep their own stack of fragments, so that Back steps through a tab before leaving the
 * activity. Model events reach refresh(), which passes each one on to the fragment listeners under
 * the matching type. Fragment changes go through activateNextFragment and transaction, which wait
 * while a refresh is running and then replace the container on the UI thread. On worker threads,
 * doCurriculumRequest keeps resending the curriculum request while the activity stays in the
 * foreground, and refresh() later plays any session that was asked for at launch.
 */
package com.zentefen.gui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zentefen.communication.connectivity.ConnectivityReceiver;
import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.data.Curriculum;
import com.zentefen.data.Session;
import com.zentefen.gui.FragmentEventListener.Type;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler.Refresh;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Handles the curriculum and the main GUI.
 *
 */
public class CurriculumActivity extends SessionActivity
{
	/** Logger tag. */
	public static final String TAG ="CurriculumActivity";

	/** A boolean to decide if a curriculum request needs be delayed after
	 *  returning from playback.
	 */
	private boolean mIsDelay = false;
	
    /** To save recording options fragments. **/
    Deque<Fragment> mRecordingsOptionsFragments = new ArrayDeque<Fragment>();

    /** To save search fragments. **/
    Deque<Fragment> mSearchFragments = new ArrayDeque<Fragment>();

    /** To hold the active Tab tag. **/
    private String mTabTag;

    /** The curriculums. */
    private Curriculum[] mCurriculums = new Curriculum[3];
	
	/** Is the app is already in refresh routine? **/
	private static boolean sIsRefreshing = false;
	
	/** To keep the request of marked session to be played. **/
	private String mRequestSessionGuid;

	/** For the webcast request. **/
	private boolean mRequestIsWebcast;
	
	/** The medium animation time of the system. **/
	private long mMediumAnimTime;

	/** For detecting changes in connectivity**/
	private ConnectivityReceiver mConnectivityReceiver;

	/** Keeping the last transaction time. **/
	private long mLastTransaction;

	/** @see SessionActivity#onCreate(android.os.Bundle) */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Only phones get the scrolling layout with the bottom navigation; later phone-only steps
		// look up views inside it.
		super.onCreate(savedInstanceState);
		if (!Globals.isTablet())
		{
			setContentView(R.layout.activity_scrolling);
		}
		if (!mMainManager.getAccount().checkProtocolVersion())
		{
			// Reported before any other setup, and the rest of onCreate still runs afterwards.
			onCommunicationError(8);
		}
		// Registered only on API level N and above; onDestroy unregisters it under the same check,
		// so both calls stay paired.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mConnectivityReceiver = new ConnectivityReceiver();

			registerReceiver(mConnectivityReceiver, intentFilter);
		}

		if (!Globals.isTablet())
		{
			// Each tab stack starts with one root fragment, so onBackPressed pops only while a
			// stack holds more than one.
			mRecordingsOptionsFragments.push(new RecordingsOptionsFragment());
			mSearchFragments.push(new SearchFragment());

			mMediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
			BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
			removeShiftMode(navigation);
			navigation.setOnNavigationItemSelectedListener(
					new BottomNavigationView.OnNavigationItemSelectedListener() {

						@Override
						public boolean onNavigationItemSelected(@NonNull MenuItem item)
						{
							Log.d(TAG, "onNavigationItemSelected " + item.toString());
							switch (item.getItemId()) {
								case R.id.action_recordings: {
									Log.i(TAG, "activate RecordingsOptionsFragment");
									// Switching tabs shows the top of that tab's stack without
									// animation, so a tab reopens at the fragment the user left it
									// on.
									activateNextFragment(mRecordingsOptionsFragments.peek(),
											"RECORDINGS", 0);
									break;
								}
								case R.id.action_search: {
									activateNextFragment(mSearchFragments.peek(),
											"SEARCH", 0);
									break;
								}
								case R.id.action_settings: {
									// Settings has no stack, so a new fragment is built each time
									// the tab is chosen.
									activateNextFragment(new SettingsFragment(),
											"SETTINGS", 0);
									break;
								}
							}
							return true;
						}
					});
			// Fills the container with the recordings tab at startup, which also sets mTabTag
			// before the first Back press.
			activateNextFragment(new RecordingsOptionsFragment(),
					"RECORDINGS", 0);
		}
		Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("RunPlayer"))
		{
			String guid = extras.getString("sessionGuid");
			boolean isWebcast = extras.getBoolean("isWebcast");
			Session session = MainManager.getInstance().getSessionManager().getSession(guid);
			// The session may not be loaded yet at launch; the request is then remembered and
			// played once refresh() receives COURSES or WEBCAST.
			if (session == null) {
				mRequestSessionGuid = guid;
				mRequestIsWebcast = isWebcast;
				Log.d(TAG, "save the request session for activation " + mRequestSessionGuid);
			}
			else
			{
				Course course = MainManager.getInstance().getSessionManager().getCourse(session.getCourseGuid());
				if (course == null)
				{
					// When the course is unknown, a bare Course carrying only the session's course
					// guid is passed so chooseChapter still gets a course.
					course = new Course();
					course.setGuid(session.getCourseGuid());
				}
				Log.d(TAG, "start play session " + session.getGuid() + ", " + session.getTitle());
				SessionList sessionList = new SessionList(this, null);
				sessionList.chooseChapter(course, session, isWebcast, 0);
			}
		}
	}

	/** @see android.app.Activity#onWindowFocusChanged(boolean) **/
	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		// Courses already loaded means a data refresh has already arrived, so the progress dialog
		// can go when the window gains focus.
		if (hasFocus && MainManager.getInstance().getSessionManager().getCoursesList().size() != 0)
		{
			mMainManager.getInfostructure().refreshGui(Refresh.DISMISS_PROGRESS, null);
		}
	}

	/**
	 * Disables shift mode for navigation view
	 * @param view bottom navigation view object
	 */
	void removeShiftMode(BottomNavigationView view) {
	// Reads the private support-library field mShiftingMode by reflection; if that field is
	// missing or can't be set, the error is only logged and the bar keeps its default behaviour.
	BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
	try {
		Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
		shiftingMode.setAccessible(true);
		shiftingMode.setBoolean(menuView, false);
		shiftingMode.setAccessible(false);
		for (int i = 0; i < menuView.getChildCount(); i++) {
			BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
			item.setShiftingMode(false);
			// set once again checked value, so view will be updated
			item.setChecked(item.getItemData().isChecked());
		}

	} catch (NoSuchFieldException e) {
		Log.e(TAG, "Unable to get shift mode field");
	} catch (IllegalAccessException e) {
		Log.e(TAG, "Unable to change value of shift mode");
	}
}

	/**
	 * Keep the fragment in the stack of its tab and activate it.
	 *
	 * @param fragment the fragment to set
	 * @param tabTag active tab
	 */
    public void activateInsideFragment(final Fragment fragment, String tabTag)
    {
    	// Animation code for transaction: 1 plays the forward animations, -1 plays them in
    	// reverse, and 0 plays none.
    	int action = 1;
    	if ("RECORDINGS".equals(tabTag))
    	{
        	// A tag that matches none of the three names is pushed on no stack but is still shown
        	// with the forward animation.
        	mRecordingsOptionsFragments.push(fragment);
    	}
    	else if ("SEARCH".equals(tabTag))
    	{
        	mSearchFragments.push(fragment);
    	}
    	else if ("SEARCH AGAIN".equals(tabTag))
    	{
        	// For "SEARCH AGAIN" the current top of the search stack is replaced rather than
        	// stacked on, so Back skips the old results, and no animation is played.
        	mSearchFragments.poll();
        	tabTag = "SEARCH";
        	mSearchFragments.push(fragment);
        	action = 0;
    	}     
    	activateNextFragment(fragment, tabTag, action);
    }
    
    /**
     * Activate the fragment after to check if the course refresh is done, in order to close the progress dialog,
     * and insert the fragment to the active Tab.
     * 
     * @param fragment the fragment to set
     * @param tabTag active tab
     * @param toInside which animation to use
     */
    public void activateNextFragment(final Fragment fragment, String tabTag, final int toInside)
    {
    	mTabTag = tabTag;
    	// While a refresh is running, the progress dialog is dismissed first and the transaction
    	// waits 300 ms on a background thread; transaction itself moves onto the UI thread.
    	if (!sIsRefreshing)
    	{
    		transaction(fragment, toInside);
    	}
    	else
    	{
    		mMainManager.getInfostructure().refreshGui(Refresh.DISMISS_PROGRESS, null);
    		new Thread(new Runnable()
    		{
    			@Override
				public void run()
    			{
    				 try
    				 {
    				     Thread.sleep(300);
    				 }
    				 catch (InterruptedException e) { }
    				 transaction(fragment, toInside);
    			}
    		}).start();
    	}
    }

    /**
     * The real transaction.
     * 
     * @param fragment the fragment to set to the current Tab.
     * @param toInside a marker that indicates which action to add.
     */
    private void transaction(final Fragment fragment, final int toInside)
    {
		// mTabTag is copied now because it may change before the posted runnable runs.
		final String spec = mTabTag;
		runOnUiThread(new Runnable()
		{
    		@Override
			public void run()
    		{       
    	    	FragmentManager fm = getSupportFragmentManager();
    	    	FragmentTransaction transaction = fm.beginTransaction();
    	    	if (toInside == 1)
    	    	{
    				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, 
    						R.anim.pop_enter, R.anim.pop_exit);
    	    	}
    	    	else if (toInside == -1)
    	    	{
    				transaction.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit, 
    						R.anim.enter, R.anim.exit);
    	    	}
				// The tab name becomes the fragment tag, and replace removes whatever the
				// container held.
				transaction.replace(R.id.container_layout, fragment, spec);
				transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        		// commitAllowingStateLoss lets this commit go through even after the activity
        		// state has been saved, which can happen because of the delayed thread.
        		transaction.commitAllowingStateLoss();
    		}
    	});
    }

    /** 
     * Mark that the app is getting fresh data from the server.
     * @param refreshing boolean, true means the app is waiting for refresh.
     */
    public static void setRefreshing(final boolean refreshing)
    {
    	sIsRefreshing = refreshing;
    }
    /** 
     * @return the boolean of refresh.
     */
    public static boolean getRefreshing()
    {
		return sIsRefreshing;
    } 
      
	/** @see android.support.v4.app.FragmentActivity#onResume() */	
	@Override
	public void onResume()
	{
		super.onResume();
		// doCurriculumRequest sleeps and loops, so it has to run off the UI thread; it starts only
		// once courses exist, and otherwise the COURSES refresh starts it later.
		new Thread(new Runnable()
		{
    		@Override
			public void run()
    		{
    			if (!mSessionManager.getCoursesList().isEmpty())
    			{
    				doCurriculumRequest();
    			}
    		}
    	}).start();
    	mCurriculums = mMainManager.getCurriculumManager().getCurriculums(true);
		// A non-null first curriculum means data is already cached, so the progress dialog is
		// dismissed without waiting for the server.
		if (mCurriculums[0] != null)
		{
			mMainManager.getInfostructure().refreshGui(Refresh.DISMISS_PROGRESS, null);
		}
    }
	
	/** @see SessionActivity#onActivityResult(int, int, Intent)) */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 21 is treated as the return from playback.
		if (requestCode == 21)
		{
			Log.d(TAG, "back from playback " + resultCode);
			if (resultCode == RESULT_OK)
			{
				mIsDelay = true;
				// Offline, the server can't report the finished session, so its entry is moved
				// locally from index 1 to index 0 and the curriculum fragments are refreshed.
				if (!ConnectivitySample.isConnected()) {
					Bundle extras = data.getExtras();
					String sessionGuid = (String) extras.get("session guid");
					Curriculum finishCurriculum = mCurriculums[1] == null ? null : mCurriculums[1].deleteBySession(sessionGuid);
					if ((finishCurriculum != null)) {
						mCurriculums[0].addSession(finishCurriculum);
						mMainManager.refreshFragmentListeners(Type.CURRICULUM, null);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}

	/** @see android.support.v4.app.FragmentActivity#onDestroy() */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			unregisterReceiver(mConnectivityReceiver);
		}
	}

	/** @see android.support.v4.app.FragmentActivity#onPause() */
	@Override
	public void onPause()
	{
		super.onPause();
		if (isFinishing())
		{
			MainManager.getInstance().setNotifyClear();
		}
	}
	
	/**
	 * The method to set and send the curriculum request.
	 */
	private void doCurriculumRequest()
	{
		// Blocks the calling thread, so it is only started on worker threads. After the first send
		// it repeats every 900000 / 3 = 300000 ms (5 minutes) until the activity finishes or
		// leaves the foreground.
		doSessionEvent(false);
		if (mIsDelay)
		{
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e)
			{
				Log.v(TAG, "sleep1", e);
			}
			mIsDelay = false;
		}
		mMainManager.getCurriculumManager().send();
		mIsDelay = false;
		while (!isFinishing() && Globals.isAppOnForeground(this))
		{
			try
			{
				Thread.sleep(900000 / 3);
			}
			catch (Exception e)
			{
				Log.v(TAG, "sleep2", e);
			}
			// Stops once another GUI listener has replaced this activity or the connection is
			// gone, so an old activity stops sending requests.
			if ((mMainManager.getGuiListener() != this) || !ConnectivitySample.isConnected())
			{
				return;
			}
			doSessionEvent(false);
			try
			{
				// The 5-second pause puts a gap between the session event and the curriculum
				// request.
				Thread.sleep(5000);
			}
			catch (Exception e)
			{
				Log.v(TAG, "sleep3", e);
			}
			mMainManager.getCurriculumManager().send();
		}
	}
	
	/**	@see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)) */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// This ID represents the Home or Up button.
			onBackPressed();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Passes each model event on to the fragments under the matching type after the superclass has
	 * handled it; some branches do more work, described below.
	 */
	@Override
	public void refresh(Refresh refresh, final String param)
	{
		super.refresh(refresh, param);

		if (refresh == Refresh.ALL)
		{
			mMainManager.refreshFragmentListeners(Type.ALL, null);
		}
		else if (refresh == Refresh.CURRICULUM)
		{
			mMainManager.refreshFragmentListeners(Type.CURRICULUM, null);
		}
		else if (refresh == Refresh.COURSES)
		{
			mMainManager.refreshFragmentListeners(Type.COURSES, null);
			mMainManager.getWatchLaterManager().update();

			// Once courses arrive, a curriculum request is started only when no first curriculum
			// is cached yet.
			refresh(Refresh.DISMISS_PROGRESS, null);
			if (mMainManager.getCurriculumManager().getCurriculums(false)[0] == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						doCurriculumRequest();
					}
				}).start();
			}
			if ((mRequestSessionGuid != null) && !mRequestIsWebcast)
			{
				Session session;
				session = MainManager.getInstance().getSessionManager().getSession(mRequestSessionGuid);
				if (session == null)
				{
					Log.w(TAG, "No session found to activate with session " + mRequestSessionGuid);
					mRequestSessionGuid = null;
					// The requested guid matches no loaded session, so the request is dropped and
					// reported as error 4.
					onCommunicationError(4);
				}
				else
				{
					Log.i(TAG, "activate requested session " + session.getTitle());
					Course course = MainManager.getInstance().getSessionManager().getCourse(session.getCourseGuid());
					SessionList sessionList = new SessionList(this, null);
					sessionList.chooseChapter(course, session, false, 0);
					mRequestSessionGuid = null;
				}
			}
		}
		else if (refresh == Refresh.CURRICULUM_REQUEST)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					doCurriculumRequest();
				}
			}).start();
		}
		else if (refresh == Refresh.UPLOAD)
		{
			// For "-1" the error is shown and upload fragments are still refreshed. For "-2" the
			// error is shown only when the recording Wi-Fi setting is on, and the method returns
			// without refreshing the fragments.
			if ("-1".equals(param))
			{
				onCommunicationError(10);
			}
			else if ("-2".equals(param))
			{
				if (mMainManager.getAccount().getRecordingWifiSetting())
				{
					onCommunicationError(13);
				}
				return;
			}
			mMainManager.refreshFragmentListeners(Type.UPLOAD_CREATE, null);
		}
		else if (refresh == Refresh.UPLOAD_PROGRESS)
		{
			mMainManager.refreshFragmentListeners(Type.UPLOAD_PROGRESS, param);
		}
		else if (refresh == Refresh.WEBCAST)
		{
			mMainManager.refreshFragmentListeners(Type.WEBCAST, null);
			if ((mRequestSessionGuid != null) && mRequestIsWebcast)
			{
				Session session = null;
				List<Course> courses = MainManager.getInstance().getSessionManager().getCoursesList();
				// Searches the webcast sessions of every course; if a guid appears more than once,
				// the last match wins.
				for (Course course : courses)
				{
					for (Session webcastSession : course.getWebcastSessions())
					{
						if (webcastSession.getGuid().equals(mRequestSessionGuid))
						{
							session = webcastSession;
						}
					}
				}
				if (session == null)
				{
					Log.w(TAG, "No webcast found to activate with session " + mRequestSessionGuid);
					mRequestSessionGuid = null;
					onCommunicationError(4);
				}
				else
				{
					Log.i(TAG, "activate requested webcast " + session.getTitle());
					Course course = MainManager.getInstance().getSessionManager().getCourse(session.getCourseGuid());
					SessionList sessionList = new SessionList(this, null);
					sessionList.chooseChapter(course, session, true, 0);
					mRequestSessionGuid = null;
					final Session finalSession = session;
					// Waits 10 seconds after starting the webcast before notifying the manager, on
					// a separate thread so the UI thread is not blocked.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(10000);
							}
							catch (final InterruptedException e)
							{
							}
							mMainManager.setNotify(3, null, finalSession);
						}
					}).start();
				}
			}
		}
		else if (refresh == Refresh.WEBCAST_STATE)
		{
			mMainManager.refreshFragmentListeners(Type.WEBCAST_STATE, param);
		}
		else if (refresh == Refresh.DOWNLOAD)
		{
			mMainManager.refreshFragmentListeners(Type.DOWNLOAD, null);
		}
		else if (refresh == Refresh.SEARCH)
		{
        	mMainManager.refreshFragmentListeners(Type.SEARCH, null);
		}
		else if (refresh == Refresh.CONNECTION_LOST)
		{
			mMainManager.refreshFragmentListeners(Type.CONNECTION_LOST, null);
		}
		else if (refresh == Refresh.CONNECTION_FOUND)
		{
        	mMainManager.refreshFragmentListeners(Type.CONNECTION_FOUND, null);
		}
		else if (refresh == Refresh.DISMISS_PROGRESS)
		{
        	mMainManager.refreshFragmentListeners(Type.DISMISS_PROGRESS, null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// Only the first result is checked, and an empty result array counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			mMainManager.refreshFragmentListeners(Type.COPY_DIRECTORY, null);
		}
	}


	/** @see android.support.v4.app.FragmentActivity#onBackPressed(). */
	@Override
	public void onBackPressed()
	{
		if (Globals.isTablet())
		{
			super.onBackPressed();
		}
		else
		{
			// On phones, Back first pops the current tab's own stack and shows the new top with
			// the reverse animation. It falls through to the default behaviour only when the stack
			// holds just its root fragment or the tab is settings.
			if (mTabTag.equals("RECORDINGS")  && mRecordingsOptionsFragments.size() > 1)
			{
				mMainManager.refreshFragmentListeners(Type.FINISH, null);
				MyCoursesFragment.setBackFromCourse();
				mRecordingsOptionsFragments.poll();
				activateNextFragment(mRecordingsOptionsFragments.peek(), "RECORDINGS", -1);
			}
			else if (mTabTag.equals("SEARCH")  && mSearchFragments.size() > 1)
			{
				mMainManager.refreshFragmentListeners(Type.FINISH, null);

				mSearchFragments.poll();
				activateNextFragment(mSearchFragments.peek(), "SEARCH", -1);
			}
			else
			{
				super.onBackPressed();
			}
		}
	}
}
