/*
 * Schedules session file downloads. At most MAX_ACTIVE_THREADS SessionConnection tasks run at
 * once, keyed by file id in mDownloadList, while the rest wait in mWaitingList with high-priority
 * files at the front. enqueue starts a file or parks it. dequeue, called when a task ends or must
 * be cancelled, removes it, requeues an incomplete file that grew, and starts the next waiting
 * file. promoteQueue drains the waiting list while slots and connectivity allow. enqueueSlides
 * preloads a session's chapter images.
 */
package com.zentefen.communication.session_file;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Chapter;
import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.gui.R;
import com.zentefen.model.MainManager;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.ImageLoader;
import com.zentefen.utilities.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SessionTaskFactory
{
    static final String TAG = "SessionTaskFactory";
    private static final int MAX_ACTIVE_THREADS = 3;
    
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer, SessionConnection> mDownloadList = new HashMap<Integer, SessionConnection>();
    private List<SessionFile> mWaitingList = new LinkedList<SessionFile>();
    private ImageLoader mImageLoader;
    
    public SessionTaskFactory()
    {

		mImageLoader = new ImageLoader(R.drawable.stub);
    }

    /**
     * run out of UI thread
     * @param sessionFile
     * @param isHighPriority - if highPriority> add to first in the list
     */
    public synchronized void enqueue(SessionFile sessionFile, boolean isHighPriority)
	{
    	SessionConnection queueSessionThread;
    	
    	// A null sessionFile makes getID throw; the call is logged and ignored.
    	try
    	{
    		Log.i(TAG, "enqueue "+sessionFile.getID());
    	}
    	catch (NullPointerException ne)
    	{
    		Log.e(TAG, "enqueue "+sessionFile, ne);
    		return;
    	}
    	
    	queueSessionThread = mDownloadList.get(sessionFile.getID());
	    
	    // A file that is already running is not started twice; the call then does nothing.
	    if (queueSessionThread==null) 
	    {
	    	// A file with an unknown full length (-1), or any file while offline, is parked in the
	    	// waiting list.
	    	if (sessionFile.getFullLength()==-1 || ConnectivitySample.isConnected()==false)
	    	{
	    		Log.i(TAG, "enqueue - cannot queue. isConnected "+ConnectivitySample.isConnected());
				if (isHighPriority)
				{
					mWaitingList.add(0, sessionFile);
				}
				else
				{
					mWaitingList.add(sessionFile);
				}
				
				// unknown file length while connected: let promoteQueue re-add it
				if (sessionFile.getFullLength()==-1 && ConnectivitySample.isConnected()) 
					promoteQueue();
	    	}
	    	else
	    	{
			    // All slots are busy and this file is high priority, so one running task
			    // (whichever the HashMap iterator yields first) is cancelled and its file moved to
			    // the front of the waiting list, freeing a slot.
			    if (mDownloadList.size() == MAX_ACTIVE_THREADS && isHighPriority)
			    {
			    	// Move one running download to the waiting list
			    	int key = mDownloadList.keySet().iterator().next();
			    	queueSessionThread = mDownloadList.get(key);
		    		queueSessionThread.cancel(true);
			    	mDownloadList.remove(key);
			    	mWaitingList.add(0, queueSessionThread.getSessionFile());
			    }
			    
			    if (mDownloadList.size() < MAX_ACTIVE_THREADS)
			    {
			    	queueSessionThread = new SessionConnection(this);
			    	mDownloadList.put(sessionFile.getID(), queueSessionThread);
			    	
			    	// THREAD_POOL_EXECUTOR lets the tasks run in parallel instead of one after
			    	// another on AsyncTask's default serial executor.
			    	queueSessionThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionFile);
			    }
			    else // add to list to be executed later
			    {
			    	Log.d(TAG, "enqueue - waiting list "+ sessionFile.getID());
			    	if (isHighPriority)
					{
						mWaitingList.add(0, sessionFile);
					}
					else
					{
						mWaitingList.add(sessionFile);
					}
			    }
	    	}
    	}
    }
    
    /**
     * remove from the download and waiting lists
     * @param sessionFile
     * @param toCancel
     * @return
     */
    public synchronized boolean dequeue(SessionFile sessionFile, boolean toCancel)
    {
    	SessionConnection runningTask;
    	
    	Log.i(TAG, "dequeue "+sessionFile.getID());
    	boolean rc=true;
    	
    	runningTask = mDownloadList.remove(sessionFile.getID());
    	if (runningTask!=null)
    	{
    		if (toCancel)
    		{
    			runningTask.cancel(true);
    		}
	    	else if (sessionFile.isWhole()==false)
	    	{
	    		rc = handlePartialFile(sessionFile);
	    	}
	    	
	    	if (!mWaitingList.isEmpty() && ConnectivitySample.isConnected())
	    	{	
	    		SessionFile nextSessionFile = mWaitingList.remove(0);
				enqueue(nextSessionFile, false);
	    	}
    	} 
    	else // not running
    	{
	    	mWaitingList.remove(sessionFile);
	    	sessionFile.setLastLength(0);

    	}
    	
    	return rc;
    }

	/**
	 * lastLength is the length reached by the previous attempt. If the file did not grow while
	 * connected, it is deleted and false is returned. Otherwise it is requeued at the front. For
	 * example, an attempt ending at 2,000,000 bytes after 1,500,000 is retried, and a later
	 * attempt still at 2,000,000 is deleted.
	 */
	private boolean handlePartialFile(SessionFile sessionFile) 
	{
		boolean rc=true;
		
		if (sessionFile.getLength()<=sessionFile.getLastLength() && ConnectivitySample.isConnected())
		{
			Log.w(TAG, "the file download is not completed. mast delete it. file "+sessionFile.getID()+". getLength "+sessionFile.getLength()+", getLastLength "+sessionFile.getLastLength());
			SessionDownloadCenter.getInstance().delete(sessionFile.getUrl());
			sessionFile.setLastLength(0);
			rc=false;
		}
		else
		{
			Log.d(TAG, "add "+sessionFile.getID()+" to mWaitingList. getLength "+sessionFile.getLength()+", getLastLength "+sessionFile.getLastLength());
			sessionFile.setLastLength(sessionFile.getLength());
            mWaitingList.add(0, sessionFile);
			
			Thread.yield();
		}
		
		return rc;
	}

	public synchronized boolean isExist(SessionConnection task)
	{
		// getId returns a long, so it is cast to match the Integer keys.
		if (mDownloadList.get((int) task.getId())!=null)
		{
			return true;
		}
		else
		{
			for (SessionFile sessionFile: mWaitingList)
			{
				if (sessionFile.getID()==task.getId())
				{
					return true;
				}				
			}
		}
		
		return false;
	}
	
	/**
	 * If the session has no chapters yet, the session manager is asked to load them; otherwise
	 * each slide image is fetched through the image loader with no view. Any exception is logged
	 * and swallowed.
	 */
	public void enqueueSlides(Session session)
	{
		try
		{
			if (session!=null)
			{
				List<Chapter> chaptersList = session.getChapters();
				if (chaptersList.isEmpty())
				{
					Log.d(TAG, "no sessions "+session.getMp4Location());
					MainManager.getInstance().getSessionManager().loadChapters(session, true);
				}
				else
				{
					for (int i=0; i<chaptersList.size(); i++)
					{
						String imageURL = chaptersList.get(i).getImageURL();
						mImageLoader.displayImage(imageURL, null);
					}
				}
			}
		}
		catch(Exception exception)
		{
			Log.w(TAG, "Could not enqueueSlides", exception);
		}
		
	}
	

	
	public void promoteQueue()
	{
		// Not synchronized as a whole; only the checks and the removal are, and enqueue takes the
		// lock for each file.
		while (true)
		{
			SessionFile sessionFile;
			synchronized (this)
			{
				// The loop stops once all slots are busy, the waiting list is empty, or the device
				// is offline.
				if (!(mDownloadList.size() <MAX_ACTIVE_THREADS && !mWaitingList.isEmpty() && ConnectivitySample.isConnected()))
				{
					break;
				}
				sessionFile = mWaitingList.remove(0);
			}
			// A file with an unknown length is deleted and added again through
			// SessionDownloadCenter rather than passed to enqueue, which would only park it again.
			if (sessionFile.getFullLength()==-1)
			{
				SessionDownloadCenter.getInstance().delete(sessionFile.getUrl());
				SessionDownloadCenter.getInstance().add(sessionFile.getUrl(), null, false);
			}
			else
			{
    			enqueue(sessionFile, false);
			}
		}
	}
	
	
}
