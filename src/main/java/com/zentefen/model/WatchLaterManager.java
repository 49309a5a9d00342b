/*
 * Keeps the list of sessions the user set aside to watch later and persists it as one session GUID
 * per line in a private file. init must run first, since it sets the file that save and load use
 * and creates it empty if missing. load turns each stored GUID back into a Session through
 * SessionManager's session map, so sessions must already be loaded; update then drops entries the
 * map no longer holds. Every add or delete rewrites the whole file.
 */
package com.zentefen.model;

import android.content.Context;

import com.zentefen.data.Session;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class WatchLaterManager
{
	private static final String TAG = "WatchLaterManager";
	private static final String WATCH_LATER_FILE = "watch_later.dat";
	private static final String WATCH_LATER_FILE_TEMP = "watch_later_temp.dat";

    /**
     * Entries are unique by GUID, not by object identity.
     */
    private List<Session> mWatchLaterList = new ArrayList<Session>();
	/**
	 * Set by init and null before it.
	 */
	private File mIndexFile;

    public void init()
	{
		Log.i(TAG, "RRM: init");
		mIndexFile = new File(Globals.getDir(Context.MODE_PRIVATE), WATCH_LATER_FILE);
		if (!mIndexFile.exists()) {
			try {
				OutputStream fos = new FileOutputStream(mIndexFile); 
				fos.close();
			} catch (IOException e) {
				// If the first create fails, one retry uses createNewFile and another open; a
				// second failure is only logged, and load then finds no file.
				Log.e(TAG, "RRM: init " + e.getMessage() + ", mIndexFile.canWrite " + mIndexFile.canWrite());
				try {
					boolean rc = mIndexFile.createNewFile();
					if (!rc) {
						Log.v(TAG, "RRM: createNewFile fail " + mIndexFile.getName());
					}
					OutputStream fos = new FileOutputStream(mIndexFile); 
					fos.close();
				} catch (IOException e2) {
					Log.e(TAG, "RRM: init2 " + e2.getMessage());
				}
			}
		}
	} 
	
	/**
	 * Ignores a session whose GUID is already listed, so repeated adds leave one entry and cause
	 * no file write.
	 */
	public void addWatchLater(Session session) {
		if (isExist(session) == false){
			mWatchLaterList.add(session);
			save();
		}
	}
	
	/**
	 * Removes the entry with the same GUID, which may be a different Session object from the one
	 * passed in.
	 */
	public void deleteWatchLater(Session session) {
		int index = getIndex(session);
		if (index != -1) {
			mWatchLaterList.remove(index);
			save();
		}
	}
	
	/**
	 * Removes from the end and rewrites the file after each removal, so a list of n entries is
	 * saved n times; an empty list causes no write.
	 */
	public void deleteAllWatchLater() {
		for (int i = mWatchLaterList.size() - 1; i >= 0; i--) {
			mWatchLaterList.remove(i);
			save();
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	public Session getSession(int index) {
		return mWatchLaterList.get(index);
	}
	
	private int getIndex(Session session) 
	{
		for (int i = 0; i < mWatchLaterList.size(); i++) {
			if (mWatchLaterList.get(i).getGuid().equals(session.getGuid())) {
				return i;
			}
		}
		return -1;
	}
	
	public boolean isExist(Session session)
	{
		for (int i = 0; i < mWatchLaterList.size(); i++) {
			if (mWatchLaterList.get(i).getGuid().equals(session.getGuid())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the live list; changes made through it reach the file only at the next add or
	 * delete.
	 */
	public List<Session> getList()
	{
		return mWatchLaterList;
	}
	
	public int size() {
		return mWatchLaterList.size();
	}
	
	/**
	 * Writes every GUID to a temporary file, then deletes the old file and renames the temporary
	 * one in its place. A write error reported by checkError stops before the old file is touched.
	 * Failures are only logged, so the in-memory list may be ahead of the file.
	 */
	private void save()
	{
		InputStream in = null;
		BufferedReader br = null;
		PrintWriter writer = null;
		try {
			in = new FileInputStream(mIndexFile);
			br = new BufferedReader(new InputStreamReader(in));
			
			//save to temp file
			File tempFile = new File(Globals.getDir(Context.MODE_PRIVATE), WATCH_LATER_FILE_TEMP);
			writer = new PrintWriter(tempFile);
			
			for (Session session : mWatchLaterList) {
				writer.println(session.getGuid());
			}
			writer.flush();
			if (writer.checkError()) {
				throw new IOException("fail write " + tempFile.getName());
			}
			
			//rename temp file
			boolean rc = mIndexFile.delete();
			if (!rc) {
				Log.v(TAG, "delete fail1 " + mIndexFile.getName());
			}
			rc = tempFile.renameTo(mIndexFile);
			if (!rc ) {
				Log.v(TAG, "renameTo fail " + tempFile.getName());
			}

		} catch (Exception e) {
			Log.e(TAG, "deleteIndex", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.v(TAG, "buffer reader2", e);
				}
			}
			if (writer != null) {
				writer.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.v(TAG, "input stream2", e);
				}
			}
		}
	}
	
	/**
	 * Appends to the current list rather than replacing it. GUIDs unknown to SessionManager are
	 * skipped, so they disappear from the file at the next save.
	 */
	public void load() {
		FileInputStream in = null;
		BufferedReader br = null;
		try {
			if (mIndexFile.exists()) {
				in = new FileInputStream(mIndexFile);
				br = new BufferedReader(new InputStreamReader(in));
				
				String line = br.readLine();
				while (line != null) {
					Session session = MainManager.getInstance().getSessionManager().getSession(line);
					if (session != null) {
						mWatchLaterList.add(session);
					} else {
						Log.w(TAG, "fail load watch later for session " + line);
					}
					line = br.readLine();
				}
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, "loadFromFile1" + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "loadFromFile2", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				Log.v(TAG, "close", e);
			}
		}
		
		// Runs even when reading failed, and prunes whatever was loaded.
		update();
	}
	
	/**
	 * Walks backwards so that removing an entry does not shift the ones still to be checked; each
	 * pruned entry triggers its own file write.
	 */
	public void update() {
		//delete session that not exist in sessionHash
		for (int i = mWatchLaterList.size() - 1; i >= 0; i--) {
			Session session = MainManager.getInstance().getSessionManager().getSession(mWatchLaterList.get(i).getGuid());
			if (session == null) {
				deleteWatchLater(mWatchLaterList.get(i));
			}
		}
	}
}
