/*
 * Keeps a user's bookmarks in two lists, confirmed ones and pending ones awaiting upload, and
 * stores the pending list as a JSON array in pending_bookmarks.dat so it survives restarts. New
 * bookmarks enter through addPendingBookmark, which drops duplicates, saves the file and either
 * starts a background loop thread or wakes the running one. While connected, that thread calls
 * send to post the leading run of pending bookmarks that share one session GUID, then waits
 * PENDING_TIME before checking again. sent consumes the server's per-bookmark results in order,
 * moves successes to the confirmed list, saves, and sends the next run. Both lists are guarded by
 * the instance lock, while the thread flags are read and written without it.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.communication.rest.bookmark.GetBookmarksRequestAws;
import com.zentefen.communication.rest.bookmark.GetBookmarksResponseAws;
import com.zentefen.communication.rest.bookmark.SetBookmarksRequestAws;
import com.zentefen.communication.rest.bookmark.SetBookmarksResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Bookmark;
import com.zentefen.data.BookmarkResponse;
import com.zentefen.gui.GuiEventListener;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkManager extends TransactionGateway {
	final static String TAG = "BookmarkManager";
	
	/**
	 * Pause between send attempts in the loop thread, 30,000 ms.
	 */
	final static int PENDING_TIME = 30*1000;
	
	private List<Bookmark> mBookmarksList = new ArrayList<Bookmark>();
	
	/**
	 * Bookmarks not yet confirmed by the server, in send order; send takes from the front and sent
	 * removes from the front, so positions here line up with the response list.
	 */
	private List<Bookmark> mPendingBookmarksList = new ArrayList<Bookmark>();

	/**
	 * Snapshot of pending-list emptiness, refreshed by the loop thread under the lock;
	 * addPendingBookmark reads it to choose between starting a new loop thread and interrupting
	 * the current one.
	 */
	private boolean mIsPendingBookmarksListEmpty = true;
	
	/**
	 * Set by addPendingBookmark and cleared by resetUpdated.
	 */
	private boolean mIsUpdated = false;
	
	/**
	 * True from startPendingSend until the loop thread ends, so a repeated startPendingSend does
	 * not start a second loop while one runs.
	 */
	private boolean mIsSendingActive = false;
	
	private Thread mLoopThread;
	
	private File mFile = new File(Globals.getDir(0) + "/pending_bookmarks.dat");
	
	/**
	 * True after a request has been handed to the engine and until sent is called; while true,
	 * addPendingBookmark does not interrupt the loop thread's wait.
	 */
	public boolean mIsSending = false;
	
	private boolean isDeletionInProgress = false;

	private Request mRequest = null;

				
	public BookmarkManager(SoapEngine soapEngine, ModelHandler modelHandler) {
		super(soapEngine, modelHandler);
		
		// Loads bookmarks left pending by an earlier run before trying to send them; the result of
		// load is not used here.
		load();
		
		startPendingSend(false);
	}
	
	public boolean isDeletionInProgress() {
		return isDeletionInProgress;
	}

	public void setDeletionInProgress(boolean isDeletionInProgress) {
		this.isDeletionInProgress = isDeletionInProgress;
	} 
	
	public void initFile() {
		mFile = new File(Globals.getDir(0) + "/pending_bookmarks.dat");
	}

	public void startPendingSend(boolean refresh) {
		if (refresh) {
			GuiEventListener listener = MainManager.getInstance().getGuiListener();
			if (listener != null) {
				listener.refresh(ModelHandler.Refresh.BOOKMARKS, "connect");
			}
		}
		
		// Starts a thread only if there is something to send and no loop is running; the flag is
		// set before start so a call made in between sees it.
		if (!mPendingBookmarksList.isEmpty() && !mIsSendingActive) {
			Log.d(TAG, "startPendingSend thread");
			mIsSendingActive = true;
			class LoopThread implements Runnable {
				@Override
				public void run() {
					mIsSendingActive = true;
					
					int counter = 0;
					synchronized (BookmarkManager.this) {
						mIsPendingBookmarksListEmpty = mPendingBookmarksList.isEmpty();
					}
					
					// up to 10 tries, PENDING_TIME apart; an interrupted wait does not count as a try
					while (!mIsPendingBookmarksListEmpty && (counter++ < 10)) {
						if (counter > 0) {
							Log.d(TAG, "startPendingSend loop " + counter);
						}

						// Without connectivity the loop ends at once, and a later startPendingSend
						// has to start a new one.
						if (ConnectivitySample.isConnected()) {
							// While the account has no user type, this pass asks the account
							// manager for configuration instead of sending.
							if (MainManager.getInstance().getAccount().getUserType() == null) {
								MainManager.getInstance().getAccountManager().getConfiguration();
							} else {
								send();
							}

							// wait for pending limitation
							try {
								Thread.sleep(PENDING_TIME);
							} catch (Exception e) {
								// addPendingBookmark interrupts this sleep so a new bookmark goes
								// out on the next pass; decrementing keeps that pass from using up
								// a try.
								counter--;
								Log.d(TAG, "startPendingSend sleep interrupted", e);
							}
							synchronized (BookmarkManager.this) {
								mIsPendingBookmarksListEmpty = mPendingBookmarksList.isEmpty();
							}
						} else {
							mIsSendingActive = false;
							Log.d(TAG, "no communication - stop sending");
							return;
						}
					}
					
					// After ten passes the failing check has pushed counter to 11; if the list is
					// still not empty then, clean drops both lists and empties the file, so those
					// bookmarks are lost.
					if (counter >= 10 && !mIsPendingBookmarksListEmpty) {
						Log.w(TAG, "fail sending bookmarks, delete " +  mPendingBookmarksList.size());
						synchronized (BookmarkManager.this) {
							clean();
							mIsPendingBookmarksListEmpty = true;
						}
					}
					
					mIsSendingActive = false;
				}
			}

			mLoopThread = new Thread(new LoopThread());
			try {
				mLoopThread.start();
			} catch (Exception e) {
				mIsSendingActive = false;
				Log.e(TAG, "LoopThread.start", e);
			}
		}
	}

	public void send() {
		List<Bookmark> pendingBookmarksList = new ArrayList<Bookmark>();
		String guidId = "";
		// create a list with same sessionGuid to send
		synchronized (this) {
			if (mPendingBookmarksList.isEmpty()) {
				return;
			}
			Log.d(TAG, "send " + mPendingBookmarksList.size());
			guidId = mPendingBookmarksList.get(0).getSessionGuid();
			for (Bookmark bookmark : mPendingBookmarksList) {
				if (guidId.equals(bookmark.getSessionGuid())) {
					pendingBookmarksList.add(bookmark);
					Log.d(TAG, "pendingBookmarksList.add " + bookmark.getText());
				} else {
					Log.d(TAG, "equals sessionGuid " + guidId);
					break;
				}
			}
		}
		String sessionGuid = pendingBookmarksList.get(0).getSessionGuid();
		mRequest = new SetBookmarksRequestAws(sessionGuid);
		((SetBookmarksRequestAws)mRequest).setBookmarks(pendingBookmarksList);
		
		Response response = new SetBookmarksResponseAws(mModelHandler, sessionGuid);
		Log.d(TAG, "mRequest.getUrl() " +  mRequest.getUrl() +  ", size " + pendingBookmarksList.size());
		try{
			mSoapEngine.sendRequest(mRequest, response);
			// Marked only when sendRequest returns without throwing; a failed send leaves the
			// bookmarks pending for the next pass.
			mIsSending = true;
		} catch (Exception e) {
			Log.e(TAG, "send", e);
		}
	}

	public void sent(List<BookmarkResponse> bookmarksResponses) {
		Log.d(TAG, "Sent " + bookmarksResponses.size() + ". bookmarks count " + mPendingBookmarksList.size());
		if (bookmarksResponses.size() != mPendingBookmarksList.size()){
			Log.w(TAG, "sent count is wrong");
		}
		MainManager.getInstance().getBookmarkManager().setDeletionInProgress(false);
		synchronized (this) {
			mIsSending = false;
			// Each response is matched to the bookmark at the same position, removing from the
			// front: with 3 pending and 2 responses, the first two are updated and the third stays
			// pending.
			int count = Math.min(bookmarksResponses.size(), mPendingBookmarksList.size());
			for (int i = 0; i < count; i++) {
				try {
					Bookmark bookmark = mPendingBookmarksList.remove(0);
					BookmarkResponse response = bookmarksResponses.get(i);
					bookmark.setID(response.getID());
					bookmark.setPending(false);
					
					// A bookmark with a failed result is already removed from pending and is not
					// added to the confirmed list; it is only marked with edit type 2.
					if (!response.isSuccesses()) {
						bookmark.setEditType((byte) 2);
						
					} else {
						// moving to operative list since pending sent successfully
						if (bookmark.getEditType() != 2) {
							mBookmarksList.add(bookmark);
						}
						String category = bookmark.isSessionBookmark() ? "Bookmark synchronized" : "Bookmark";
						StringBuilder bookmarkType = new StringBuilder();
						// Status 1 reports as Unclear, 2 as Important, anything else as Comment; a
						// deletion of status 2 reports Delete Important.
						bookmarkType.append(bookmark.getStatusType() == 1 ? "Unclear" : 
											(bookmark.getStatusType() == 2) ? "Important" : "Comment");
						if (bookmark.getEditType() == 2) {
							bookmarkType.insert(0, "Delete ");
						}
						Globals.onFlurryEvent(category, bookmarkType.toString(), "");
					}
				} catch (Exception e) {
					Log.w(TAG, "moving bookmark failed", e);
				}
			}
		}
		// Rewrites the file without the consumed bookmarks, outside this block since savePending
		// takes the lock itself.
		savePending();

		// A non-empty reply sends the next session's run at once instead of waiting for the loop's
		// next pass; an empty reply ends this chain.
		if (!bookmarksResponses.isEmpty()) {
			send();
		}
		
		GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();
		if (guiEventListener != null) {
			guiEventListener.refresh(ModelHandler.Refresh.BOOKMARKS, null);
		}
	}

	/**
	 * Returns a copy made under the lock so callers can iterate while the lists change.
	 */
	public List<Bookmark> getBookmarks(boolean pending) {
		List<Bookmark> list = new ArrayList<Bookmark>();
		
		synchronized (this) {
			if (pending) {
				list.addAll(mPendingBookmarksList);
			} else {
				list.addAll(mBookmarksList);
			}
		}
		
		return list;
	}

	public void addPendingBookmark(Bookmark bookmark) {
		boolean listEmpty = false;
		
		synchronized (this) {
			// Edit type 2 is treated as a deletion: the confirmed entry with the same ID is
			// removed right away, before the server confirms.
			if (bookmark.getEditType() == 2) {
				for (int i = 0; i < mBookmarksList.size(); i++) {
					if (bookmark.getID().equals(mBookmarksList.get(i).getID())) {
						mBookmarksList.remove(i);
						break;
					}
				}
				Log.d(TAG, "addPendingBookmark delete " + bookmark.getText() +
						". left " + mBookmarksList.size() + " + " + mPendingBookmarksList.size());
				
			} else {
				Log.d(TAG, "addPendingBookmark add " + bookmark.getText() +
					". " + mBookmarksList.size() +  " + " + mPendingBookmarksList.size());
			}
	
			// Two duplicate rules apply, same ID and edit type or same text and timeline offset;
			// either way the new bookmark is dropped without saving, refreshing or setting
			// mIsUpdated.
			for (int i = 0; i < mPendingBookmarksList.size(); i++) {
				if (bookmark.getID().equals(mPendingBookmarksList.get(i).getID()) &&
					bookmark.getEditType() == mPendingBookmarksList.get(i).getEditType()) {
					Log.i(TAG, "discard duplicate bookmark " + bookmark.getText());
					return;
				}
			}
	
			for (int i = 0; i < mPendingBookmarksList.size(); i++) {
				if (bookmark.getText().equals(mPendingBookmarksList.get(i).getText()) &&
					bookmark.getTimelineOffset() == mPendingBookmarksList.get(i).getTimelineOffset()) {
					Log.i(TAG, "discard duplicate bookmark " + bookmark.getText());
					return;
				}
			}
	
			if (!mPendingBookmarksList.isEmpty()) {
				Log.i(TAG, "mPendingBookmarksList.size() > 0, " + mPendingBookmarksList.size());
			}
	
			mPendingBookmarksList.add(bookmark);
			// Read under the lock so the choice below matches the state the bookmark was added to.
			listEmpty = mIsPendingBookmarksListEmpty;
		}
		
		savePending();
		
		// If the loop thread last saw an empty list a new loop is started; otherwise, unless a
		// request is in flight, its sleep is interrupted so the bookmark need not wait up to
		// PENDING_TIME.
		if (listEmpty) {
			startPendingSend(false);
		} else if (!mIsSending) {
			mLoopThread.interrupt();
			Log.d(TAG, "mIsSending - interrupt");
		} else {
			Log.d(TAG, "!startPendingSend");
		}
		
		GuiEventListener listener = MainManager.getInstance().getGuiListener();
		if (listener != null) {
			listener.refresh(ModelHandler.Refresh.BOOKMARKS, null);
		}
		
		mIsUpdated = true;
	}
	
	private boolean load() {
		boolean succeed = true;
		if (!mFile.exists()) {
			return false;
		}
		
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(mFile);
			// Reads the whole file into one buffer sized from its length; the loop repeats because
			// read may return fewer bytes than asked.
			byte[] buffer = new byte[(int)mFile.length()];
	
			// Read in the bytes
			int offset = 0;
			while (offset < buffer.length) {
				int bytes_read = inputStream.read(buffer, offset, buffer.length - offset);
	
				if (bytes_read < 0) {
					break;
				}
				offset += bytes_read;
			}
			
			// confirm that the file has been completely read in
			if (offset < buffer.length) {
				Log.e(TAG, "Could not complete reading file " + mFile.getName());
				succeed = false;
				
			} else if (buffer.length == 0) {
				succeed = false;
				
			} else {
				String dataString = new String(buffer);
	
				Log.i(TAG, "load data: " + dataString);
	
				// The file holds one JSON array of bookmark objects as savePending writes it; a
				// parse error partway keeps the bookmarks read before it.
				JSONArray sessionsJSONArray = new JSONArray(dataString);
				for (int bookmarkIndex = 0; bookmarkIndex < sessionsJSONArray.length(); bookmarkIndex++) {
					JSONObject bookmarkJSON = sessionsJSONArray.getJSONObject(bookmarkIndex);
					Bookmark bookmark = new Bookmark(bookmarkJSON);
					mPendingBookmarksList.add(bookmark);
				}
			}
	
			
		} catch (FileNotFoundException e) {
			Log.d(TAG, "no cache file", e);
			
		} catch (IOException e) {
			Log.e(TAG, "load", e);
			
		} catch (JSONException e) {
			Log.e(TAG, "load", e);
			
		} finally {
				
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.v(TAG, "inputStream.close", e);
				}
			}
		}
		
		// Success also needs at least one pending bookmark.
		if (succeed) {
			succeed = (!mPendingBookmarksList.isEmpty());
		}
		
		return succeed;
	}

	private synchronized void savePending() {
		// update the time offset of runtime bookmarks
		for (Bookmark b : mPendingBookmarksList) {
			// Non-session bookmarks with edit type 1 get their time set to minus their age in
			// seconds: one created 45,500 ms ago gives -45500 / 1000 = -45 with integer division.
			if (!b.isSessionBookmark() && b.getEditType() == 1) {
				b.setTime((int)((b.getCreationTime() - System.currentTimeMillis()) / 1000L));
			}
		}
		
		OutputStream outputStream = null;
		FileOutputStream fos = null;
		
		try {
			
			// Opening the stream truncates the file, so each save replaces the whole pending list;
			// bookmarks whose toJSON returns null are left out.
			fos = new FileOutputStream(mFile);
			outputStream = new BufferedOutputStream(fos);
			JSONArray bookmarksJSONArray = new JSONArray();
			for (int i = 0; i < mPendingBookmarksList.size(); i++) {
			
				JSONObject bookmarkJSON = mPendingBookmarksList.get(i).toJSON();
				if (bookmarkJSON != null) {
					bookmarksJSONArray.put(bookmarkJSON);
				}
			}
			String data = bookmarksJSONArray.toString();
			outputStream.write(data.getBytes());
			Log.d(TAG, "saved " + mPendingBookmarksList.size() + " bookmarks, data: " + data);
			
		} catch (Exception e) {
			Log.e(TAG, "save", e);
			
		} finally {
			
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				Log.v(TAG, "outputStream.close", e);
			}
		}
	}

	public void saveExist(String sessionGuid, List<Bookmark> list) {	
		OutputStream outputStream = null;
		
		try {
			// The file name is the decimal hash code of the session GUID, which can carry a minus
			// sign; existing content is overwritten with one JSON bookmark per line.
			File file = new File(Globals.getDir(5), Integer.toString(sessionGuid.hashCode()));
			if (!file.exists()) {
				file.createNewFile();
			}
			outputStream = new FileOutputStream(file, false);
			PrintWriter pw = new PrintWriter(outputStream, true);
			for (Bookmark b : list) {
				pw.println(b.toJSON());
			}
			pw.close();
			
		} catch (Exception e) {
			Log.e(TAG, "save bookmark", e);
			
		} finally {
			
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					Log.v(TAG, "outputStream.close", e);
				}
			}
		}
	}

	/**
	 * Replaces both lists with new empty ones rather than clearing them, and leaves an empty file
	 * so load finds nothing; the loop thread calls it under the instance lock.
	 */
	public void clean() {
		mBookmarksList = new ArrayList<Bookmark>();
		
		mPendingBookmarksList = new ArrayList<Bookmark>();
		
		try {
			boolean rc = mFile.delete();
			if (!rc) {
				Log.w(TAG, "file not deleted " + mFile);
			}
			rc = mFile.createNewFile();
			if (!rc) {
				Log.w(TAG, "file not crated " + mFile);
			}
		} catch (IOException e) {
			Log.e(TAG, "clean", e);
		}
	}

	/**
	 * Returns whether addPendingBookmark stored a bookmark since the last call, and clears the
	 * flag.
	 */
	public boolean resetUpdated() {
		boolean bookUpdated = mIsUpdated;
		mIsUpdated = false;
		return bookUpdated;
	}
	
	/**
	 * Nothing is returned; the session's bookmarks are handled by GetBookmarksResponseAws.
	 */
	public void getSessionBookmarks(String sessionGuid) {
		Request request = new GetBookmarksRequestAws(sessionGuid);
		Response response = new GetBookmarksResponseAws(mModelHandler, sessionGuid);
		mSoapEngine.sendRequest(request, response);
	}
}
