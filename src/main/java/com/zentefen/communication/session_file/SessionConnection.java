/*
 * Downloads one session file over HTTP into its local file as an AsyncTask, resuming after any
 * bytes already saved. doInBackground opens the connection and calls download, which skips the
 * saved bytes in the stream and appends the rest through downloadRead, publishing progress about
 * every 100,000 bytes. onProgressUpdate throttles GUI updates, and onPostExecute reports final
 * progress, then hands the file back to the SessionTaskFactory on a separate thread. The shared
 * mStream doubles as the stop signal: stopLoad closes it and sets it to null from another thread,
 * which ends the read loop.
 */
package com.zentefen.communication.session_file;

import android.os.AsyncTask;

import com.zentefen.data.Session;
import com.zentefen.data.SessionFile;
import com.zentefen.gui.GuiEventListener;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SessionConnection extends AsyncTask<SessionFile, Long, SessionConnection>
{
    protected static final String TAG = "SessionConnection";
    
    /**
     * Shared by the worker thread and the thread started by stopLoad; null means reading must
     * stop.
     */
    private InputStream mStream;
    private SessionFile mSessionFile;
    private SessionTaskFactory mSessionThreadFactory;
    /**
     * Byte count at the last GUI refresh, reset at the start of each download.
     */
    private long mLastRefreshedBytes;
    

    /**
     * 
     * @param sessionThreadFactory
     */
    public SessionConnection(SessionTaskFactory sessionThreadFactory)
    {
    	mSessionThreadFactory = sessionThreadFactory;
    }
    

	/**
	 * to run in background. error will be handled at onPostExecute.
	 */
	@Override
	protected SessionConnection doInBackground(SessionFile... params)
	{
		URL url;
		
		// Only the first argument is used, and it stays in mSessionFile for the later callbacks.
		mSessionFile = params[0];
		
		Log.i(TAG, "doInBackground "+mSessionFile.getID());
		
        try
        {
		    url = new URL(mSessionFile.getUrl()+"?ProgressiveDownload=true");
		    HttpURLConnection mUrlConn = (HttpURLConnection) url.openConnection();
	        // Timeouts are in milliseconds: 20 seconds for a read and 5 seconds to connect.
	        mUrlConn.setReadTimeout(20000);
	        mUrlConn.setConnectTimeout(5000);

	        download(mUrlConn.getInputStream());
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Could not connect and initialize the MediaPlayer for Audio Url " + mSessionFile.getUrl(), e);
        	// The task still returns itself, so onPostExecute runs and decides whether to retry or
        	// report the failure.
        	stopLoad();
        }
		
		return this;
	}
	
	   
	/**
	 * Writes the stream into the session file. The stream starts at byte 0, so bytes already on
	 * disk are skipped rather than requested. stage records how far setup got, so the log in the
	 * catch shows where a failure happened.
	 */
	public void download(InputStream inputStream) throws IOException
	{
		long totalBytesRead = 0;
		int BUFF_SIZE_FROM_NETWORK = 4 * 1024;	// Number of bytes to get each time from the stream
		int BUFF_SIZE_TO_FILE = 64 * 1024;		// Number of bytes to put each time into the file
		FileOutputStream fos = null;
		BufferedOutputStream bout = null;
		
		String fileName = "";						// Name of the file we will save to, if any
		int stage=0;				// For debug purpose, will tell where we error
		mLastRefreshedBytes = 0;
	
		try
		{
    		mStream = new BufferedInputStream(inputStream, BUFF_SIZE_FROM_NETWORK);
    		stage = 1;
    		// A complete file is left untouched. The stream is closed and nothing is written, but
    		// onPostExecute still runs.
    		if (mSessionFile.exists())
    		{
    			stage = 2;
    			if (mSessionFile.isWhole()) 
    			{
    				mStream.close();
    				return;
    			}
    			else
    			{
    				stage = 3;
    				// resetLength refreshes the on-disk length. For example, with 300,000 bytes
    				// saved, 300,000 stream bytes are skipped and the rest is appended.
    				mSessionFile.resetLength();
    				totalBytesRead = mSessionFile.getLength();
    				Log.i(TAG, "Read already: " + totalBytesRead + ". File size: "+mSessionFile.getFullLength());

    			}
    			
				stage = 4;
    			// Since we want to continue to buffer, we need to skip to the amount we dont want to read
    			skipBytes(totalBytesRead);
				stage = 5;
    		}
    		
    		fileName = mSessionFile.toString();
    		Log.i(TAG, "File name: " + fileName);
    		try
    		{
    			// Open for append to continue the same file
    			fos = new FileOutputStream(mSessionFile, true);
				stage = 6;
   				bout = new BufferedOutputStream(fos, BUFF_SIZE_TO_FILE);
				stage = 7;
    		}
    		catch (IOException ioe)
    		{
    			// If opening for append fails, the file is deleted and created again, empty.
    			if (fos!=null)
    				fos.close();
    			
    			Log.w(TAG, "new BufferedOutputStream failed, try again. " + ioe.getMessage());
    			if(mSessionFile.delete()==false)
    				Log.v(TAG,"fail delete file "+mSessionFile);
				stage = 8;
    			Log.i(TAG, "FileOutputStream is null, Create new one: " + getId());
    			fos = new FileOutputStream(mSessionFile);
   				bout = new BufferedOutputStream(fos, BUFF_SIZE_TO_FILE);
    		}
    		
			downloadRead(BUFF_SIZE_FROM_NETWORK, totalBytesRead, bout);
			
			// Finished the while download so we can close everything
			stage = 9;
			bout.flush();
			bout.close();
			fos.close();
			if (mStream != null)
			{
            	mStream.close();
			}
		}
		
		catch(Exception e)
		{
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			Log.e(TAG, "Could not connect and initialize the MediaPlayer for Audio. Stage " + stage + ". Url " + mSessionFile.getUrl(), e);
			stopLoad();
			try
			{
				if (bout != null)
					bout.close();
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "error closing file. " + ioe.getMessage());
			}
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "error closing file. " + ioe.getMessage());
			}
		}
	}
	
	/**
	 * Reads up to one buffer at a time and writes it to the file. The loop ends at end of stream
	 * (-1), on a read error, or once stopLoad has set mStream to null.
	 */
	private void downloadRead(int BUFF_SIZE_FROM_NETWORK,
			long totalBytes, BufferedOutputStream bout) throws IOException 
	{
		long totalBytesRead;
		long hkTotalBytesRead;
		int numRead = 0;
		byte[] buf = new byte[BUFF_SIZE_FROM_NETWORK];
		
		// Start reading from remote and output to file.
		totalBytesRead = totalBytes;
		hkTotalBytesRead = 0;

		do
		{
			try
			{
				numRead = mStream.read(buf);
        	} 
			catch (IOException e)
			{
				Log.e(TAG, "Bad read. Let's quit:", e);
				stopLoad();
				break;
			}
			catch (NullPointerException e)
			{
				Log.v(TAG, "download", e);
				break;
			}
			
			if(numRead <0)
			{
				if(numRead !=-1)
				{
					Log.e(TAG, "Bad read from stream. We got some number less than 0: " + numRead + " Let's quit");
					stopLoad();
				}
				
				break;
			}
			
			if (numRead >=1)
			{
				bout.write(buf, 0, numRead);
				totalBytesRead += numRead; 
				
				// hkTotalBytesRead holds the count of whole 100,000-byte units. For example, a
				// total going from 199,000 to 203,096 moves it from 1 to 2, which triggers one
				// length refresh and one progress publish.
				if(hkTotalBytesRead < totalBytesRead / (100000))
				{
					hkTotalBytesRead = totalBytesRead / (100000);
					mSessionFile.resetLength();
					publishProgress(totalBytesRead);
				}
			}
		} while (mStream != null);
		
		Log.i(TAG, "Buffering complete. totalKbRead: " + totalBytesRead / 1000);
	}


	/**
	 * skip may return fewer bytes than asked, so it repeats until the target is reached. It gives
	 * up, with a log, if skip returns 0, so the loop cannot spin.
	 */
	private void skipBytes(long totalBytesRead) throws IOException 
	{
		long totalBytesSkip = 0;
		while (totalBytesSkip < totalBytesRead)
		{
			long bytesSkip = mStream.skip(totalBytesRead-totalBytesSkip);
			if (bytesSkip==0)
			{
				Log.e(TAG, "din't skip, total: "+totalBytesSkip);
				break;
			}
			totalBytesSkip+=bytesSkip;	
		}
		
	}

	/**
	 * cancel(true) from the factory ends here, closing the stream so the read loop exits.
	 */
	@Override
	protected void onCancelled()
	{
	    stopLoad();
	    return;
	}
	

	/**
	 * Closes the download stream on a separate thread, which ends the read loop.
	 */
	public void stopLoad()
	{	
	    // Closing runs on a new thread, so the caller, such as onCancelled on the UI thread,
	    // returns at once.
	    new Thread(new Runnable(){
	        
	        @Override
	        public void run() 
	        {
	            if (mStream != null)
	            {
	                try 
	                {
	                    mStream.close();
	                    Log.d(TAG,"Done Closing stream");
	                } 
	                catch (Exception e) 
	                {
	                    Log.e(TAG,"error closing open connection. " + e.getMessage());
	                }
	            }
	            
	            mStream = null;
	        }
	    }
	    ).start();		
		
	}
	  
	/**
	 * Runs on the UI thread. A report equal to the full length is skipped and left to
	 * onPostExecute. If the full length is not larger than bytes, bytes+1 is used as the maximum,
	 * so the bar is never shown full mid-download.
	 */
	@Override
	protected void onProgressUpdate(Long ... process)
	{
		long bytes = process[0];
		GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();
		
		if (guiEventListener!=null && bytes!=mSessionFile.getFullLength())
		{
			long MaxProgress;
			if (mSessionFile.getFullLength()>bytes)
				MaxProgress = mSessionFile.getFullLength();
			else
				MaxProgress = 1+bytes;
			
			
	    	// Refreshes only after a gain of at least 1/50 of the maximum. For example, with a
	    	// 10,000,000-byte file that is every 200,000 bytes, so every second publish.
	    	if (bytes-mLastRefreshedBytes >= (MaxProgress/50))
	    	{
	    		mLastRefreshedBytes = bytes;
	    		guiEventListener.onProgress(mSessionFile.getID(), bytes, MaxProgress);
	    		guiEventListener.refresh(ModelHandler.Refresh.DOWNLOAD, null);
	    	}
		}
	}
	
	/**
	 * Represents the end of downloading a file. Removes it from the queue,
	 * handles slides and bookmarks and notifies when the download completed.
	 */
	@Override
	protected void onPostExecute(SessionConnection task)
	{
		mSessionFile.resetLength();
		
		Log.i(TAG, "onPostExecute "+mSessionFile.getPercent());
		
		GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();
		if (guiEventListener!=null)
		{
			// The larger of the full and current lengths is the maximum, so shown progress never
			// exceeds it.
			long MaxProgress;
			if (mSessionFile.getFullLength()>=mSessionFile.getLength())
				MaxProgress = mSessionFile.getFullLength();
			else
				MaxProgress = mSessionFile.getLength();
			
    		guiEventListener.onProgress(mSessionFile.getID(), mSessionFile.getLength(), MaxProgress);
    		guiEventListener.refresh(ModelHandler.Refresh.DOWNLOAD, null);
		}


		Session session = mSessionFile.getSession();
		if (mSessionFile.isWhole() && session!=null)
		{	
			// The completion notice is sent only for a whole file with a known session.
			MainManager.getInstance().setNotify(6, "Download completed", session);
		}
		
		// dequeue and the follow-up work run off the UI thread, because the factory's methods are
		// synchronized and may start further downloads.
		Thread ppDownloadThread = new Thread(new DownloadRunnable());
		ppDownloadThread.start();
	}
	
	/**
	 * runs out of UI thread
	 */
	class DownloadRunnable implements Runnable 
	{
		/**
		 * dequeue returns false only when a stalled partial file was deleted. In that case a file
		 * over 1,000,000 bytes is added again through SessionDownloadCenter, and a smaller one
		 * raises a communication error in the GUI.
		 */
		@Override
		public void run()
		{
			if (mSessionThreadFactory.dequeue(mSessionFile, false))
			{	
				Session session = mSessionFile.getSession();
				
				mSessionThreadFactory.enqueueSlides(session);
				
				// bookmarks can wait.
				if (session!=null)
				{
					MainManager.getInstance().getBookmarkManager().getSessionBookmarks(session.getGuid());
				}
			}
			else if (mSessionFile.getLength()>1000000)
	    	{
	    		Log.d(TAG, "onPostExecute - try download again after failure");
	    		SessionDownloadCenter.getInstance().add(mSessionFile.getUrl(), null, true);
	    	}
	        else
	        {
	        	GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();
	        	if (guiEventListener!=null)
	        		guiEventListener.onCommunicationError(2);
	        }
		}			
	};
	
	public long getId()
	{
		return mSessionFile.getID();
	}
	
	/**
	 * Null until doInBackground has run.
	 */
	public SessionFile getSessionFile()
	{
		return mSessionFile;
	}
}
