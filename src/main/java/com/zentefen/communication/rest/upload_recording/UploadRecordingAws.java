/*
 * Uploads one recording file to S3 on a background task, with region and bucket passed as execute
 * parameters. doInBackground either starts a fresh upload or resumes a serialized one, registers
 * itself as progress listener and blocks until the transfer ends. Progress callbacks push byte
 * counts to the upload manager and periodically save the resume record captured in
 * onPersistableTransfer. abort and interrupt act on the running upload from outside. download
 * fetches the same object back to a file and logs its length beside an expected one.
 */
package com.zentefen.communication.rest.upload_recording;

import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.RecorderUploaderManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;

public class UploadRecordingAws extends AsyncTask<String, Void, Boolean> implements S3ProgressListener
{
	private static final String TAG = "Recorder";
	static final String UR_UPLOAD = "UR:  upload ";
	static final String UR_DOWNLOAD = "UR: download ";

	private RecorderUploaderManager mRecorderUploaderManager = null;
	private ModelHandler mModelHandler = null;
	private String mUrlPath = null;
	private String mName = null;
	private BasicSessionCredentials mSessionCredentials = null;
	/**
	 * Serialized resume record from the caller; null or "{}" makes doInBackground start a fresh
	 * upload.
	 */
	private String mPersistableUploadString = null;
	private Upload mUpload = null;
	/**
	 * Written in onPersistableTransfer and read from doInBackground and progressChanged, which may
	 * run on different threads. Each reader copies it to a local first.
	 */
	private volatile PersistableUpload mPersistableUpload = null;
	/**
	 * Counts progress events received once mBytesTransferred has reached mSendPart, and drives the
	 * 10, 40 and 800 event intervals.
	 */
	private int mCounter;
	private int mSendPart;
	/**
	 * Starts at 0 even on resume. So with mSendPart 5,000,000 and 8,192-byte events, counting
	 * begins only at the 611th event.
	 */
	private long mBytesTransferred;
	private long mBytesTransferredDownload;

	public UploadRecordingAws(RecorderUploaderManager recorderUploaderManager, ModelHandler modelHandler, String urlPath, String name,
			String persistableUploadString, int sendPart)
	{
		mModelHandler = modelHandler;
		mRecorderUploaderManager = recorderUploaderManager;
		mUrlPath = urlPath;
		mName = name;
		mPersistableUploadString = persistableUploadString;
		// Only a resumed upload takes sendPart, and the manager is shown that progress at once.
		// For a fresh upload mSendPart stays 0.
		if (mPersistableUploadString != null)
		{
			mSendPart = sendPart;
			mRecorderUploaderManager.setUploadProgress(mSendPart);
			mRecorderUploaderManager.refreshUpload();
		}
	}

	/**
	 * Must be called before the task runs or download is used, since both build their
	 * TransferManager from these credentials.
	 */
	public void createCredentials(String aws_access_key_id, String aws_secret_key, String aws_session_token)
	{
		mSessionCredentials = new BasicSessionCredentials(aws_access_key_id, aws_secret_key, aws_session_token);
	}

	@Override
	protected Boolean doInBackground(String... param)
	{
		// Sleep blocking is released only by the delayed thread started after the try, which every
		// path reaches.
		Globals.blockSleepMode(true);
		mRecorderUploaderManager.setState(3);

		String regionName = param[0];
		String containerName = param[1];

		boolean success = true;
		// The prefix and name are joined without a separator, so "rec/" and "a.zip" give
		// "rec/a.zip".
		String key = mUrlPath + mName;

		Log.i(TAG, UR_UPLOAD + mName);

		TransferManager transferManager = null;
		try
		{
			transferManager = new TransferManager(mSessionCredentials);
			AmazonS3 amazonS3Client = transferManager.getAmazonS3Client();
			// Regions.fromName throws IllegalArgumentException for an unknown name, which the
			// generic catch below turns into a failed task.
			amazonS3Client.setRegion(Region.getRegion(Regions.fromName(regionName)));

			File recordingFile = new File(Globals.getDir(6), mName);
			if ((mPersistableUploadString != null) && !"{}".equals(mPersistableUploadString))
			{
				// A resumed upload keeps its multipart upload, so the saved record stays valid.
				mPersistableUpload = (PersistableUpload) PersistableUpload.deserializeFrom(mPersistableUploadString);
				mUpload = transferManager.resumeUpload(mPersistableUpload);
				mUpload.addProgressListener(this);
			}
			else
			{
				// A fresh upload passes this class as S3ProgressListener, so onPersistableTransfer
				// later receives the resume record. A resumed upload only adds the listener and
				// keeps the deserialized record.
				mUpload = transferManager.upload(new PutObjectRequest(containerName, key, recordingFile), this);
			}

			mRecorderUploaderManager.setUploading(true);
			// Blocks this background thread until the transfer ends; failures arrive as the
			// exceptions caught below.
			mUpload.waitForUploadResult();
		}
		catch (AmazonServiceException e)
		{
			Log.w(TAG, UR_UPLOAD + e);
			success = false;
		}
		catch (AmazonClientException e)
		{
			Log.w(TAG, UR_UPLOAD + e);
			success = false;

			// Client-side failures pause the upload and store its resume record with the bytes
			// counted so far, so a later task can continue. The count includes the bytes of a part
			// that was sent but refused, so it is kept short of the whole file, which would mark the
			// upload as sent. If pausing fails, including when no upload was created, it is only logged.
			try
			{
				PersistableUpload persistableUpload = mUpload.pause();
				// Example: 30,000,000 counted bytes of a 30,000,000-byte file are saved as
				// 29,999,999.
				mRecorderUploaderManager.saveRecordAws(persistableUpload.serialize(), (int) Math.min(mBytesTransferred, mUpload.getProgress().getTotalBytesToTransfer() - 1));
			}
			catch (Exception e1)
			{
				Log.i(TAG, UR_UPLOAD, e1);
			}
		}
		catch (InterruptedException e)
		{
			// An interrupted wait fails the task without saving a resume record.
			Log.i(TAG, UR_UPLOAD, e);
			success = false;
		}
		catch (Exception e)
		{
			// Any other exception, such as a bad region name, fails the task without saving a
			// resume record.
			Log.e(TAG, UR_UPLOAD + e);
			success = false;
		}
		finally
		{
			mRecorderUploaderManager.setUploading(false);
			// mUpload stays null when setup fails before an upload exists, so listener removal and
			// the final save are skipped.
			if (mUpload != null)
			{
				mUpload.removeProgressListener(this);
				if (success)
				{
					// A completed multipart upload saves its record with the full transferred
					// count. A single-request upload has no record and saves nothing here.
					if (mUpload.getState() == Transfer.TransferState.Completed)
					{
						PersistableUpload persistableUpload = mPersistableUpload;
						if (persistableUpload != null)
							mRecorderUploaderManager.saveRecordAws(persistableUpload.serialize(), (int) mUpload.getProgress().getBytesTransferred());
					}
				}
			}

			// Shuts the transfer manager down on every path, after the final save has read the
			// upload's progress.
			if (transferManager != null)
				transferManager.shutdownNow();
		}

		// refresh the upload state and release the sleep lock after a short delay
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					Log.v(TAG, "UR:  upload sleep", e);
				}

				mRecorderUploaderManager.refreshUpload();
				Globals.blockSleepMode(false);
			}
		}).start();

		System.gc();
		Log.i(TAG, "UR:  upload done " + success);
		// Sent after the finally block, so it fires once per task with the result, success or not.
		mModelHandler.recorderStateEvent("recorder put completed", mName, success);

		return success;
	}

	@Override
	public void progressChanged(ProgressEvent progressEvent)
	{
		// Each event carries only the bytes since the previous event, so they are summed here.
		mBytesTransferred += progressEvent.getBytesTransferred();
		if (mBytesTransferred < mSendPart)
			return;

		++mCounter;

		// report progress on every 10th byte-transfer event
		if (mCounter / 10 * 10 == mCounter)
		{
			// Only code-0 events reach the manager. Events with other codes still advance
			// mCounter, so a tenth event with another code skips that report.
			if (progressEvent.getEventCode() == 0)
			{
				// Example: mCounter 40 passes the 10 and 40 tests and logs; 50 only updates the
				// manager; 800 also saves the record.
				if (mCounter / 40 * 40 == mCounter)
				{
					// Rounds to one decimal place: 42.37 gives (int)424.2 = 424, then 42.4.
					float percentTransferred = ((int) (mUpload.getProgress().getPercentTransferred() * 10 + 0.5)) / 10.0f;
					Log.d(TAG, "UR:  progressChanged " + progressEvent.getEventCode() + ", " + progressEvent.getBytesTransferred() + " ==> "
							+ mBytesTransferred + ", " + percentTransferred + "%");
				}

				mRecorderUploaderManager.setUploadProgress((int) mBytesTransferred);
				mRecorderUploaderManager.refreshUpload();

				// save resume information every 800 progress events
				if (mCounter / 800 * 800 == mCounter)
				{
					PersistableUpload persistableUpload = mPersistableUpload;
					if (persistableUpload == null)
						Log.w(TAG, "UR:  can't save recording, empty persistable information " + mCounter);
					else
						mRecorderUploaderManager.saveRecordAws(persistableUpload.serialize(), (int) mBytesTransferred);
				}
			}
		}
	}

	/**
	 * Keeps the resume record the transfer manager hands over once the multipart upload has
	 * started. Small files are sent in one request and never get one.
	 */
	@Override
	public void onPersistableTransfer(PersistableTransfer persistableTransfer)
	{
		mPersistableUpload = (PersistableUpload) persistableTransfer;
	}

	/**
	 * Fetches the uploaded object with a fresh TransferManager into downloaded.zip. Errors are
	 * only logged, and the file length is logged either way.
	 */
	void download(String containerName, long lengthFileToCompare)
	{
		TransferManager transferManager = new TransferManager(mSessionCredentials);
		File file = new File(Globals.getDir(1) + "/downloaded.zip");

		Download download = transferManager.download(containerName, mUrlPath + mName, file);
		download.addProgressListener(new ProgressListener()
		{
			@Override
			public void progressChanged(ProgressEvent progressEvent)
			{
				mBytesTransferredDownload += progressEvent.getBytesTransferred();
				Log.d(TAG, "UR: download progressChanged " + progressEvent.getEventCode() + ", " + progressEvent.getBytesTransferred() + " ==> "
						+ mBytesTransferredDownload);
			}
		});

		try
		{
			download.waitForCompletion();
		}
		catch (AmazonServiceException e)
		{
			Log.w(TAG, UR_DOWNLOAD, e);
		}
		catch (AmazonClientException e)
		{
			Log.w(TAG, UR_DOWNLOAD + e);
		}
		catch (Exception e)
		{
			Log.i(TAG, UR_DOWNLOAD, e);
		}
		finally
		{
			transferManager.shutdownNow();
		}

		Log.i(TAG, "UR: file " + file.length() + " = " + lengthFileToCompare);
	}

	/**
	 * Cancels the running upload. Without one, the call fails inside the try and is only logged.
	 */
	public void abort()
	{
		try
		{
			mUpload.abort();
		}
		catch (Exception e)
		{
			Log.v(TAG, UR_UPLOAD, e);
		}
	}

	/**
	 * Pauses the running upload and saves its resume record with the bytes counted so far, so a
	 * new task can continue. With no upload or a null record it only logs.
	 */
	public void interrupt()
	{
		try
		{
			PersistableUpload persistableUpload = mUpload.pause();
			if (persistableUpload == null)
				Log.w(TAG, "UR:  can't save recording, empty persistable information " + mCounter);
			else
				mRecorderUploaderManager.saveRecordAws(persistableUpload.serialize(), (int) mBytesTransferred);
		}
		catch (Exception e)
		{
			Log.v(TAG, UR_UPLOAD, e);
		}
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		Log.v(TAG, "UR:  upload onPostExecute");
	}
}
