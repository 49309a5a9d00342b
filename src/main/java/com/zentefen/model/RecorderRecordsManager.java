package com.zentefen.model;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.communication.transactions.Request;
import com.zentefen.data.UploadProperties;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages the index of recordings which wait to be uploaded
 */
public class RecorderRecordsManager{

	static final String TAG = "Recorder";
	private static final String RECORDER_INDEX_FILE = "recorder_index_file";
	private static final String RECORDER_INDEX_FILE_TEMP = "recorder_index_file_temp";
	private static final int NUMBER_OF_TIMES_TO_TRY = 10;
	
	
	public class Record{
		String name;
		public String sessionGuid;
		public String courseGuid;
		String persistableUploadString;
		long startTime;
		int duration;
		int numberOfSegments;
		int uploadSendPart;
		public String title;
	}
	
	private List<String> mRecords = new LinkedList<String>();
	private File mIndexFile;
	private String mCurrentLine;
	private int mLineAttemptCount;
	private boolean mIsTempRecord = false;
	private int mSendIndex;
	private boolean[] mSegmentSent;
	private boolean mIsLineOpen = false;
	private String mServiceURL;
    private UploadProperties mUploadProperties;
	
	/**
	 * Inits the records manager
	 */
	public void init(){
		Log.i(TAG, "RRM: init");
		mIndexFile = new File(Globals.getDir(0), RECORDER_INDEX_FILE);
		// A missing index is created empty. The second attempt only logs its failure, so later
		// rewrites of the index will fail and log.
		if (!mIndexFile.exists()){
			try {
				FileOutputStream fos = new FileOutputStream(mIndexFile);
				fos.close();
			} catch (IOException e) {
				Log.e(TAG, "RRM: init " + e.getMessage() + ", mIndexFile.canWrite " + mIndexFile.canWrite());
				try {
					boolean isCreated = mIndexFile.createNewFile();
					if (!isCreated)
						Log.v(TAG, "RRM: createNewFile fail " + mIndexFile.getName());
					FileOutputStream fos = new FileOutputStream(mIndexFile);
					fos.close();
				} catch (IOException e2) {
					Log.e(TAG, "RRM: init2 " + e2.getMessage());
				} 
			} 
		}
		else {
			BufferedReader availableIndexFile = null;
			InputStream is = null;
			try {
				is = new FileInputStream(mIndexFile);
				availableIndexFile = new BufferedReader(new InputStreamReader(is));
				String line = availableIndexFile.readLine();
				while (line != null){
					mRecords.add(line);
					line = availableIndexFile.readLine();
				}
				availableIndexFile.close();
			} catch (IOException e) {
				Log.e(TAG, "RRM: init file", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.v(TAG, "input stream1", e);
					}
				}
			}
			
			// With the Wi-Fi setting on, uploads start only over Wi-Fi. Otherwise any connection
			// will do.
			if (MainManager.getInstance().getAccount().getRecordingWifiSetting()) {
				if (ConnectivitySample.isWifiConnectted()) {
					initLoadRecorder();
				}
			}
			else if (ConnectivitySample.isConnected()) {
				initLoadRecorder();
			}
		}
	}
	
	private void initLoadRecorder() {
		// If the index is empty, any recordings left in the directory have no entries and are
		// deleted.
		if (mRecords.isEmpty()){
			java.io.File[] recordingFile = Globals.getDir(6).listFiles();
			if (recordingFile != null && recordingFile.length > 0){
				clean();
			}
		}
		else{
			Log.i(TAG, "RRM: init " + mRecords.size() + " records");
			// Runs on its own thread because loadRecorder can block for its retry waits.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {Thread.sleep(250);} catch (Exception e) { Log.v(TAG, "sleep1", e);}
					loadRecorder(true);
				}
			});
			thread.start();
		}
	}

	/**
	 * Starts or retries the upload of the first record in the index
	 * 
	 * @param wait	long or short wait
	 */
	public void loadRecorder(boolean wait){
		// Does nothing while the index is empty or no web service base URL is known, so a later
		// reconnect() or init() has to start uploads again.
		if (!mRecords.isEmpty() && Request.getTagWebServiceBaseUrl() != null) {
			
			MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_BEGIN);
			
			if (mCurrentLine != null){
				// The entry is given up after NUMBER_OF_TIMES_TO_TRY attempts. Both the entry and
				// its recording file are removed. delete() clears mCurrentLine, so the recursive
				// call starts on the next entry, and the recursion ends when the index is empty.
				if (mLineAttemptCount >= NUMBER_OF_TIMES_TO_TRY) {
					Log.w(TAG, "RRM: loadRecorder - fail to upload " + mCurrentLine);
					int indexOfSpace = mCurrentLine.indexOf(' ');
					if (indexOfSpace != -1) {
						delete(mCurrentLine.substring(0, indexOfSpace), true);
					}
					else {
						delete(mCurrentLine, true);
					}
					MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_IDLE);
					MainManager.getInstance().getRecorderUploaderManager().setUploadProgress(-2);
					loadRecorder(true);
					return;
				}
			
				int sleep = 0;
				if (wait)
					sleep = 60000;
				else
					sleep = 30000;
				// This blocks the calling thread for 60 s or 30 s before each retry, so callers
				// run it off their own thread.
				try { Log.d(TAG, "RRM: sleep(" + sleep + ")"); Thread.sleep(sleep); } catch (Exception e) {Log.v(TAG, "sleep2", e);}
				mLineAttemptCount++;
			}
			else {
				// A null mCurrentLine means a new entry: take the head of the index and reset the
				// attempt count, the open flag and the send index.
				mCurrentLine = ((LinkedList<String>)mRecords).getFirst();
				mLineAttemptCount = 1;
				mIsLineOpen = false;
				mSendIndex = 0;
			}
			
			Log.i(TAG, "RRM: " + mLineAttemptCount + " times for trying upload: " + mCurrentLine);
			
			loadRecorderInner();
		}
	}
	
	private void loadRecorderInner() {
		String name = null;
		try {
			int indexOfSpace = mCurrentLine.indexOf(' ');
			if (indexOfSpace != -1) {
				name = mCurrentLine.substring(0, indexOfSpace);
				
			}
			else {
				name = mCurrentLine;
			}
			java.io.File source = new File(Globals.getDir(6), name);
			// A recording file that has gone missing drops its entry and moves on to the next one,
			// using the shorter wait.
			if (!source.exists()){
				Log.w(TAG, "RRM: Don't find file " + name);
				delete(name, false);
				MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_IDLE);
				MainManager.getInstance().getRecorderUploaderManager().setUploadProgress(-2);
				loadRecorder(false);
			}
			else{
				Record record = getStructureFromRecord(mCurrentLine);
				// There are three cases. Create the remote record when nothing has been sent yet.
				// Report completion when every segment is sent. Otherwise resume from
				// uploadSendPart.
				if (!mIsLineOpen && record.uploadSendPart == 0) {
					MainManager.getInstance().getVideoCollector().sendCreateRecordAws(name, record.sessionGuid, record.courseGuid, record.startTime, record.duration, record.persistableUploadString, record.numberOfSegments, record.title);
				}
				else {
					if (record.uploadSendPart >= record.numberOfSegments) {
						MainManager.getInstance().getInfostructure().recorderStateEvent("recorder put completed", name, true);
					}
					else {
						MainManager.getInstance().getVideoCollector().sendGetRecorderParameter(name, record.sessionGuid, record.persistableUploadString, record.numberOfSegments, record.uploadSendPart, record.title);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "RRM: init cannot ", e);
			if (name != null) {
				delete(name, false);
			}
			MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_IDLE);
			MainManager.getInstance().getRecorderUploaderManager().setUploadProgress(-2);
			loadRecorder(true);
		}
	}
	
	/**
	 * Parses a record from string line
	 * @param line	string line to parse
	 * @return	recorder video
	 */
	public Record getStructureFromRecord(String line){
		// Parses the space-separated layout written by addAws: name sessionGuid
		// persistableUploadString courseGuid startTime duration numberOfSegments uploadSendPart
		// title. The upload string must end with '}' and is found by searching for "} ", so it may
		// hold spaces. The title is the rest of the line and may hold spaces too. For example,
		// "a.mp4 S {p q} C 1000 60 5 2 My talk" gives upload string "{p q}", start 1000, duration
		// 60, 5 segments, part 2 and title "My talk". A line missing a field throws, and
		// loadRecorderInner then drops the entry.
		Record r = new Record();
		int nameEndIndex = line.indexOf(' ');
		if (nameEndIndex != -1) {
			r.name = line.substring(0, nameEndIndex);
		}
		else {
			r.name = line;
		}
		int sessionGuidEndIndex = line.indexOf(' ', nameEndIndex + 1);
		r.sessionGuid = line.substring(nameEndIndex + 1, sessionGuidEndIndex);
		int persistableUploadStringEndIndex = line.indexOf("} ", sessionGuidEndIndex + 1);
		r.persistableUploadString = line.substring(sessionGuidEndIndex + 1, persistableUploadStringEndIndex + 1);
		int courseGuidEndIndex = line.indexOf(' ', persistableUploadStringEndIndex + 2);
		r.courseGuid = line.substring(persistableUploadStringEndIndex + 2, courseGuidEndIndex);
		int startTimeEndIndex = line.indexOf(' ', courseGuidEndIndex + 1);
		String longDate = line.substring(courseGuidEndIndex + 1, startTimeEndIndex);
		r.startTime = Long.parseLong(longDate);
		int durationEndIndex = line.indexOf(' ', startTimeEndIndex + 1);
		r.duration = Integer.parseInt(line.substring(startTimeEndIndex + 1, durationEndIndex));
		int numberOfSegmentsEndIndex = line.indexOf(' ', durationEndIndex + 1);
		r.numberOfSegments = Integer.parseInt(line.substring(durationEndIndex + 1, numberOfSegmentsEndIndex));
		int uploadSendPartEndIndex = line.indexOf(' ', numberOfSegmentsEndIndex + 1);
		r.uploadSendPart = Integer.parseInt(line.substring(numberOfSegmentsEndIndex + 1, uploadSendPartEndIndex));
		r.title = line.substring(uploadSendPartEndIndex + 1);
		return r;
	}
	
	/**
	 * Attempts to upload records
	 */
	public void reconnect() {
		if (MainManager.getInstance().getAccount().getRecordingWifiSetting()) {
			if (!ConnectivitySample.isWifiConnectted()) {
				return;
			}
		}
		
		if (MainManager.getInstance().getRecorderUploaderManager().isActive() || mRecords.isEmpty() ) {
			return;
		}
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Checked again inside the thread, since an upload may have become active after
				// the first check.
				if (!MainManager.getInstance().getRecorderUploaderManager().isActive()) {
					loadRecorder(false);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Stops upload attempts
	 */
	public void disconnect(){
		try { Thread.sleep(100); } catch (Exception e) {Log.v(TAG, "sleep3", e);}
		if(MainManager.getInstance().getRecorderUploaderManager().isActive() && MainManager.getInstance().getRecorderUploaderManager().isUploading()) {
			Log.i(TAG,"RRM: stop upload in order to start again");
			MainManager.getInstance().getRecorderUploaderManager().stopUploadRecordingAws();
		}
	}

	/**
	 * Adds a record of a recording to upload
	 * @param name	name of the video
	 * @param sessionGuid	sessionId of the video
	 * @param persistableUploadParams	upload properties of the video
	 * @param courseGuid	course of the video
	 * @param startTime	 starting time of the video
	 * @param duration	length of the video
	 * @param numberOfSegments	number of segments of the video
	 * @param uploadSendPart	index of the last sent segment
	 * @param title	title of the video
	 * @return	true if the record was saved in the index
	 */
	public boolean addAws(String name, String sessionGuid, String persistableUploadParams, String courseGuid, long startTime, int duration, int numberOfSegments, int uploadSendPart, String title){
		// The field order must match getStructureFromRecord. A space inside any field before the
		// upload string, or a missing closing '}' in it, makes the line unparsable.
		String line = name + " " + sessionGuid + " " + persistableUploadParams + " " + courseGuid + " " + startTime + " " + duration + " " + numberOfSegments + " " + uploadSendPart + " " + title;
		if (deleteAndAdd(name, line)){
			// deleteAndAdd always leaves mCurrentLine null on success, so the added line becomes
			// the current one, with the send index resumed at uploadSendPart.
			if (mCurrentLine == null) {
				mCurrentLine = line;
				mLineAttemptCount = 1;
				mIsLineOpen = false;
				mSendIndex = uploadSendPart;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes and modifies records index
	 * @param name	name of the video to delete
	 * @param line	new index record to add
	 * @return		true if successful otherwise false
	 */
	public boolean deleteAndAdd(String name, String line){
		boolean wasRemoved = false;
		BufferedReader availableIndexFile = null;
		PrintWriter newAvailableIndexFile = null;
		File availableIndexFileTemp;
		InputStream is = null;
		
		try {
			mIsTempRecord = false;
			// The replaced entry moves to the end of the list. In the file, the new line is also
			// appended last, after a temporary copy is written and then renamed over the index.
			int recordsSize = mRecords.size();
			for (int i = 0; i < recordsSize ; ++i){
				if (mRecords.get(i).startsWith(name)){
					wasRemoved = true;
					synchronized (this) {
						mRecords.remove(i);
						mRecords.add(line);
					}
					break;
				}
			}
			if (!wasRemoved)
				mRecords.add(line);
			
			try {
				is = new FileInputStream(mIndexFile);
				availableIndexFile = new BufferedReader(new InputStreamReader(is));
				
				availableIndexFileTemp = new File(Globals.getDir(0), RECORDER_INDEX_FILE_TEMP);
				newAvailableIndexFile = new PrintWriter(availableIndexFileTemp);
				String currentName = availableIndexFile.readLine();
				while (currentName != null){
					if (!currentName.startsWith(name)){
						newAvailableIndexFile.println(currentName);
					}
					currentName = availableIndexFile.readLine();
				}
				newAvailableIndexFile.println(line);
				newAvailableIndexFile.flush();
				if (newAvailableIndexFile.checkError())
					throw new IOException("RRM: index not written");
				
				boolean isDeleted = mIndexFile.delete();
				if (!isDeleted)
					Log.v(TAG, "RRM: delete fail1 " + mIndexFile.getName());
				boolean isRenamed = availableIndexFileTemp.renameTo(mIndexFile);
				if (!isRenamed)
					Log.v(TAG, "RRM: renameTo fail " + availableIndexFileTemp.getName());
				
			} catch (Exception e) {
				Log.e(TAG, "RRM: deleteIndex", e);
				// By the time this returns false, the in-memory list has already been changed.
				return false;
			}
		}
		finally {
			if (availableIndexFile != null) {
				try {
					availableIndexFile.close();
				} catch (IOException e) {
					Log.v(TAG, "buffer reader2", e);
				}
			}
			if (newAvailableIndexFile != null) {
				newAvailableIndexFile.close();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.v(TAG, "input stream2", e);
				}
			}
		}
		
		wasRemoved = true;
		
		// Clearing the current line makes the next loadRecorder start from the head of the index
		// with a fresh attempt count.
		mCurrentLine = null;
		Log.i(TAG, "RRM: deleted " + name + ". getCount " + mRecords.size());
		Log.i(TAG, "RRM: add " + line);
		return wasRemoved;
	}
	
	/**
	 * Deletes a record
	 * @param name	name of the record
	 * @param toDeleteFile If true delete files as well
	 */
	public void delete(String name, boolean toDeleteFile){
		if (toDeleteFile) {
			File source = new File(Globals.getDir(6), name);
			boolean isDeleted = source.delete();
			Log.d(TAG, "RRM: succeed delete file " + isDeleted);
		}
		
		BufferedReader availableIndexFile = null;
		PrintWriter newAvailableIndexFile = null;
		File availableIndexFileTemp;
		InputStream is = null;
		
		try {
			mIsTempRecord = false;
			int recordsSize = mRecords.size();
			for (int i = 0; i < recordsSize ; ++i){
				// The entry is removed from the list first, and the index file is then rewritten
				// without it through the temporary file. A failed rewrite is only logged.
				if (mRecords.get(i).startsWith(name)){
					synchronized (this) {
						mRecords.remove(i);
					}
					
					break;
				}
			}
			
			try {
				is = new FileInputStream(mIndexFile);
				availableIndexFile = new BufferedReader(new InputStreamReader(is));
				
				availableIndexFileTemp = new File(Globals.getDir(0), RECORDER_INDEX_FILE_TEMP);
				newAvailableIndexFile = new PrintWriter(availableIndexFileTemp);
				String currentName = availableIndexFile.readLine();
				while (currentName != null){
					if (!currentName.startsWith(name)){
						newAvailableIndexFile.println(currentName);
					}
					currentName = availableIndexFile.readLine();
				}
				newAvailableIndexFile.flush();
				if (newAvailableIndexFile.checkError())
					throw new IOException("RRM: index not written");
				
				boolean isDeleted = mIndexFile.delete();
				if (!isDeleted )
					Log.v(TAG, "RRM: delete fail2 " + mIndexFile.getName());
				boolean isRenamed = availableIndexFileTemp.renameTo(mIndexFile);
				if (!isRenamed )
					Log.v(TAG, "RRM: renameTo fail " + availableIndexFileTemp.getName());
				
			} catch (Exception e) {
				Log.e(TAG, "RRM: deleteIndex", e);
			}
		}
		finally {
			if (availableIndexFile != null) {
				try {
					availableIndexFile.close();
				} catch (IOException e) {
					Log.v(TAG, "BufferedReader", e);
				}
			}
			if (newAvailableIndexFile != null) {
				newAvailableIndexFile.close();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.v(TAG, "input stream3", e);
				}
			}
		}
		
		mCurrentLine = null;
		Log.i(TAG, "RRM: deleted " + name + ". getCount " + mRecords.size());
	}
	
	/**
	 * Returns true if the current upload attempt is the last one for the first record
	 * @return	true on the last attempt
	 */
	public boolean isLastActivation(){
		if (!mRecords.isEmpty()){
			String line = ((LinkedList<String>)mRecords).getFirst();
			int indexOfSpace = line.indexOf(' ');
			String name = null;
			if (indexOfSpace != -1) {
				name = line.substring(0, indexOfSpace);
			}
			else {
				name = line;
			}
			// This is true only while the head entry is the current one and its attempts have
			// reached the limit.
			if (mCurrentLine != null && mCurrentLine.startsWith(name) && mLineAttemptCount >= NUMBER_OF_TIMES_TO_TRY)
				return true;
		}
		return false;
	}

	/**
	 * returns the current send index
	 * @return index
	 */
	public synchronized int getSendIndex() { 
		return mSendIndex;
	}
	
	/**
	 * sets the number of segments to upload
	 * @param numberOfSegments	number of segments
	 * @param uploadReceivePart saved send index; 0 always creates a new sending array
	 */
	public void setNumberOfSegments(int numberOfSegments, int uploadReceivePart) { 
		// An existing array of the same size is kept when resuming with a non-zero part, so
		// segments already marked as sent stay marked.
		if (mSegmentSent == null || uploadReceivePart == 0 || numberOfSegments + 2 != mSegmentSent.length)
			mSegmentSent = new boolean[numberOfSegments + 2];
	}

	/**
	 * Marks a segment as sent and advances the send index
	 * past all consecutively sent segments
	 * @param index	index of the sent segment
	 * @return the updated send index
	 */
	public synchronized int setSendIndex(int index) { 
		try {
			// The array has numberOfSegments + 2 slots, and the scan stops at the first unsent
			// slot after mSendIndex. For example, with 3 segments: sending 2 leaves the index at
			// 0, because slot 1 is still false. Sending 1 then advances it to 2. An out-of-range
			// index is only logged, and the index is returned unchanged.
			mSegmentSent[index] = true;
			while (mSegmentSent[mSendIndex + 1])
				mSendIndex++;
			MainManager.getInstance().getRecorderUploaderManager().setUploadProgress(mSendIndex);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "setSendIndex", e);
		}
		return mSendIndex;
	}
	
	/**
	 * resets the index of the sending array
	 */
	public void resetSendIndex() { 
		mSendIndex = 0;
	}
	
	/**
	 * returns whether the segment at the given index was sent
	 * @param index	index to get 
	 * @return	true if the segment was sent
	 */
	public boolean getSendIndex(int index) { 
		return mSegmentSent[index];
	}
	
	/**
	 * returns current list of records to upload
	 * @return	list of records
	 */
	public synchronized List<String> getRecords(){
		return mRecords;
	}
	
	/**
	 * gets count of list size
	 * @return size
	 */
	public synchronized int getCount(){
		// A pending temporary record counts as one extra entry.
		return mRecords.size() + (mIsTempRecord ? 1 : 0);
	}

	/**
	 * Increases the line attempt counter by two
	 */
	public void increaseLineCounter() {
		// Each call moves the entry two attempts closer to being given up.
		mLineAttemptCount += 2;
		Log.w(TAG, "RRM: increase mLineCounter to " + mLineAttemptCount);
	}
	
	/**
	 * Saves the service url; pending records are cleaned when it changes
	 * @param serviceUrl	url of the service
	 */
	public void putServiceURL(String serviceUrl) {
		// The first URL is only stored. A later, different URL discards all pending records and
		// their files.
		if (mServiceURL != null && !mServiceURL.equals(serviceUrl)) {
			if (!mRecords.isEmpty()) {
				clean();
				MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_IDLE);
				MainManager.getInstance().getRecorderUploaderManager().setUploadProgress(-2);
			}
		}
		mServiceURL = serviceUrl;
	}

	/**
	 * saves upload properties
	 * @param uploadProperties	upload properties
	 */
	public void setUploadProperties(UploadProperties uploadProperties) {
		mUploadProperties = uploadProperties;
	}
	
	/**
	 * returns upload properties
	 * @return	upload properties
	 */
	public UploadProperties getUploadProperties() {
		return mUploadProperties;
	}
	
	/**
	 * sets a flag that said the current video is currently uploaded
	 */
	public void setLineOpen() {
		mIsLineOpen = true;
	}
	
	/**
	 * sets a flag that counts an extra temporary record
	 * @param isTempRecord if there is a temporary record
	 */
	public void setTempRecord(boolean isTempRecord) {
		mIsTempRecord = isTempRecord;
	}

	/**
	 * cleans upload records from the file system
	 */
	public void clean() { 
		try {
		mRecords.clear();
		mCurrentLine = null;
		new FileOutputStream(mIndexFile).close();
		// A null directory listing is caught along with any other failure and only logged.
		java.io.File[] recordingFile = Globals.getDir(6).listFiles();
		for (int i = 0; i<recordingFile.length; i++){
			boolean isDeleted = recordingFile[i].delete();
			if (!isDeleted)
					Log.v(TAG, "RRM: delete fail3 " + mIndexFile.getName());
		}
		MainManager.getInstance().getRecorderUploaderManager().setUploadProgress(-1);
		} catch (Exception e) {
			Log.e(TAG, "RRM: clean", e);
		}
	}
	
}
