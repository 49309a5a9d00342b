/*
 * Records video with microphone audio from the device camera into an MP4 file and returns that
 * file to the caller as the activity result. The camera is opened when the preview surface is
 * created, configured and previewed when the surface changes, and released when the surface is
 * destroyed. startRecording unlocks the camera and builds a fresh MediaRecorder on it.
 * stopRecording stops the recorder, reconnects the camera and broadcasts a media scan, and
 * mIsRecordInProcess decides which of the two the buttons call. The recorded file and the
 * chronometer text are kept in static fields, so they outlive an activity instance until an upload
 * or resetRecordedFile clears them.
 */
package com.zentefen.gui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zentefen.gui.R;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CameraActivity";

	/**
	 * 3601000 ms is 3600 s plus 1 s. Both startRecording and timeLimit use three times this value,
	 * 10803000 ms.
	 */
	private static final int MAX_RECORD_DURATION = 3601000; // 1 hour + 1 sec
	private static final int AUDIO_BIT_RATE = 96000;
	private static final int AUDIO_SAMPLING_RATE = 8000;
	private static final int VIDIO_BIT_RATE = 400000;
	private static final int FRAME_RATE = 15;
	/**
	 * Request code for CameraSettingsDialogActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_DECODING_OPTIONS = 0;

	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog.
	 */
	private static final int ACTIVATE_CAMERA_FAIL = 1;

	/**
	 * A new thread is made on each start. It waits in timeLimit and is interrupted by
	 * stopRecording so that the wait ends early.
	 */
	private Thread sleepThread;
	private ImageButton mButtonMediaRecord;
	private Chronometer mChronometer;
	private ImageButton mStopButton;
	private ImageButton mUploadButton;
	private MediaRecorder mMediaRecorder;
	private boolean mIsRecordInProcess;
	/**
	 * Set by startRecording(true) and cleared by the upload button or resetRecordedFile. While it
	 * is non-null, a new instance starts with upload enabled.
	 */
	private static File sRecordedFile;
	/**
	 * Saved by stopRecording and restored in onCreate, but only while a recorded file is still
	 * pending.
	 */
	private static CharSequence sChronometerText = null;

	private Camera mCamera;
	/**
	 * True only when the front-camera fallback was used. In that case startRecording skips the
	 * fixed 1280x720 video size.
	 */
	private boolean mFrontCamera = false;
	private SurfaceHolder mSurfaceHolder;

	public static void resetRecordedFile() {
		sRecordedFile = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// should be set prior to any other request on the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.camera_view);
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface_camera);

		mButtonMediaRecord = (ImageButton) findViewById(R.id.media_record_button);
		mButtonMediaRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When idle this starts a recording with a new file name; during a recording it
				// stops it.
				if (!mIsRecordInProcess) {
					startRecording(true);
				} else {
					stopRecording(true);
				}
			}
		});

		mUploadButton = (ImageButton) findViewById(R.id.upload_button);
		// Upload is available at creation only when an earlier instance left a recorded file
		// pending.
		mUploadButton.setEnabled(sRecordedFile != null);
		mUploadButton.setImageResource(sRecordedFile != null ? R.drawable.upload_on : R.drawable.upload_off);
		mUploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					try {
						Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
						m.invoke(null);
					} catch (Exception e) {
						Log.e(TAG, "fail upload the recording", e);
					}
				}
				Log.i(TAG, "upload file " + sRecordedFile.getName() + " length " + sRecordedFile.length());
				Uri uriData = Uri.fromFile(sRecordedFile);
				// The caller receives a RESULT_OK intent with the action "record" and the file
				// Uri. The static file is then cleared, so the next launch starts with upload
				// disabled.
				setResult(RESULT_OK, new Intent("record", uriData));
				resetRecordedFile();
				finish();
			}
		});

		mIsRecordInProcess = false;

		Button settingsBtn = (Button) findViewById(R.id.main_btn2);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CameraActivity.this, CameraSettingsDialogActivity.class);
				// The settings result comes back in onActivityResult, where only RESULT_OK
				// restarts or updates the recording.
				startActivityForResult(intent, REQUEST_DECODING_OPTIONS);
			}
		});
		mStopButton = (ImageButton) findViewById(R.id.stop_button);
		mStopButton.setEnabled(false);
		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsRecordInProcess) {
					// startRecording(false) keeps the previous file path and does not reset the
					// chronometer base, so the time keeps counting from the earlier start.
					startRecording(false);
					mStopButton.setEnabled(true);
				} else {
					stopRecording(true);
					mStopButton.setEnabled(false);
				}
			}
		});

		mChronometer = (Chronometer) findViewById(R.id.chronometer_recorder);
		// Both values must be set, so the old time is shown only alongside a file that can still
		// be uploaded.
		if (sRecordedFile != null && sChronometerText != null) {
			mChronometer.setText(sChronometerText);
		}
		mSurfaceHolder = surface.getHolder();
		// From here on, opening, previewing and releasing the camera is driven by the three
		// surface callbacks.
		mSurfaceHolder.addCallback(this);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		try {
			Camera.Parameters param = mCamera.getParameters();
			// The focus mode has its own try, so if setParameters rejects it the preview is still
			// started below.
			param.setFocusMode("continuous-video");
			mCamera.setParameters(param);
		} catch (Exception e) {
			Log.e(TAG, "surfaceChanged", e);
		}
		// The preview is rebound to the holder on each surface change, even if the parameter step
		// above failed.
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "surfaceChanged", e);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		try {
			// Sleep mode is blocked while the surface exists and released again in
			// surfaceDestroyed.
			Globals.blockSleepMode(true);

			// Camera.open() returns null when there is no back-facing camera, and that case falls
			// through to the front-camera search.
			mCamera = Camera.open();
			if (mCamera == null) {
				mCamera = openFrontFacingCamera();
				mFrontCamera = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "surfaceChanged", e);
		}

		// Without any camera the activity closes at once, so the other callbacks never reach a
		// null camera.
		if (mCamera == null) {
			Toast toast = Toast.makeText(getApplicationContext(), "Camera is not available!", Toast.LENGTH_SHORT);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		try {
			Globals.blockSleepMode(false);
			// A running recording is stopped first, which also reconnects the camera. Otherwise
			// only the preview is stopped. The recorder and then the camera are released after
			// that.
			if (mIsRecordInProcess) {
				stopRecording(true);
			} else {
				mCamera.stopPreview();
			}
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			mCamera.release();
			mCamera = null;
		} catch (Exception e) {
			Log.v(TAG, "surfaceDestroyed", e);
		}
	}

	/**
	 * Call this to force a camera restart with any new encoding settings
	 */
	private void updateEncodingOptions() {
		// The restart uses startRecording(true), so the continued recording gets a newly built
		// file name and a reset chronometer.
		if (mIsRecordInProcess) {
			stopRecording(true);
			startRecording(true);
			Toast.makeText(this, "Recording restarted with new options!", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Recording options updated!", Toast.LENGTH_SHORT).show();
		}
	}

	private boolean startRecording(boolean setFileName) {
		boolean result = true;
		// Order matters: the preview stops, and the camera is unlocked so that MediaRecorder may
		// take it over.
		mCamera.stopPreview();

		try {
			mCamera.unlock();
		} catch (RuntimeException re) {
			Log.w(TAG, "start", re);
		}

		try { // Preparing Media Recorder
			// Any earlier recorder is released before a new one is made, so only one holds the
			// camera at a time.
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
			}
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setCamera(mCamera);
			// MediaRecorder requires its sources before the output format and the encoders after
			// it, then prepare() before start(). Another order throws IllegalStateException, which
			// lands in the catch below.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

			// With false, sRecordedFile keeps the path from the previous recording.
			if (setFileName) {
				sRecordedFile = new File(createName());
			}

			mMediaRecorder.setVideoFrameRate(FRAME_RATE);
			mMediaRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
			mMediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
			mMediaRecorder.setVideoEncodingBitRate(VIDIO_BIT_RATE);

			mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			// 3601000 × 3 = 10803000 ms, the same span timeLimit sleeps.
			mMediaRecorder.setMaxDuration(MAX_RECORD_DURATION * 3); // larger
																	// than
																	// hour
																	// to
																	// make
																	// sure
			if (!mFrontCamera) {
				mMediaRecorder.setVideoSize(1280, 720);
			}
			mMediaRecorder.setOutputFile(sRecordedFile.getPath());

			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mButtonMediaRecord.setImageResource(R.drawable.camera_on);
			mButtonMediaRecord.setEnabled(false);
			mStopButton.setImageResource(R.drawable.stop_on);
			mStopButton.setEnabled(true);
			mUploadButton.setImageResource(R.drawable.upload_off);
			mUploadButton.setEnabled(false);
			mIsRecordInProcess = true;
			// The base is reset only for a new file. Otherwise the chronometer resumes from its
			// old base.
			if (setFileName) {
				mChronometer.setBase(SystemClock.elapsedRealtime());
			}
			mChronometer.start();

			// A new watchdog starts with each recording; stopRecording interrupts it.
			sleepThread = new Thread(new Runnable() {
				@Override
				public void run() {
					timeLimit();
				}
			});
			sleepThread.start();

		} catch (Exception e) {
			Log.e(TAG, "start", e);
			// On any setup failure the recorder is released, the camera is reclaimed and its
			// preview restarted, and an error dialog is shown before returning false.
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			try {
				mCamera.reconnect();
				mCamera.startPreview();
			} catch (Exception ce) {
				Log.e(TAG, "start", ce);
			}
			showDialog(ACTIVATE_CAMERA_FAIL);
			result = false;
		}

		return result;
	}

	private void stopRecording(boolean setFileName) {
		// The interrupt makes timeLimit return from its sleep without stopping anything.
		sleepThread.interrupt();
		boolean stopped = false;
		try {
			// MediaRecorder.stop() throws when no valid data was recorded. The stopped flag then
			// keeps upload disabled for that file.
			mMediaRecorder.stop();
			stopped = true;
			mUploadButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.w(TAG, "stop failed " + e.getMessage());
		}

		if (setFileName) {
			// reset() returns the recorder to its idle state, ready for the source setters again.
			mMediaRecorder.reset(); // You can reuse the object by going back to
									// setAudioSource() step
		}

		try {
			// reconnect() takes back the camera lock that startRecording gave up with unlock().
			mCamera.reconnect();
		} catch (Exception e) {
			Log.e(TAG, "stop", e);
		}
		mIsRecordInProcess = false;
		mChronometer.stop();
		// Kept in a static field so a new instance can show the last duration.
		sChronometerText = mChronometer.getText();
		mButtonMediaRecord.setImageResource(R.drawable.camera_off);
		mButtonMediaRecord.setEnabled(true);
		mStopButton.setImageResource(R.drawable.stop_off);
		mStopButton.setEnabled(false);
		mUploadButton.setImageResource(stopped ? R.drawable.upload_on : R.drawable.upload_off);
		mUploadButton.setEnabled(stopped);
		// The media scan broadcast makes the new file visible to other media apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(sRecordedFile));
		sendBroadcast(mediaScanIntent);

	}

	/**
	 * The name is the current session title from the recorder manager, passed through
	 * Globals.createNanHtmlName. An empty result becomes "no_name", giving a path of
	 * Globals.getDir(7) + "/no_name.mp4".
	 */
	private String createName() {
		String fileName = MainManager.getInstance().getRecorderManager().getSessionTitle();
		fileName = Globals.createNanHtmlName(fileName);
		if (fileName.length() == 0) {
			fileName = "no_name";
		}
		return Globals.getDir(7) + "/" + fileName + ".mp4";
	}

	private Camera openFrontFacingCamera() {
		// Looks up the camera count, CameraInfo and its facing field through reflection. If any
		// lookup throws, the error is logged, the search is skipped and Camera.open() is tried
		// instead, which may still return null.
		int cameraCount = 0;
		Camera cam = null;
		try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Object cameraInfo = null;
			Field facing = null;
			Method cameraInfoMethod = null;
			Method numberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras");
			if (numberOfCamerasMethod != null) {
				cameraCount = (Integer) numberOfCamerasMethod.invoke(null, (Object[]) null);
			}
			Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			if (cameraInfoClass != null) {
				cameraInfo = cameraInfoClass.newInstance();
			}
			if (cameraInfo != null) {
				facing = cameraInfo.getClass().getField("facing");
			}
			cameraInfoMethod = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass);

			if (cameraInfoMethod != null && cameraInfoClass != null && facing != null) {
				cam = invokeCamera(cameraClass, cameraInfoMethod, facing, cameraCount, cameraInfo);
			}

		} catch (Exception e) {
			Log.e(TAG, "ClassNotFoundException " + e.getLocalizedMessage());
		}
		if (cam == null) {
			try {
				cam = Camera.open();
			} catch (RuntimeException e) {
				Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
			}
		}
		return cam;
	}

	private Camera invokeCamera(Class<?> cameraClass, Method cameraInfoMethod, Field facing, int cameraCount, Object cameraInfo) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Camera cam;
		// Fills cameraInfo for each index in turn and opens the first camera whose facing value is
		// 1, the front-facing constant. A camera that fails to open is logged and the next index
		// is tried; null is returned if none opens.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			cameraInfoMethod.invoke(null, camIdx, cameraInfo);
			int facingInt = facing.getInt(cameraInfo);
			if (facingInt == 1) {
				try {
					Method camOpen = cameraClass.getMethod("open", Integer.TYPE);
					if (camOpen != null) {
						cam = (Camera) camOpen.invoke(null, camIdx);
						return cam;
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only ACTIVATE_CAMERA_FAIL builds a dialog; any other id returns null.
		switch (id) {
		case ACTIVATE_CAMERA_FAIL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_activate_camera)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private void timeLimit() {
		try {
			// An interrupt from stopRecording ends the wait early, and the method then returns
			// without touching the recording.
			Thread.sleep(MAX_RECORD_DURATION * 3);
		} catch (Exception e) {
			Log.v(TAG, "sleep", e);
			return;
		}
		// The flag is checked after waking, and the stop runs on the UI thread because it updates
		// the views.
		if (mIsRecordInProcess) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopRecording(true);
					Toast toast = Toast.makeText(getApplicationContext(), "Record is limited to one hour", Toast.LENGTH_LONG);
					toast.show();
				}
			});

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_DECODING_OPTIONS) {
			// Only RESULT_OK from the settings activity leads to updateEncodingOptions; a
			// cancelled dialog changes nothing.
			if (resultCode == Activity.RESULT_OK) {
				updateEncodingOptions();
			}
		}
	}

}
