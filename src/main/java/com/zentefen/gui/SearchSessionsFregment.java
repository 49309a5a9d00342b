/*
 * Shows search results as a list of key-frame thumbnails with text, and opens the player for the
 * one the user taps. The fragment registers with MainManager as a FragmentEventListener in
 * onCreate and unregisters in onDestroy. A SEARCH refresh reads the result items from the search
 * manager and, in PAAM mode, keeps only the current PAAM session's items; it then hands them to
 * ResultAdapter or shows the empty-search label. A tap passes the item's course, session and time
 * to chooseChapter, which starts the video or slides player at that time, and then finishes the
 * hosting activity.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.data.SearchResultItem;
import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.model.MainManager;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.ImageLoader;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchSessionsFregment extends Fragment implements FragmentEventListener {
    public static final String TAG = "SearchSessionsFregment";
    private ListView mResultListView;
    private ResultAdapter mResultAdapter;
    private TextView mEmptySearsh;
    /**
     * Whether the last search had results. It starts true so the empty label stays hidden until a
     * search comes back empty; onCreateView reads it so a rebuilt view still shows the label.
     */
    private boolean mToShow = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainManager.getInstance().addFragmentListener(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_session_view, container, false);
		mEmptySearsh = (TextView) view.findViewById(R.id.emptySearsh);
		if(!mToShow) {
			mEmptySearsh.setVisibility(View.VISIBLE);
		}
		
		mResultListView = (ListView) view.findViewById(R.id.resultListView);
        // The adapter outlives the view, so a view rebuilt after a search keeps its results
        // instead of starting empty.
        if (mResultAdapter == null) {
            mResultAdapter = new ResultAdapter(getActivity());
        }
        mResultListView.setAdapter(mResultAdapter);
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 resultListOnItemClick(position);
             }
        });
        
		return view;
	}
	
	@Override
	public void onDestroy() {
        MainManager.getInstance().removeFragmentListener(this);
		super.onDestroy();
	}

    private void resultListOnItemClick(int position) {
        Log.d(TAG, "mSessionsList.onItemClick " + position);
        
        // Positions index the adapter's list directly, since getItemId returns the position
        // itself.
        SearchResultItem searchResultItem = (SearchResultItem) mResultAdapter.getItem(position);
        String COURSE_GUID = searchResultItem.getCourseGuid();
        String SESSION_GUID = searchResultItem.getSessionGuid();
        // The result's session time is narrowed to an int and used as the player's start time in
        // milliseconds.
        int startTimeMsec = (int)searchResultItem.getSessionTime();

        chooseChapter(COURSE_GUID, SESSION_GUID, startTimeMsec);
        getActivity().finish();
        // in PAAM mode also close the player activity behind the search
        if (MainManager.getInstance().getAccount().isPaamMode()) {
        	List<GuiEventListener> guiEventListeners = MainManager.getInstance().getGuiListeners();
            // The second-to-last registered GUI listener is taken as the activity behind this one,
            // and it is finished only if it is a BasePlayerActivity. The list must hold at least
            // two listeners, otherwise the index is negative and get throws.
            GuiEventListener mainGuiEventListener = guiEventListeners.get(guiEventListeners.size()-2);
			if (mainGuiEventListener instanceof BasePlayerActivity) {
				((Activity)mainGuiEventListener).finish();
			}
        }
    }

    @Override 
    public void refresh(Type refreshType, Object extra) {
        if (Type.SEARCH.equals(refreshType)) {
            List<SearchResultItem> resultItemsList = MainManager.getInstance().getSearchManager().getResultItems();
            if (MainManager.getInstance().getAccount().isPaamMode()) {
	            // session mode of search
				ArrayList<SearchResultItem> paamSessionItemsList = new ArrayList<SearchResultItem>();
				String paamSessionGuid = MainManager.getInstance().getAccount().getPaamSessionGuid();
				// Matching is exact GUID equality and keeps the original order; if no item
				// matches, the empty label is shown instead of the list.
				for (SearchResultItem searchResultItem : resultItemsList) {
					if (searchResultItem.getSessionGuid().equals(paamSessionGuid))
						paamSessionItemsList.add(searchResultItem);
				}
				resultItemsList = paamSessionItemsList;
            }
            
            // Stored so that onCreateView can restore the empty label if the view is rebuilt
            // later.
            mToShow = !resultItemsList.isEmpty();
			if (mToShow) {
				mEmptySearsh.setVisibility(View.GONE);
				// update swaps the list only when it is a different object, but
				// notifyDataSetChanged runs either way, so the rows redraw even if the same list
				// was changed in place.
				mResultAdapter.update(resultItemsList);
				mResultAdapter.notifyDataSetChanged();
				mResultListView.setVisibility(View.VISIBLE);
			} else {
				mEmptySearsh.setVisibility(View.VISIBLE);
				mResultListView.setVisibility(View.GONE);
			}
        } else if (Type.SEARCH_CLEAN.equals(refreshType)) {
            // Only the list is hidden here; the empty label and the adapter's data are left as
            // they were.
            mResultListView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Keeps a reference to the list given to update rather than a copy, so later changes to that
     * list show on the next redraw.
     */
    public class ResultAdapter extends BaseAdapter {
        private List<SearchResultItem> mResultItemsList = new ArrayList<SearchResultItem>();
        private Context mContext;
        private LayoutInflater mInflater;
        private ImageLoader imageLoader;

        public ResultAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            imageLoader = new ImageLoader(R.drawable.stub);
        }
        
        public boolean update(List<SearchResultItem> resultItemsList) {
            // Identity, not content, comparison: passing the list already held returns false and
            // changes nothing.
            boolean result = (mResultItemsList != resultItemsList);
            if (result) {
                mResultItemsList = resultItemsList;
            }
            return result;
        }
        
        public int getCount() {
            return mResultItemsList.size();
        }
    
        public Object getItem(int position) {
            return mResultItemsList.get(position);
        }
    
        public long getItemId(int position) {
            return position;
        }
    
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position > getCount()) {
                Log.e(TAG, "position > getCount " + position);
            } else {
                ViewSessionHolder viewHolder;
                // New rows are inflated once and their child views are cached in a holder kept in
                // the view's tag; recycled rows reuse that holder instead of calling findViewById
                // again.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.search_result_unit, parent, false);
                    viewHolder = new ViewSessionHolder();
                    viewHolder.mTextTextView = (TextView) convertView.findViewById(R.id.resultTextTextView);
                    viewHolder.mSessionTitleTextView = (TextView) convertView.findViewById(R.id.resultSessionTitleTextView);
                    viewHolder.mCourseNameTextView = (TextView) convertView.findViewById(R.id.resultCourseNameTextView);
                    viewHolder.mSrcStreamName = (TextView) convertView.findViewById(R.id.resultSrcStreamName);
                    viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.resultImageView);
                    viewHolder.mDurationTextView = (TextView) convertView.findViewById(R.id.resultDurationTextView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewSessionHolder) convertView.getTag();
                }
                SearchResultItem searchResultItem = mResultItemsList.get(position);
                String text = "";
                // A result with empty match text shows its title instead; getText must not return
                // null, since isEmpty is called on it.
                if (!searchResultItem.getText().isEmpty()) {
                    text = searchResultItem.getText();
                } else {
                    text = searchResultItem.getTitle();
                }
                viewHolder.mTextTextView.setText(text);
				viewHolder.mSessionTitleTextView.setText(searchResultItem.getSession().getTitle());
                // The course name row is always hidden in this list.
                viewHolder.mCourseNameTextView.setVisibility(View.GONE);
				viewHolder.mSrcStreamName.setText(searchResultItem.getSrcStreamName());
                String imageURL = searchResultItem.getSession().getKeyFrameURL(true);
                // Without a key-frame URL, neither the image nor its layout size is touched.
                if (null != imageURL) {
                    imageLoader.displayImage(imageURL, viewHolder.mImageView);
                    if (!Globals.isTablet()) {
                        // The drawable is read straight after displayImage, so it may be the stub
                        // or the loaded frame; if there is none, a 266 by 149 size is assumed.
                        Drawable keyFrameDrawable = viewHolder.mImageView.getDrawable();
                        int imageHeight = keyFrameDrawable != null ? keyFrameDrawable.getIntrinsicHeight() : 149;
                        int imageWidth = keyFrameDrawable != null ? keyFrameDrawable.getIntrinsicWidth() : 266;

                        // scale the key frame to 40% of the screen width, keeping its aspect ratio
                        Point screenSize = new Point();
                        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
                        // Multiplying before dividing keeps integer precision. For example, on a
                        // 1080-pixel-wide screen a 266 by 149 frame becomes 432 wide and
                        // 149*4*1080/(10*266) = 241 high.
                        imageHeight = imageHeight * 4 * screenSize.x / (10 * imageWidth);
                        imageWidth = screenSize.x * 4 / 10;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                        viewHolder.mImageView.setLayoutParams(params);
                    }
                }
                // Adding 500 before dividing rounds milliseconds to the nearest second: 61,499 ms
                // gives 61 and 61,500 ms gives 62.
                viewHolder.mDurationTextView.setText(Globals.secondsForTimeFormat((searchResultItem.getSessionTime() + 500) / 1000));
                Log.d(TAG, "position " + position + ", result text " + text);
            }
            return convertView;
        }
        
        private class ViewSessionHolder {
            TextView mTextTextView;
            TextView mDurationTextView;
            TextView mSessionTitleTextView;
            TextView mCourseNameTextView;
            TextView mSrcStreamName;
            ImageView mImageView;
        }
    }

    /**
     * Looks up the session by GUID, so the GUID must resolve to a session before getUrl is called.
     * If the download center holds a whole file for the session URL, the "buffer" extra is true.
     * Video sessions open VideoPlayerActivity after its run counter is reset; all others open
     * SlidesPlayerActivity. Both get the URL, start time and GUIDs as extras.
     */
    protected void chooseChapter(String courseGuid, String sessionGuid, int startTimeMsec) {
    	Session session = MainManager.getInstance().getSessionManager().getSession(sessionGuid);
        String sessionUrl = session.getUrl();
        Log.d(TAG, "SlidePlay " + sessionUrl + ", startTimeMsec " + startTimeMsec +
                ", COURSE_GUID " + courseGuid + ", SESSION_GUID " + sessionGuid);
        boolean isWhole = false;
        SessionFile sessionFile = SessionDownloadCenter.getInstance().getSessionFile(sessionUrl);
        if (sessionFile != null) {
        	if (sessionFile.isWhole()) {
        		isWhole = true;
        	}
        }
		Intent intent;
        if (session.isVideo()) {
        	intent = new Intent(getActivity(), VideoPlayerActivity.class);
        	VideoPlayerActivity.resetRunCounter();
        } else {
        	intent = new Intent(getActivity(), SlidesPlayerActivity.class);
        }
        intent.putExtra("url", sessionUrl);
        intent.putExtra("startTimeMsec", startTimeMsec);
        intent.putExtra("courseGuid", courseGuid);
        intent.putExtra("sessionGuid", sessionGuid);
        intent.putExtra("buffer", isWhole);
        startActivityForResult(intent, 21);
		// Reports a "Play" event tagged as coming from search through Globals.
		Globals.onFlurryEvent("Play", "", "from search");
    }    
}
