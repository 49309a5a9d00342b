/*
 * Shows a search screen with a query field and a list of recent searches, both filled from
 * MainManager's search manager. Submitting the field or tapping a recent entry calls doSearch. It
 * handles the exact text "CopyDirectory" as a command, reports an error when offline, or else
 * starts a background thread that waits for the courses list and then activates the search. The
 * fragment registers with MainManager in onCreateView and unregisters in onDestroyView. Events
 * come back through refresh, which opens results, clears recents, handles a lost connection,
 * copies directories or reloads the list.
 */
package com.zentefen.gui;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements FragmentEventListener
{
	private static final String TAG = "SearchFragment";
	/**
	 * Created in onCreate so it exists before onCreateView gives it data and binds it to the
	 * ListView.
	 */
	private RecentAdapter mRecentAdapter;
	private EditText mSearchEditText;
	/**
	 * Holds the phrase last searched or restored; refresh(SEARCH) passes it to
	 * SearchResultFragment, so every search path sets it before calling doSearch.
	 */
	private String mSearchFrame;
	private View mView;
	private View mRecentLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mRecentAdapter = new RecentAdapter(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.Search);
		MainManager.getInstance().addFragmentListener(this);

		Log.d(TAG, "onCreateView");

		mView = inflater.inflate(R.layout.search_view, container, false);

		// The returned list becomes the adapter's backing list by reference, not by copy.
		List<String> recentlyText = MainManager.getInstance().getSearchManager().getRecentlySearched(null);

		mRecentAdapter.update(recentlyText);

		mSearchEditText = (EditText) mView.findViewById(R.id.search_edit_text);
		// Restores the phrase kept by the search manager, so returning to this screen shows the
		// last query.
		mSearchFrame = MainManager.getInstance().getSearchManager().getSearchPhrase();
		mSearchEditText.setText(mSearchFrame);

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only editor actions that carry a key-down KeyEvent start a search, and blank or
				// whitespace-only text is ignored. Returning false lets the default editor action
				// still run.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && !v.getText().toString().trim().isEmpty())
				{
					Log.d(TAG, "List.onItemClick " + v.getText());
					mSearchFrame = v.getText().toString();
					doSearch(mSearchFrame);
				}

				return false;
			}
		});

		ListView mRecentListView = (ListView) mView.findViewById(R.id.recent_list_view);
		mRecentListView.setAdapter(mRecentAdapter);
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				Log.d(TAG, "List.onItemClick " + mRecentAdapter.getItem(position));
				// getItem returns Object, so toString recovers the stored String.
				mSearchFrame = mRecentAdapter.getItem(position).toString();
				doSearch(mSearchFrame);
			}
		});

		TextView clearRecentTextView = (TextView) mView.findViewById(R.id.clear_recent);
		// The click only opens a confirmation dialog; the list is emptied later, when refresh
		// receives CLEAR_RECENT.
		clearRecentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				((BaseActivity) getActivity()).showFragmentDialog(BaseActivity.ARE_YOU_SURE_CLEAR_RECENT_KEY);
			}
		});

		mRecentLayout = mView.findViewById(R.id.recent_layout);

		// The recent section starts hidden when there is nothing to show; doSearch makes it
		// visible again.
		if (mRecentAdapter.getCount() == 0)
		{
			mRecentLayout.setVisibility(View.GONE);
		}

		return mView;
	}

	@Override
	public void onResume()
	{
		// Looks the field up again through mView and re-reads the stored phrase on every resume,
		// overwriting whatever text was in the field.
		EditText searchEditText = (EditText) mView.findViewById(R.id.search_edit_text);
		mSearchFrame = MainManager.getInstance().getSearchManager().getSearchPhrase();
		searchEditText.setText(mSearchFrame);

		super.onResume();
	}

	private void doSearch(final String text)
	{
		Log.d(TAG, "search: '" + text + "'");

		// The exact text "CopyDirectory" is a command, not a query. Without write permission it
		// only requests it. With permission it sends COPY_DIRECTORY to this fragment's own
		// refresh, which checks the field again before copying.
		if (text.equals("CopyDirectory"))
		{
			if (!Globals.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String[] MY_PERMISSIONS =
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
						};
				Globals.requestPermission(getActivity(), MY_PERMISSIONS);
			}
			else
			{
				FragmentEventListener.Type fragmentId = Type.COPY_DIRECTORY;
				this.refresh(fragmentId, 0);
			}
		}
		else if (!ConnectivitySample.isConnected())
		{
			((BaseActivity) getActivity()).onCommunicationError(1);

		}
		else
		{
			// Hides the keyboard only when some view has focus, because its window token is
			// needed.
			View view = getActivity().getCurrentFocus();
			if (view != null)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Size is checked before retris++ < 10, so with an empty list retris goes 0
					// through 9 and the loop sleeps at most 10 times. The search then starts even
					// if the list is still empty. An interrupt is swallowed and the loop
					// continues.
					int retris = 0;

					// wait up to about 10 seconds for the courses list to be loaded
					while (MainManager.getInstance().getSessionManager().getCoursesList().size() == 0 && retris++ < 10)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							// nothing to do here
						}
					}

					MainManager.getInstance().getSearchManager().activateSearch(null, text);
				}
			}).

					start();


			// Connectivity is checked again after the thread has started; the bar is shown only if
			// still connected.
			if (ConnectivitySample.isConnected())
			{
				View progressBar = mView.findViewById(R.id.search_progress_bar);
				progressBar.setVisibility(View.VISIBLE);
			}

			// Shown even when the adapter is empty.
			mRecentLayout.setVisibility(View.VISIBLE);

			Globals.onFlurryEvent("Search", "Search", "all courses");
		}
	}

	@Override
	public void onDestroyView()
	{
		MainManager.getInstance().removeFragmentListener(this);
		super.onDestroyView();
	}


	@Override
	public void refresh(Type refreshType, Object data)
	{
		if (refreshType == Type.SEARCH)
		{
			SearchResultFragment searchResultFragment = new SearchResultFragment();
			searchResultFragment.init(mSearchFrame);
			((CurriculumActivity) getActivity()).activateInsideFragment(searchResultFragment, "SEARCH");
		}
		else if (refreshType == Type.CLEAR_RECENT)
		{
			// Deletes the stored recents, swaps in a new empty list and invalidates the view. It
			// also clears the field, since setText(null) shows empty text.
			MainManager.getInstance().getSearchManager().deleteRecently(null);

			mRecentLayout.setVisibility(View.GONE);
			mRecentAdapter.update(new ArrayList<String>());
			mRecentAdapter.notifyDataSetInvalidated();
			mSearchFrame = null;
			mSearchEditText.setText(mSearchFrame);
		}
		else if (refreshType == Type.CONNECTION_LOST) {
			View progressBar = mView.findViewById(R.id.search_progress_bar);
			progressBar.setVisibility(View.GONE);
			((BaseActivity) getActivity()).onCommunicationError(1);
		}
		else if (refreshType == Type.COPY_DIRECTORY
				&& mSearchEditText.getText().toString().equals("CopyDirectory"))
		{
			// Copies, then closes the whole activity; this runs only while the field still reads
			// exactly "CopyDirectory".
			Globals.copyDirectories(getActivity());
			getActivity().finish();
		}
		else
		{
			// Any other event type reloads the recents. The list is swapped on the calling thread,
			// but the change notification is posted to the UI thread.
			final List<String> recentlyText = MainManager.getInstance().getSearchManager().getRecentlySearched(null);
			mRecentAdapter.update(recentlyText);

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mRecentAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public class RecentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private List<String> mRecentList = new ArrayList<>();

		public RecentAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the list by reference and returns true only when a different list object is
		 * given. The same object with changed contents returns false, so callers must still
		 * notify. The argument must not be null, because getCount calls size on it.
		 */
		public boolean update(List<String> path)
		{
			boolean isSame = true;

			if (mRecentList != path)
			{
				isSame = false;
				mRecentList = path;
			}

			return !isSame;
		}

		@Override
		public int getCount()
		{
			return mRecentList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mRecentList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;

			// A new row is inflated only when none is recycled; the Holder in the view's tag saves
			// repeating findViewById for reused rows.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.search_recently_unit, parent, false);
				holder = new Holder();
				holder.mTextView = (TextView) convertView.findViewById(R.id.recentTextView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}

			holder.mTextView.setText(mRecentList.get(position));

			Log.d(TAG, "position " + position +", recently text " + mRecentList.get(position));

			return convertView;
		}

		private class Holder
		{
			TextView mTextView;
		}
	}
}
