/*
 * Portrait-only activity for session screens. It takes the session manager from mMainManager and
 * can wire a SearchView to the system searchable configuration, with recent searches as clickable
 * suggestions. Two static fields, shared by every instance, throttle reloading of full user
 * details in doSessionEvent. onResume either finishes the activity and cancels all notifications
 * when there is no session manager, or starts an UPLOAD refresh 300 ms later on a background
 * thread.
 */
package com.zentefen.gui;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.gui2.SearchableCursorWrapper;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SessionManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.List;

public class SessionActivity extends BaseActivity {
	public final static String COURSE_INDEX = "course index";
    public final static String TAG = "SessionActivity";
    
    protected static boolean mIsFirstTime = true;
	protected static long mTimeFromLastStart = 0;
    protected SessionManager mSessionManager;
	private SearchView mSearchView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Started with the isBackground extra set to true, the activity moves its task behind
		// others instead of coming forward.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isBackground")) {
			moveTaskToBack(true);
		}
		mSessionManager = mMainManager.getSessionManager();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSessionManager == null) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			finish();
		} else {
			// The UPLOAD refresh runs on a separate thread after a 300 ms pause, so onResume
			// returns without waiting for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					refresh(ModelHandler.Refresh.UPLOAD, "");
				}
			}).start();
			if (mSearchView != null)
				activateSearch();
	        System.gc();
		}
	}
    
	// The first call only records the start time; later calls reload the user details
	// at most once every 3 minutes unless forced.
    public static void doSessionEvent(boolean force) {
		if (mIsFirstTime) {
			mIsFirstTime = false;
			mTimeFromLastStart = System.currentTimeMillis();
			if (!ConnectivitySample.isConnected()) {
				// Offline on the first call, the start time is set back three minutes so the next
				// call is already past the limit: called again 1 ms later, now minus start is
				// 180,001, which is above 180,000.
				mTimeFromLastStart -= 180000L;
			}
		} else {
			long now = System.currentTimeMillis();
			if (now - mTimeFromLastStart > 180000L || force) {
				if (!ConnectivitySample.isConnected()) {
					// Offline, the caller's thread waits four seconds once, then connectivity is
					// checked again.
					try { Thread.sleep(4000); } catch (Exception e) { Log.v(TAG, "sleep", e); }
				}
				if (ConnectivitySample.isConnected()) {
					// The timestamp moves only when the reload is actually started, so a call that
					// stays offline leaves it unchanged and the next call tries again.
					mTimeFromLastStart = now;
					MainManager.getInstance().getSessionManager().getFullUserDetails(true, true, true);
				}
			}
		}
    }

	protected static void setTimeFromLastStart(long timeFromLastStart) {
		mTimeFromLastStart = timeFromLastStart;
	}
    
    public Context getContext() {
    	return getApplicationContext();
    }
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
        Log.w(TAG, "onLowMemory");
	}

	private void activateSearch() {
		// Set the searchable configuration and the recent searches as suggestions
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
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
					Cursor cursor = (Cursor) searchableCursorAdapter.getItem(position);
					if (cursor.getCount() > 0) {
						// Column 1 of the suggestion row is used as the query text; passing true
						// to setQuery also submits it.
						String query = cursor.getString(1);
						mSearchView.setQuery(query, true);
					}
					// Returning true marks the click as handled; onSuggestionSelect returns false
					// so selection keeps its default behaviour.
					return true;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "onCreateOptionsMenu loadRecently", e);
		}
	}
	
	private CursorAdapter loadRecently() {
		List<String> recentList = mMainManager.getSearchManager().getRecentlySearched(null);
		// Builds a suggestion adapter over all recent searches, using an empty query for the
		// cursor.
		return new SearchableCursorWrapper.SearchableCursorAdapter(SessionActivity.this, SearchableCursorWrapper.getCursorByQuery(recentList, ""), recentList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On a tablet, returning with request code 11 rebuilds the suggestions from the search
		// manager's current recent list.
		if (requestCode == 11 && Globals.isTablet() && mSearchView != null) {
			List<String> recentList = mMainManager.getSearchManager().getRecentlySearched(null);
			CursorAdapter searchableCursorAdapter = new SearchableCursorWrapper.SearchableCursorAdapter(SessionActivity.this, SearchableCursorWrapper.getCursorByQuery(recentList, ""), recentList);
			mSearchView.setSuggestionsAdapter(searchableCursorAdapter);
		}
	}
}
