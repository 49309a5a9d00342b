/*
 * Shows the watch-later sessions as a scrolling list with a header that counts them, plus
 * pull-to-refresh. onCreate builds one SessionList fed by WatchLaterCallback, which asks the
 * WatchLaterManager held by MainManager for size and items on every call, so the list always reads
 * the manager's current contents. onCreateView registers the fragment with MainManager as a
 * FragmentEventListener and onDestroyView removes it. Between those two calls, refresh() receives
 * events and redraws the adapter or the count header on the UI thread.
 */
package com.zentefen.gui;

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
import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.WatchLaterManager;
import com.zentefen.utilities.Log;

/**
 * This class displays the watch later recordings screen
 *
 */
public class WatchLaterFragment extends Fragment implements FragmentEventListener {

	private static final String TAG = "RecordingsFragment";

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SessionList mWatchLaterSessionsList;
	private WatchLaterCallback mWatchLaterCallback;
	private TextView mCountTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWatchLaterCallback = new WatchLaterCallback();
		// The list is built once per fragment instance, before any view exists, so onCreateView
		// can attach its adapter. The cast requires the host activity to be a BaseActivity.
		mWatchLaterSessionsList = new SessionList((BaseActivity) getActivity(), mWatchLaterCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires an AppCompatActivity host, and getSupportActionBar() returns null when
		// the activity has no action bar, which would make the next line throw.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.Watch_Later);

		// Paired with removeFragmentListener in onDestroyView, so events only reach this fragment
		// while its views exist.
		MainManager.getInstance().addFragmentListener(this);

		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.recordings_list_view, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recordingsListView);
		// Set the color scheme of the SwipeRefreshLayout by providing color resource ids
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary1, R.color.colorPrimaryDark1);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.d(TAG, "scroll up ask to refresh data");
				// Online, a send is requested and both activities are marked refreshing. The
				// spinner keeps turning until a DISMISS_PROGRESS event reaches refresh(), which is
				// the only place here that calls setRefreshing(false).
				if (ConnectivitySample.isConnected()) {
					MainManager.getInstance().getCurriculumManager().send();
					SessionActivity.doSessionEvent(true);
					CurriculumActivity.setRefreshing(true);
				} else { // offline: just stop the refresh indicator
					// Reuses the same dismissal path as a completed refresh, which posts its work
					// to the UI thread.
					refresh(Type.DISMISS_PROGRESS, null);
				}
			}
		});

		RecyclerView watchLaterListView = (RecyclerView) view.findViewById(R.id.TheRecordingsList);
		// improve performance if you know that changes in content will not
		// change layout size of the RecyclerView
		watchLaterListView.setHasFixedSize(true);
		// use a linear layout manager
		watchLaterListView.setLayoutManager(new LinearLayoutManager(getContext()));
		watchLaterListView.setAdapter(mWatchLaterSessionsList.getSessionAdapter());

		View headerView = inflater.inflate(R.layout.headline_header_view, container, false);
		headerView.findViewById(R.id.headline_text_view).setVisibility(View.GONE);

		mCountTextView = (TextView) headerView.findViewById(R.id.recordings_count_text_view);
		// update() runs before size() is read, so the header count is taken after the manager has
		// updated.
		MainManager.getInstance().getWatchLaterManager().update();
		int count = mWatchLaterCallback.size();
		String countText = null;
		// Singular only for exactly one: 1 gives "1 recording", while 0 gives "0 recordings" and 3
		// gives "3 recordings".
		if (count == 1) {
			countText = count + " recording";
		} else {
			countText = count + " recordings";
		}
		mCountTextView.setText(countText);
		// The header is added after its count text is set, so it appears with the correct number.
		mWatchLaterSessionsList.getSessionAdapter().addHeaderView(headerView);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is invalidated on every resume, so changes made while the fragment was
		// hidden are shown.
		mWatchLaterSessionsList.invalidateSessionAdapter();
	}

	@Override
	public void onDestroyView() {
		// Unregister before super, so no event arrives while the views are being torn down.
		MainManager.getInstance().removeFragmentListener(this);
		super.onDestroyView();
	}

	@Override
	public void refresh(Type refreshType, Object data) {
		// Every branch except DELETE_SESSION wraps its work in runOnUiThread, so views are touched
		// on the main thread whatever thread calls refresh.
		if (refreshType == FragmentEventListener.Type.DISMISS_PROGRESS) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
					mSwipeRefreshLayout.destroyDrawingCache();
					mSwipeRefreshLayout.clearAnimation();
					CurriculumActivity.setRefreshing(false);
				}
			});
		} else if (refreshType == FragmentEventListener.Type.CURRICULUM) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWatchLaterSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});
		} else if (refreshType == FragmentEventListener.Type.DELETE_SESSION) {
			// This branch runs on the caller's thread rather than being posted to the UI thread.
			mWatchLaterSessionsList.deleteSession();
		} else if (refreshType == FragmentEventListener.Type.WATCH_LATER) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Recomputes the header text with the same singular and plural rule used in
					// onCreateView.
					int count = mWatchLaterCallback.size();
					String countText = null;
					if (count == 1) {
						countText = count + " recording";
					} else {
						countText = count + " recordings";
					}
					mCountTextView.setText(countText);
					mWatchLaterSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});
		} else if (refreshType == FragmentEventListener.Type.DOWNLOAD || refreshType == FragmentEventListener.Type.CONNECTION_LOST || refreshType == FragmentEventListener.Type.CONNECTION_FOUND) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWatchLaterSessionsList.getSessionAdapter().notifyDataSetChanged();
				}
			});

		}
	}

	/**
	 * Adapts WatchLaterManager to SessionList. Positions go straight to the manager, getData
	 * always returns null and getType always returns 0.
	 */
	private class WatchLaterCallback implements SessionList.SessionCallback {

		@Override
		public Object getData(int index) {
			return null;
		}

		@Override
		public Session getSessionByPosition(int position) {
			WatchLaterManager manager = MainManager.getInstance().getWatchLaterManager();
			return manager.getSession(position);
		}

		@Override
		public int size() {
			WatchLaterManager manager = MainManager.getInstance().getWatchLaterManager();
			return manager.size();
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public String getName() {
			return "Watch Later";
		}

		@Override
		public Course getCourseByPosition(int position) {
			WatchLaterManager manager = MainManager.getInstance().getWatchLaterManager();
			// The session is found by position, and its course guid is then looked up in the
			// session manager to return the matching Course.
			Session session = manager.getSession(position);
			// gets the corresponding course
			return MainManager.getInstance().getSessionManager().getCourse(session.getCourseGuid());
		}
	}
}
