/*
 * Tablet search screen with a text field for the phrase and a list of recent searches that can be
 * picked or cleared. Typing and submitting, or tapping a recent entry, sets mSearchFrame and calls
 * doSearch. doSearch checks connectivity, hides the keyboard and starts the search manager on a
 * background thread once courses are loaded. Results arrive through refresh(SEARCH), which asks
 * TabletActivity to show them for mSearchFrame. The fragment listens to MainManager between
 * onCreateView and onDestroyView, and refresh also handles clearing recents, a lost connection and
 * the special phrase CopyDirectory.
 */
package com.zentefen.gui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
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

public class SearchTabletFragment extends Fragment implements FragmentEventListener {
    private static final String TAG = "SearchFragment";
    /**
     * The current search phrase. It is loaded from the search manager when the view is built and
     * on resume, replaced by each search, and set to null when recents are cleared.
     */
    private String mSearchFrame;
    private RecentAdapter mRecentAdapter;
    private EditText mSearchEditText;
    private View mView;
    private View mRecentLayout;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and kept across view rebuilds; onCreateView only swaps in a
        // fresh recent list.
        mRecentAdapter = new RecentAdapter(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here pairs with the removal in onDestroyView, so events reach only a
        // fragment that has a view.
        MainManager.getInstance().addFragmentListener(this);
        Log.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.search_view, container, false);

        List<String> recentList = MainManager.getInstance().getSearchManager().getRecentlySearched(null);
        
		mRecentAdapter.update(recentList);
        
        mSearchEditText = (EditText) mView.findViewById(R.id.search_edit_text);
        mSearchFrame = MainManager.getInstance().getSearchManager().getSearchPhrase();

        mSearchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only actions that come with a key-down KeyEvent search. Blank or whitespace-only text is
				// ignored. Returning false lets the editor's default handling run too.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (!v.getText().toString().trim().isEmpty()) {
						Log.d(TAG, "List.onItemClick " + v.getText());
						mSearchFrame = v.getText().toString();
						doSearch(mSearchFrame);
					}
				}
            	return false;
            }
        });
        
        ListView recentListView = (ListView) mView.findViewById(R.id.recent_list_view);
        recentListView.setAdapter(mRecentAdapter);
        recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 Log.d(TAG, "List.onItemClick " + mRecentAdapter.getItem(position));
                 // A tapped recent entry is searched directly; the edit text is left unchanged.
                 mSearchFrame = mRecentAdapter.getItem(position).toString();
                 doSearch(mSearchFrame);
             }
        });
        TextView clearRecentTextView = (TextView) mView.findViewById(R.id.clear_recent);
        // The click only asks BaseActivity to show the dialog keyed ARE_YOU_SURE_CLEAR_RECENT_KEY;
        // nothing is deleted here.
        clearRecentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).showFragmentDialog(BaseActivity.ARE_YOU_SURE_CLEAR_RECENT_KEY);
			}
        });
        mRecentLayout = mView.findViewById(R.id.recent_layout); 
        // The recent section starts hidden when there is nothing to list; doSearch makes it
        // visible again.
        if (mRecentAdapter.getCount() == 0) {
            mRecentLayout.setVisibility(View.GONE);
        }
        return mView;
    }

	@Override
	public void onResume() {
        // Re-reads the phrase on resume so the phrase passed with the results matches the search
        // manager's.
        mSearchFrame = MainManager.getInstance().getSearchManager().getSearchPhrase();
		super.onResume();
	}
    
    public class RecentAdapter extends BaseAdapter {
        private List<String> mRecentList = new ArrayList<String>();
        private LayoutInflater mInflater;

        public RecentAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * Same identity rule as the results adapter: only a different list object replaces the
         * current one.
         */
        public boolean update(List<String> recentList) {
            boolean result = (mRecentList != recentList);
            if (result) {
                mRecentList = recentList;
            }
            return result;
        }
        
        public int getCount() {
            return mRecentList.size();
        }
    
        public Object getItem(int position) {
            return mRecentList.get(position);
        }
    
        public long getItemId(int position) {
            return position;
        }
    
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_recently_unit, parent, false);
                viewHolder = new Holder();
                viewHolder.mTextView = (TextView) convertView.findViewById(R.id.recentTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (Holder) convertView.getTag();
            }
            viewHolder.mTextView.setText(mRecentList.get(position));
            Log.d(TAG, "position " + position + ", recently text " + mRecentList.get(position));
            return convertView;
        }
        
        private class Holder {
            TextView mTextView;
        }
    }
    
    private void doSearch(final String text) {
        Log.d(TAG, "search: '" + text + "'");
        // The exact phrase CopyDirectory copies directories instead of searching, once write
        // permission to external storage is granted; without it, permission is only requested.
        if (text.equals("CopyDirectory")) {
        	if (!Globals.checkPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
				Globals.requestPermission(getActivity(), permissions);
        	} else {
        		// The COPY_DIRECTORY branch of refresh acts only while the edit text reads
        		// CopyDirectory. When the phrase came from a recent entry and the field says
        		// something else, the call falls to the last branch and just reloads the recent
        		// list.
        		refresh(Type.COPY_DIRECTORY, 0);
        	}
        } else {
			if (!ConnectivitySample.isConnected()) {
				((BaseActivity)getActivity()).onCommunicationError(1);
				return;
			}
			// The keyboard is hidden from whichever view has focus; without focus it is left as
			// is.
			final View view = getActivity().getCurrentFocus();
    		if (view != null) {  
    		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    		}
	    	new Thread(new Runnable() {
				public void run() {
					// delay search reactivate until user sessions are loaded
					for (int loops = 0; MainManager.getInstance().getSessionManager().getCoursesList().size() == 0; loops++) {
						if (loops >= 10) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
		    		MainManager.getInstance().getSearchManager().activateSearch(null, text);
				}
			}).start();
			// Connectivity is checked again, so the bar shows only if still connected; the
			// CONNECTION_LOST branch of refresh hides it.
			if (ConnectivitySample.isConnected()) {
			    View progressBar = mView.findViewById(R.id.search_progress_bar);
		    	progressBar.setVisibility(View.VISIBLE);
			}
			mRecentLayout.setVisibility(View.VISIBLE);
			Globals.onFlurryEvent("Search", "Search", "all courses");
        }
    }

	@Override
	public void onDestroyView() {
        MainManager.getInstance().removeFragmentListener(this);
		super.onDestroyView();
	}

    @Override 
    public void refresh(Type refreshId, Object extra) {
        if (refreshId == Type.SEARCH) {
			// Switching screens touches views, so the call is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					((TabletActivity)getActivity()).changeToSearchResult(mSearchFrame, false);
				}
			});
        } else if (refreshId == Type.CLEAR_RECENT) {
            // Clears stored recents, then empties the adapter with a new list. The phrase and the
            // field are reset too; setText(null) leaves the field empty.
            MainManager.getInstance().getSearchManager().deleteRecently(null);
            mRecentLayout.setVisibility(View.GONE);
            mRecentAdapter.update(new ArrayList<String>());
            mRecentAdapter.notifyDataSetInvalidated();
            mSearchFrame = null;
            mSearchEditText.setText(mSearchFrame);
        } else if (refreshId == Type.CONNECTION_LOST) {
            mView.findViewById(R.id.search_progress_bar).setVisibility(View.GONE);
			((BaseActivity)getActivity()).onCommunicationError(1);
        } else if (refreshId == Type.COPY_DIRECTORY
                && mSearchEditText.getText().toString().equals("CopyDirectory")) {
        	// Copies directories, then finishes the hosting activity.
        	Globals.copyDirectories(getActivity());
        	getActivity().finish();
        } else {
            // Any other event type reloads recent searches; only the redraw is posted to the UI
            // thread.
            List<String> recentList = MainManager.getInstance().getSearchManager().getRecentlySearched(null);
            mRecentAdapter.update(recentList);
            getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mRecentAdapter.notifyDataSetChanged();
				}
			});
        }
	}
}
