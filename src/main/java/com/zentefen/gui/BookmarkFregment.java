/*
 * Fragment that lists the session's bookmarks, with swipe-to-delete and an undo row. It registers
 * with MainManager and asks its activity for a refresh, and the refresh callback stores the list
 * and passes the same list to the adapter. When a delete row is set, the adapter draws one extra
 * row at mDeletePosition, so later list positions sit one past their bookmark index; getRealIndex
 * maps them back. A swipe sets that row and asks the activity to delete; touches, taps and scrolls
 * clear it, and undo re-adds a copy as pending.
 */
package com.zentefen.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.data.Bookmark;
import com.zentefen.gui2.SwipeDismissListViewTouchListener;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.List;

public class BookmarkFregment extends Fragment implements FragmentEventListener {
	private static final String TAG = "BookmarkFregment";
	private List<Bookmark> mListBookmarks;
	private BookmarkAdapter mBookmarkAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is undone in onDestroy, so refresh callbacks reach only a live fragment.
		MainManager.getInstance().addFragmentListener(this);

		// init bookmark list
		final Context context = getActivity();
		// The adapter must exist before the refresh request, because the response path calls
		// update on it.
		mBookmarkAdapter = new BookmarkAdapter(context);

		((BaseActivity) getActivity()).refresh(ModelHandler.Refresh.BOOKMARK_FRAGMENT, null);
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.bookmark_view, container, false);
		
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the root outside the list clears any delete row; returning true
				// consumes the event.
				mBookmarkAdapter.setDeleteBookmark(-1);
				printBookmarks(mBookmarkAdapter.mBookmarks, 1);
				mBookmarkAdapter.notifyDataSetChanged();
				return true;
			}
		});
		
		final ListView bookmarkList = (ListView) rootView.findViewById(R.id.bookmarkList);
		bookmarkList.setAdapter(mBookmarkAdapter);
		
		// Swipes report a list position. onDelete maps it to a bookmark index, which is -1 when
		// the swiped row is the delete row itself.
		final SwipeDismissListViewTouchListener listListener = new SwipeDismissListViewTouchListener(bookmarkList, new SwipeDismissListViewTouchListener.DismissCallbacks() {
			@Override
			public boolean canDismiss(int position) {
				return true;
			}
			
			@Override
			public boolean onDelete(int position) {
				boolean removed = false;
				Log.d(TAG, "mBookmarkList.setOnTouchListener onDelete " + position);
				// The flag makes getView draw the deleting layout and makes item taps return
				// early.
				MainManager.getInstance().getBookmarkManager().setDeletionInProgress(true);
				
				final int bcount = mListBookmarks.size();
				final int index = mBookmarkAdapter.getRealIndex(position);
				if(index != -1){
					// An index past the fragment's list ends the delete with nothing changed.
					if(mListBookmarks.size() <= index){
						return removed;
					}
					Bookmark remoteBookmark = mListBookmarks.get(index);
					// A bookmark that is not deletable raises communication error 18 and leaves
					// the list as it is.
					if(remoteBookmark.isDeletable() == false){
						BaseActivity activity = (BaseActivity) getActivity();
						activity.onCommunicationError(18);//no permission to delete pinned bookmarks
						return removed;
					}
				}
				
				// The return value tells whether a delete row already existed before this swipe.
				removed = mBookmarkAdapter.haveDeleteCell();//in case there is a delete cell already
				// The delete row is drawn at the bookmark's own index. For [a, b, c], swiping b
				// gives a delete row at position 1, and b shifts down to position 2 with four rows
				// in all.
				mBookmarkAdapter.setDeleteBookmark(index);
				if(index != -1){
					((BaseActivity) getActivity()).refresh(ModelHandler.Refresh.BOOKMARK_DELETE, Integer.toString(index));
				}
				// Only logs; it detects that the delete refresh did not shrink mListBookmarks
				// during this call.
				if(bcount == mListBookmarks.size())
					Log.w(TAG, "size not changed");
				
				printBookmarks(mListBookmarks, 2);
				mBookmarkAdapter.notifyDataSetChanged();				
				return removed;
			}
			
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				Log.d(TAG, "mBookmarkList.setOnTouchListener onDismiss " + reverseSortedPositions[0]);
			}
		});
		bookmarkList.setOnTouchListener(listListener);
		
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps are ignored while a deletion is in progress.
					if(MainManager.getInstance().getBookmarkManager().isDeletionInProgress()){
						return;
					}
					
					final int index = mBookmarkAdapter.getRealIndex(position);
					//to cancel delete cell in case it exists
					mBookmarkAdapter.setDeleteBookmark(-1);
					printBookmarks(mBookmarkAdapter.mBookmarks, 3);
					mBookmarkAdapter.notifyDataSetChanged();
					
					// A tap on the delete row gives -1 and selects nothing. Otherwise the
					// bookmark's real time goes to the activity as a string, and the analytics
					// event labels type 2 important and anything else unclear.
					if(index != -1){
						Log.d(TAG, "mBookmarkList.onItemClick " + index + ", time position "+ mListBookmarks.get(index).getRealTime());
						((BaseActivity) getActivity()).refresh(ModelHandler.Refresh.BOOKMARK_CHOSEN, Integer.toString(mListBookmarks.get(index).getRealTime()));
						Globals.onFlurryEvent("Bookmark selected", "", mListBookmarks.get(index).getStatusType() == 2 ? "important" : "unclear");
					}
				}
				
			});
		
		// Any scroll state change clears the delete row.
		bookmarkList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//to cancel delete cell in case it exists
				mBookmarkAdapter.setDeleteBookmark(-1);
				printBookmarks(mBookmarkAdapter.mBookmarks, 4);
				mBookmarkAdapter.notifyDataSetChanged();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.v(TAG, "onScroll");
			}
		});


		// A new view starts with no delete row.
		mBookmarkAdapter.setDeleteBookmark(-1);
		if(MainManager.getInstance().getAccount().isPaamMode()){
			View bookmarksTitle = rootView.findViewById(R.id.bookmarksTitle);
			bookmarksTitle.setVisibility(View.VISIBLE);
		}
		return rootView;
	}
	


	/**
	 * Logs each bookmark as its index, text, edit type in brackets, and a pending mark. outIndex
	 * tags the caller: 1 root touch, 2 delete, 3 tap, 4 scroll, 5 populate. One pending bookmark
	 * gives "2) bookmarks: 0:foo (1)pending, ".
	 */
	public static void printBookmarks(List<Bookmark> bookmarks, int outIndex){
		StringBuilder boo = new StringBuilder(outIndex + ") bookmarks: ");
		for (int i = 0; i < bookmarks.size(); i++) {
			boo.append(i).append(":").append(bookmarks.get(i).getText()).append(" (").append(bookmarks.get(i).getEditType()).append(")").append(
					bookmarks.get(i).isPending() ? "pending, " : ", ");
		}
		Log.i(TAG, boo.toString());
	}

	@Override
	public void onDestroy() {
		MainManager.getInstance().removeFragmentListener(this);

		super.onDestroy();
	}

	@Override
	public void refresh(FragmentEventListener.Type refreshType, Object objToRefresh1) {
		Log.d(TAG, "Received Get Bookmarks response Refresh type : " + refreshType);
		// Only the two bookmark refresh types are handled; every other type is only logged.
		if (FragmentEventListener.Type.BOOKMARK.equals(refreshType) || FragmentEventListener.Type.BOOKMARK_FROM_COMMUNICATION.equals(refreshType)) {
			
			@SuppressWarnings("unchecked")
			final List<Bookmark> listBookmarks = (List<Bookmark>) objToRefresh1;
			// After a server response whose size differs, pending bookmarks go back at their old
			// indexes. Old [a, p, b] with p pending and new [a, b] gives [a, p, b]. The new list
			// is changed in place, and a pending bookmark whose index is past its end goes last.
			if (FragmentEventListener.Type.BOOKMARK_FROM_COMMUNICATION.equals(refreshType) && mListBookmarks != null && mListBookmarks.size() != listBookmarks.size()) {
				//add back pending bookmarks
				for(int i = 0; i < mListBookmarks.size(); i++){
					if(mListBookmarks.get(i).isPending()){
						listBookmarks.add(Math.min(i, listBookmarks.size()),mListBookmarks.get(i));
					}
				}
			}
			// Only a plain BOOKMARK refresh clears the delete row; a communication refresh keeps
			// it on screen.
			final boolean removeDeleted = FragmentEventListener.Type.BOOKMARK.equals(refreshType);
			// The list swap and the adapter update are posted to the UI thread, and mListBookmarks
			// changes only there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListBookmarks = listBookmarks;
					populateBookmarkList(removeDeleted);
				}
			});
		}
	}

	/**
	 * update always returns true, so this always posts the notify and returns true. When already
	 * on the UI thread, runOnUiThread runs the block at once.
	 */
	private boolean populateBookmarkList(final boolean removeDeleted) {
		boolean changed = false;
		if (mBookmarkAdapter.update(mListBookmarks)) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(removeDeleted)
						mBookmarkAdapter.setDeleteBookmark(-1);
					printBookmarks(mBookmarkAdapter.mBookmarks, 5);
					mBookmarkAdapter.notifyDataSetChanged();
				}
			});
			changed = true;

		}

		return changed;
	}

	/**
	 * Adapter over mBookmarks that adds one row at mDeletePosition when it is not -1. The row
	 * shows a deleting layout while a deletion is in progress and otherwise an undo layout.
	 */
	public class BookmarkAdapter extends BaseAdapter {
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A position above the count returns the recycled view unchanged.
			if(position > getCount()){
				Log.e(TAG, "position > getCount " + position);
				return convertView;
			}
			
			View flipper = convertView;
			// The deleting and deleted rows are always freshly inflated and carry no tag, so the
			// tag check below never reuses them as bookmark rows.
			if(MainManager.getInstance().getBookmarkManager().isDeletionInProgress() && position == mDeletePosition){//deleting cell
				flipper = mInflater.inflate(R.layout.bookmark_unit_deleting, parent, false);
			}
			else if(position == mDeletePosition){//deleted cell
				flipper = mInflater.inflate(R.layout.bookmark_unit_deleted, parent, false);
				ImageButton undo = (ImageButton) flipper.findViewById(R.id.bookmarkDeletedButton);
				undo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "undo delete");
						// Undo sends a copy with edit type 1 to the bookmark manager as pending
						// and to the player activity, then clears the delete row.
						if(mDeletedBookmark == null){
							Log.d(TAG, "undo delete fail");
						}
						else{
							Bookmark copy = new Bookmark(mDeletedBookmark);
							copy.setEditType((byte) 1);
							MainManager.getInstance().getBookmarkManager().addPendingBookmark(copy);
							((BasePlayerActivity) getActivity()).sessionBookmark(copy);
							
							setDeleteBookmark(-1);
						}
						
					}
				});
				Log.d(TAG, "position " + position + " deleted");
			}
			else{
				BookmarkHolder holder = null;
				
				if(convertView == null || convertView.getTag() == null){
					flipper = mInflater.inflate(R.layout.bookmark_unit, parent, false);
					holder = new BookmarkHolder();
					holder.mIcon = (ImageView) flipper.findViewById(R.id.bookmarkIcon);
					holder.mTextView = (TextView) flipper.findViewById(R.id.bookmarkText);
					flipper.setTag(holder);
				}
				else{
					holder = (BookmarkHolder)flipper.getTag();
				}
				// Maps the position past the delete row back to the bookmark index.
				int index = getRealIndex(position);
				Bookmark b = mBookmarks.get(index);
				// Each row's text starts with the bookmark time in square brackets.
				String text = "[" + com.zentefen.utilities.Globals.intForTime(b.getRealTime()) + "] ";
				// A status auth of 2 shows the user icon whatever the type. Otherwise only types 2
				// and 1 get icons, and any other type returns the row without updating its text.
				if(b.getStatusAuth() == 2){
					//user comment
					holder.mIcon.setImageResource(R.drawable.user);
				}
				else if(b.getStatusType() == 2){
					//important
					holder.mIcon.setImageResource(R.drawable.important);
				}
				else if(b.getStatusType() == 1){
					//unclear
					holder.mIcon.setImageResource(R.drawable.unclear);
				}
				else{
					return flipper;//fail
				}

				String desc = b.getText();
				// Empty text falls back to a bracketed label by type; the type 3 label can only be
				// reached here through the auth 2 branch.
				if(desc == null || desc.length() == 0){
					if(b.getStatusType() == 2){
						desc = "[" + mContext.getText(R.string.Important) + "]";
					}
					else if(b.getStatusType() == 1){
						desc = "[" + mContext.getText(R.string.Unclear) + "]";
					}	
					else if(b.getStatusType() == 3){
						desc = "[" + mContext.getText(R.string.Comment) + "]";
					}	
				}
				text += desc;
				holder.mTextView.setText(text);
				Log.d(TAG, "position " + position + ", index " + index + ", text " + mBookmarks.get(index).getText());
			}
			
			return flipper;
		}

		@Override
		public int getCount() {
			// For three bookmarks, the count is 3, or 4 while a delete row is set.
			return mBookmarks.size() + ((mDeletePosition == -1) ? 0 : 1);
		}

		@Override
		public Object getItem(int position) {
			return mBookmarks.get(getRealPosition(position));
		}
		
		@Override
		public long getItemId(int position) {
			return getRealPosition(position);
		}
		
		public int getRealPosition(int position){
			// With mDeletePosition 1, positions 0, 1, 2, 3 map to 0, 1, 1, 2; the delete row maps
			// to its own index.
			return (position > mDeletePosition && mDeletePosition != -1) ? position - 1 : position;
		}
		
		public int getRealIndex(int position){
			// Same mapping as getRealPosition, except that the delete row itself gives -1, which
			// callers use to skip it.
			return (position == mDeletePosition) ? -1 : ((position > mDeletePosition && mDeletePosition != -1) ? position -1 : position);
		}
		
		public boolean haveDeleteCell(){
			return mDeletePosition != -1;
		}
		
		/**
		 * A real index stores the row position and keeps the bookmark from the fragment's list for
		 * undo; -1 clears both.
		 */
		public void setDeleteBookmark(int index){
			if(index == -1){
				mDeletePosition = -1;
				mDeletedBookmark = null;
			}
			else{
				mDeletePosition = index;
				mDeletedBookmark = mListBookmarks.get(mDeletePosition);
			}
		}

		/**
		 * With an Object argument, List.remove removes by equality, not by position.
		 */
		public void remove(Object realPosition) {
			mBookmarks.remove(realPosition);
		}
		
		private LayoutInflater mInflater;
		private Context mContext;
		private int mDeletePosition = -1;
		private Bookmark mDeletedBookmark;
		
		public BookmarkAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		private List<Bookmark> mBookmarks;
		
		/**
		 * Stores the reference without copying, so the adapter and the fragment share one list,
		 * pending merges included.
		 */
		public boolean update(List<Bookmark> listBookmarks) {
			boolean changed = false;
			// The new list is always taken as changed.
			changed = true;
			
			mBookmarks = listBookmarks;
			
			return changed;
		}
		
		/**
		 * Caches the two child views of a bookmark row in its tag, so recycled rows skip
		 * findViewById.
		 */
		private class BookmarkHolder {
			private TextView mTextView;
			private ImageView mIcon;
		}
	}

}
