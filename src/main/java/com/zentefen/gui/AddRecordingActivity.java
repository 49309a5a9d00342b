/*
 * Lets the user name a recording and then either record it with the camera or upload an existing
 * video. The name field is prefilled with a timestamp. Both buttons require a non-blank name and a
 * positive recording-time limit from the advanced settings. They then call the recorder manager's
 * startRecord with true to record or false to upload, and finish the activity. Recording also
 * needs the camera and audio permissions; if these are missing they are requested, and a granted
 * result resumes startRecording.
 */
package com.zentefen.gui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentefen.model.AdvancedSettingsManager;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddRecordingActivity extends BaseActivity {

    static final String TAG = "AddRecordingActivity";

    /**
     * The name is captured when the record button is clicked so that startRecording can use it
     * later, after the permission result arrives.
     */
    private String mEditRecordingName;
    private TextInputLayout mEditRecordingLayout;
    private String mVideoClipName;
    private AdvancedSettingsManager advancedSettingsManager;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.Upload_a_Recording);

        setContentView(R.layout.add_recording_view);
        Log.d(TAG, "onCreate started");
        try {
            advancedSettingsManager = MainManager.getInstance().getAdvancedSettingsManager();


            String LimitRecordingTime;

            // This local value is only logged. The buttons read getLimitRecordingTime() again when
            // they are clicked.
            LimitRecordingTime = advancedSettingsManager.getLimitRecordingTime();
            Log.d(TAG, "LimitRecordingTime 1st: "+LimitRecordingTime);

            advancedSettingsManager.getAdvancedSettings();
            LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
            EditText recordingNameEdit = (EditText) findViewById(R.id.recording_name_edit);
            TextInputLayout recordingNameLayout = (TextInputLayout)findViewById(R.id.recording_name_layout);

            Log.d(TAG, "LimitRecordingTime 2nd: "+LimitRecordingTime);

            // This finds the same view as recordingNameLayout. It is final so the listeners below
            // can capture it.
            final TextInputLayout editRecordingLayout = (TextInputLayout) findViewById(R.id.recording_name_layout);



            createName(recordingNameEdit);
            recordingNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit clears the error left by a rejected click.
                    editRecordingLayout.setErrorEnabled(false);
                }
            });

            Button recordButton = (Button)findViewById(R.id.record_button);
            // Without camera hardware only the upload path is offered.
            if (Globals.checkCameraHardware()) {
                //Record button
                onClickRecordButton(editRecordingLayout, recordButton, recordingNameEdit);
            } else {
                recordButton.setVisibility(View.GONE);
            }

            //Upload existing button
            onClickUploadExistingButton(editRecordingLayout, recordingNameEdit);

        } catch (Exception e) {
                // Any exception during setup is logged, and the activity stays open with whatever
                // was set up before it.
                Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "onCreate ended");
    }

    private void onClickRecordButton(final TextInputLayout editRecordingLayout,
                                     Button recordButton,
                                     final EditText editRecordingName) {
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "record new");


                mEditRecordingName  = editRecordingName.getText().toString();
                mEditRecordingLayout = editRecordingLayout;

                // Both permissions must be granted. Otherwise both are requested together, in the
                // order onRequestPermissionsResult reads them.
                if (Globals.checkPermission(AddRecordingActivity.this, Manifest.permission.CAMERA) &&
                    Globals.checkPermission(AddRecordingActivity.this, Manifest.permission.RECORD_AUDIO)) {

                    int LimitRecordingTime;

                    // A limit of 0 or less means recording is turned off. For example, "0" gives 0
                    // and shows the error, while null, "" or "null" give 1 and allow recording.
                    LimitRecordingTime = getRecordingTimeLimit(advancedSettingsManager.getLimitRecordingTime());

                    if (LimitRecordingTime > 0) {

                        startRecording();
                    } else {
                        editRecordingLayout.setError(
                                "Your institution no longer supports the use of Zentefen Campus to record class lectures, " +
                                        "special projects or remote proctored exams.\n\nFor additional information, please contact" +
                                        " your local campus IT.");

                    }
                } else {
                    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                    Globals.requestPermission(AddRecordingActivity.this, permissions);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The results are read by index in the order requested: camera first, audio second. A
        // denial of either one goes to the error branch.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "permission granted");
            startRecording();
        }
        else {
            // camera permission error
            onCommunicationError(24);
        }
    }

    private void startRecording() {
        // The name is null when startRecording is reached without a record click having stored it,
        // so it is read straight from the views.
        if (mEditRecordingName == null) {
            mEditRecordingName = ((EditText) findViewById(R.id.recording_name_edit)).getText().toString();
            mEditRecordingLayout = (TextInputLayout) findViewById(R.id.recording_name_layout);
        }
        // The name is trimmed first, so a name made only of spaces is rejected like an empty one.
        if (mEditRecordingName.trim().length() == 0) {
            // empty record name dialog
            showFragmentDialog(EMPTY_RECORD_NAME_KEY);
            mEditRecordingLayout.setError(getString(R.string.empty_record_name));
        } else {
            List<GuiEventListener> guiList = mMainManager.getGuiListeners();
            // Picks the second-to-last GUI listener and casts it to an Activity. For example, 3
            // listeners give index 1, and a single listener is clamped to index 0.
            int countIdx = guiList.size() - 2;
            if (countIdx < 0) {
                countIdx = 0;
            }
            if (countIdx >= guiList.size()) {
                countIdx = guiList.size() - 1;
            }
            GuiEventListener guiEventListener = guiList.get(countIdx);
            // true starts a camera recording; the upload path passes false.
            mMainManager.getRecorderManager().startRecord((Activity) guiEventListener, true,
                    mEditRecordingName.trim());
            // The analytics event fires only when the name differs from the prefilled timestamp.
            // The untrimmed text is compared.
            if (!mEditRecordingName.toString().equals(mVideoClipName)) {
                Globals.onFlurryEvent("Recording name changed", "", "");
            }

            Globals.onFlurryEvent("Start recording", "", "Record");
            AddRecordingActivity.this.finish();
        }
    }

    private void onClickUploadExistingButton(final TextInputLayout editRecordingLayout,
                                             final EditText editRecordingName) {
        Button uploadExistingButton = (Button)findViewById(R.id.upload_existing_button);
        uploadExistingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "upload existing");

                // The upload path checks the name before the limit and needs no camera or audio
                // permission.
                if (editRecordingName.getText().toString().trim().length() == 0) {
                    // empty record name dialog
                    showFragmentDialog(EMPTY_RECORD_NAME_KEY);
                    editRecordingLayout.setError(getString(R.string.empty_record_name));
                } else {

                    int LimitRecordingTime;

                    LimitRecordingTime = getRecordingTimeLimit(advancedSettingsManager.getLimitRecordingTime());

                    if (LimitRecordingTime > 0) {

                        List<GuiEventListener> guiList = mMainManager.getGuiListeners();
                        int countIdx = guiList.size() - 2;
                        if (countIdx < 0) {
                            countIdx = 0;
                        }
                        if (countIdx >= guiList.size()) {
                            countIdx = guiList.size() - 1;
                        }
                        GuiEventListener guiEventListener = guiList.get(countIdx);
                        mMainManager.getRecorderManager().startRecord((Activity) guiEventListener,
                                false, editRecordingName.getText().toString().trim());
                        if (!editRecordingName.getText().toString().equals(mVideoClipName)) {
                            Globals.onFlurryEvent("Recording name changed", "", "");
                        }

                        Globals.onFlurryEvent("Start recording", "", "Upload Existing");
                        AddRecordingActivity.this.finish();

                    } else {

                        editRecordingLayout.setError(
                                "Your institution no longer supports the use of Zentefen Campus to record class lectures, " +
                                        "special projects or remote proctored exams.\n\nFor additional information, please contact" +
                                        " your local campus IT.");

                    }
                }
            }
        });
    }

    public void createName(final EditText recordingNameEdit) {
        // The default name is the weekday, month and day, then the 12-hour hour and minute
        // separated by a space, then AM or PM, in US English. It is kept in mVideoClipName to
        // detect later edits.
        mVideoClipName = new SimpleDateFormat(
                "EEE, MMM dd, hh mm a", Locale.US).format(new Date());
        recordingNameEdit.setText(mVideoClipName);
        recordingNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("all")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field while it still holds the prefilled name empties it. Once the
                // user has changed the text, touches leave it alone.
                if (recordingNameEdit.getText().toString().equals(mVideoClipName)) {
                    recordingNameEdit.setText("");
                }
                // performClick is called on ACTION_UP, and returning false still lets the EditText
                // handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;
            }
        });
    }

    private int getRecordingTimeLimit(String limitRecordingTime)
    {
        // The default of 1 means a missing setting counts as allowed.
        int ret = 1;

        if ((limitRecordingTime != null) &&
            (!limitRecordingTime.toString().equals("")) &&
            (!limitRecordingTime.toString().equals("null")))
        {
            // Any other text must be a whole number, or parseInt throws NumberFormatException.
            ret = Integer.parseInt(limitRecordingTime);
        }
        return ret;
    }
}
