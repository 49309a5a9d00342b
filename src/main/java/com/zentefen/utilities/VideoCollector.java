/*
 * Collects a recorded video clip and passes it into the recording upload pipeline.
 * createTextRecorderView inflates the naming view and must run before createName, which fills in a
 * date-based default name. When the capture activity returns OK, onActivityResult runs packAndSend
 * on a new thread. packAndSend measures the clip with a MediaPlayer, checks its size and packs it
 * through RecorderXmlFactory. It then registers a record and, when the uploader is idle and the
 * network allows, starts the create-record request through RecorderUploaderManager. mStartTime and
 * mCourseGuid must be set through their setters beforehand, because the background work reads
 * them.
 */
package com.zentefen.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.RecorderCourse;
import com.zentefen.gui.R;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.RecorderUploaderManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VideoCollector
{
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 10;
    public static final int LOAD_VIDEO_ACTIVITY_REQUEST_CODE = 11;
    public static final String TAG = "Recorder";
    private String mDefaultVideoClipName;
    private Context mContext;
    private long mStartTime;
    private String mCourseGuid;

    /**
     * Set by createTextRecorderView. createName dereferences it, so that method must be called
     * first.
     */
    private View mTextRecorderView;

    public VideoCollector(Context aContext)
    {
        mContext = aContext;
    }

    public View createTextRecorderView(Context aContext)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(aContext);
        // A throwaway LinearLayout is passed as parent with attachToRoot false, so the layout's
        // parameters are resolved without the view being attached anywhere.
        mTextRecorderView = layoutInflater.inflate(R.layout.add_recording_view, new LinearLayout(aContext), false);

        return mTextRecorderView;
    }

    @SuppressLint("ClickableViewAccessibility")
	public void createName()
    {
        // Day name, month, day of month, 12-hour hour and minute separated by a space, then AM/PM,
        // always in the US locale.
        mDefaultVideoClipName = new SimpleDateFormat("EEE, MMM dd, hh mm a", Locale.US).format(new Date());
        final EditText recordingNameEdit = (EditText)mTextRecorderView.findViewById(R.id.recording_name_edit);

        // On phones the default name is real text that is cleared on the first touch while it is
        // unchanged. On tablets the name is only a hint and the text stays empty.
        if (!Globals.isTablet())
        {
            recordingNameEdit.setText(mDefaultVideoClipName);
            recordingNameEdit.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (recordingNameEdit.getText().toString().equals(
                            mDefaultVideoClipName))
                    {
                        recordingNameEdit.setText("");
                    }
                    // Returning false leaves the touch to the EditText, so focus and cursor
                    // handling still happen.
                    return false;
                }
            });
        }
        else
        {
            recordingNameEdit.setText("");
            recordingNameEdit.setHint(mDefaultVideoClipName);
        }
    }

    /**
     * Null until createName has run.
     */
    public String getDefaultVidioClipName()
    {
        return mDefaultVideoClipName;
    }

    /**
     * Only the result code is checked, so the caller must match the request code. For RESULT_OK,
     * data must be non-null, since the worker thread calls data.getData().
     */
    public void onActivityResult(int resultCode, final Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Toast toast = Toast.makeText(mContext, "Uploading recording.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The course and title are read on the calling thread before the worker starts, so
            // they reflect the state at the moment the result arrived.
            final RecorderCourse recorderCourse = MainManager.getInstance().getRecorderManager().getCurrentCourse();
            final String sessionTitle = MainManager.getInstance().getRecorderManager().getSessionTitle();
            new Thread(new Runnable()
            {
                public void run()
                {
                    packAndSend(data.getData(), mCourseGuid, mStartTime, recorderCourse, sessionTitle);
                }
            }).start();
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            Log.d(TAG, "VC:  Video canceled");
        }
        else
        {
            Log.w(TAG, "VC:  Video capture failed");
        }
    }

    public void packAndSend(Uri selectedImageUri, String courseGuid, long startTime, RecorderCourse recorderCourse, String sessionTitle)
    {
        InputStream inputStream = null;
        try
        {
            RecorderXmlFactory recorderXmlFactory = new RecorderXmlFactory();
            int duration = prepare(selectedImageUri, recorderXmlFactory);

            // Zero means prepare failed or the clip has no length. Notification code 5 is raised
            // and nothing is uploaded.
            if (duration == 0)
            {
                Log.w(TAG, "VC:  name " + sessionTitle + ", duration == 0, cannot upload the recording");
                MainManager.getInstance().setNotify(5, "Recording - " + sessionTitle, null);
            }
            else
            {
                inputStream = mContext.getContentResolver().openInputStream(selectedImageUri);
                Log.d(TAG, "VC:  name " + sessionTitle + ", available " + inputStream.available() + ", duration " + duration);

                // The size comes from the content's declared length. Above 1,572,000,000 bytes, error 12 is reported
                // on the UI thread, which requires mContext to be an Activity.
                int maxFileSize = 1572000000;
                if (getContentSize(selectedImageUri, inputStream) > maxFileSize)
                {
                    ((Activity)mContext).runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            MainManager.getInstance().getInfostructure().communicationErrorEvent(12);
                        }
                    });
                }
                else
                {
                    String classId = MainManager.getInstance().getAccount().getUserID();
                    // The uploader is moved to STATE_PREPARE only when it is idle and its state is
                    // not 4.
                    if ((!MainManager.getInstance().getRecorderUploaderManager().isActive()) && MainManager.getInstance().getRecorderUploaderManager().getState() !=
                            4)
                        MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_PREPARE);

                    // The temporary-record flag is set before packing. The offline branch of
                    // fillAndSendCreateRecord clears it again.
                    MainManager.getInstance().getRecorderRecordsManager().setTempRecord(true);
                    // activate reads the clip from inputStream. A record is added and the upload
                    // list refreshed only when it succeeds.
                    if (recorderXmlFactory.activate(inputStream, recorderCourse, sessionTitle, selectedImageUri.getPath()))
                    {
                        // "{}" stands in the persistable upload slot and 0 is the upload part, so
                        // the record starts from the beginning.
                        MainManager.getInstance().getRecorderRecordsManager().addAws(recorderXmlFactory.getZipName(),
                                recorderXmlFactory.getSessionGUID(), "{}", courseGuid,
                                startTime, duration, recorderXmlFactory.getNumberSegment(), 0, recorderXmlFactory.getTitle());
                        MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.UPLOAD, "");

                        // If the uploader became active meanwhile, the record stays stored and is
                        // not sent from here.
                        if (!MainManager.getInstance().getRecorderUploaderManager().isActive())
                            fillAndSendCreateRecord(courseGuid, sessionTitle, recorderXmlFactory, duration, classId);
                        else
                            Log.i(TAG, "VC:  RecorderUploaderManager.isActive true - don't continue sending recording " + sessionTitle);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in measuring, sizing or packing is logged and swallowed. The finally
            // block still closes the stream.
            Log.e(TAG, "VC:  onActivityResult1", e);
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    Log.w(TAG, "VC:  close stream");
                }
            }
        }
    }

    private void fillAndSendCreateRecord(String courseGuid, String sessionTitle, RecorderXmlFactory recorderXmlFactory,
                                         int duration, String classId)
    {
        // With the Wi-Fi-only setting on, a Wi-Fi connection is required. With it off, any
        // connection is enough.
        if ((MainManager.getInstance().getAccount().getRecordingWifiSetting() && !ConnectivitySample.isWifiConnectted()) ||
                (!MainManager.getInstance().getAccount().getRecordingWifiSetting() && !ConnectivitySample.isConnected()))
        {
            Log.i(TAG, "VC:  no Wifi connection - don't continue sending recording " + sessionTitle);
            int state = MainManager.getInstance().getRecorderUploaderManager().getState();
            // Without a usable network, state 1 falls back to 0. In states 0 or 4 the temporary
            // flag is cleared and the upload list is refreshed with "-2".
            if (state == 1)
            {
                state = 0;
                MainManager.getInstance().getRecorderUploaderManager().setState(state);
            }

            if (state == 4 || state ==
                    0)
            {
                MainManager.getInstance().getRecorderRecordsManager().setTempRecord(false);
                MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.UPLOAD, "-2");
            }
        }
        else
        {
            // The uploader enters STATE_BEGIN and the send index is reset before the create-record
            // request goes out, with no persistable upload string.
            MainManager.getInstance().getRecorderUploaderManager().setState(RecorderUploaderManager.STATE_BEGIN);
            MainManager.getInstance().getRecorderRecordsManager().resetSendIndex();
            sendCreateRecordAws(recorderXmlFactory.getZipName(), recorderXmlFactory.getSessionGUID(), courseGuid, mStartTime,
                    duration, null, recorderXmlFactory.getNumberSegment(), recorderXmlFactory.getTitle());
        }
    }

    public void sendCreateRecordAws(String zipName, String guid, String courseGuid, long startTime, int duration,
                                     String persisteableUploadString, int numberOfSegments, String title)
    {
        RecorderUploaderManager rum = MainManager.getInstance().getRecorderUploaderManager();
        // Part 0 means the upload starts from the first segment.
        rum.setParameters(zipName, guid, persisteableUploadString, numberOfSegments, 0, title);
        // Pattern letter S prints milliseconds unpadded, so 5 ms appears as ".5" and 250 ms as
        // ".250". The UTC zone makes the trailing Z literal match the time shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date day = new Date(startTime);
        String dateStartTime = dateFormat.format(day);

        rum.sendCreateRecordAws(courseGuid, guid, duration, title, startTime, dateStartTime);
    }

    public void sendGetRecorderParameterAws(String recorderGuid)
    {
        try
        {
            RecorderUploaderManager rum = MainManager.getInstance().getRecorderUploaderManager();

            // A null recorderGuid throws here and is only logged. The request is sent only for the
            // recording the uploader currently holds.
            if (recorderGuid.equals(rum.getRecordingGuid()))
                rum.sendGetRecorderParameterAws();
            else
                Log.e(TAG, "VC:  work on the wrong recorderGuid " + recorderGuid + "," + rum.getRecordingGuid());
        }
        catch (Exception e)
        {
            Log.e(TAG, "VC:  onActivityResult2", e);
        }
    }
    
    public void sendGetRecorderParameter(String zipName, String guid, String persisteableUploadString,
    												int numberOfSegments, int uploadSendPart, String title)
    {
        try
        {
            RecorderUploaderManager rum = MainManager.getInstance().getRecorderUploaderManager();
            // Unlike sendCreateRecordAws, this resumes at uploadSendPart with the given
            // persistable upload string.
            rum.setParameters(zipName, guid, persisteableUploadString, numberOfSegments, uploadSendPart, title);
            rum.sendGetRecorderParameterAws();
        }
        catch (Exception e)
        {
            Log.e(TAG, "VC:  onActivityResult4", e);
        }
    }

    /**
     * Returns the clip's duration in milliseconds, or 0 on any failure. Dimensions are filled only
     * on success, height first and then width. The recording time is always filled, with duration
     * 0 after a failure.
     */
    private int prepare(Uri selectedImageUri, RecorderXmlFactory fillRecorderXmlDimensionAndTime)
    {
        File file = new File(selectedImageUri.getPath());
        Log.d(TAG, "VC:  selectedImageUri file " + file.getPath());
        int duration = 0;
        MediaPlayer mp = null;
        try
        {
            mp = new MediaPlayer();
            
            mp.setDataSource(mContext, selectedImageUri);
            mp.prepare();
            duration = mp.getDuration();
            fillRecorderXmlDimensionAndTime.fillRecordingDimension(mp.getVideoHeight(), mp.getVideoWidth());
        }
        catch (Exception e)
        {
            Log.e(TAG, "VC:  prepare", e);
            try
            {
                // Waits half a second before the upload list is refreshed with "-1" to report the
                // failure.
                Thread.sleep(500);
            }
            catch (Exception e1)
            {
                Log.v(TAG, "sleep", e1);
            }
            MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.UPLOAD, "-1");
        }
        finally
        {
            // The measuring player is released whether or not preparation succeeded.
            if (mp != null)
                mp.release();
        }
        fillRecorderXmlDimensionAndTime.fillRecordingTime(mStartTime, duration);

        return duration;
    }

    // time in msec
    public void setStartTime(long s)
    {
        mStartTime = s;
    }
    
    public void setCourseGuid(String courseGuid)
    {
        mCourseGuid = courseGuid;
    }

    private long getContentSize(Uri uri, InputStream inputStream) throws IOException
    {
        AssetFileDescriptor afd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
        try
        {
            // The descriptor's declared length is used when it is known. For example,
            // 2,000,000,000 bytes exceeds the limit in packAndSend and raises error 12.
            if (afd != null && afd.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH)
                return afd.getLength();
        }
        finally
        {
            if (afd != null)
                afd.close();
        }
        // The fallback counts only the bytes readable from the stream without blocking, which can
        // be less than the full clip.
        return inputStream.available();
    }

    public static final int MAX_FILE_SIZE = 524000000;
}
