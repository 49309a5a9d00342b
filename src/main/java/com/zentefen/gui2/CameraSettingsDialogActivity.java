/*
 * Lets the user pick a resolution and type a frame rate and a bit rate, keeping each choice in a
 * static field that outlives the activity. The spinner stores the selected row as soon as it
 * changes. The two text fields are filled from the stored numbers, and the first button parses
 * both, saves them and returns RESULT_OK. The second button closes without setting a result. The
 * public constants give numeric codes for encoders, containers and resolutions.
 */
package com.zentefen.gui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zentefen.gui.R;

/**
 * this class will host settings used by the camera.
 *
 */
public class CameraSettingsDialogActivity extends Activity {

    public static final int CPU_H263    = 0;
    public static final int CPU_MP4_SP  = 1;
    public static final int CPU_H264    = 2;

    /**
     * Container codes form a separate group, so CPU_MP4 sharing the value 1 with CPU_MP4_SP does
     * not clash.
     */
    public static final int CPU_MP4     = 1;
    public static final int CPU_3GP     = 0;

    public static final int CPU_RES176 = 0;
    public static final int CPU_RES320 = 1;
    public static final int CPU_RES720 = 2;

    /**
     * Static defaults of 0, 25 and 400000 last for the life of the process, so a reopened dialog
     * shows the last saved values.
     */
    private static int sResolutionChoice = 0;
    private static int sFrameRate = 25;
    private static int sBitRate = 400000;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.camera_dialog_settings);
        
        Spinner s1 = (Spinner) findViewById(R.id.dialog_settings_resolution_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.dialog_settings_resolution_array,
                android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s1.setAdapter(adapter);
        
        // just set the selection according to the user's here
        s1.setSelection(sResolutionChoice);
        s1.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                	@Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // For an ArrayAdapter the row id equals the position, so the stored value
                        // is the index of the chosen item.
                        long rowSelected = arg3;
                        sResolutionChoice =  (int) rowSelected;
                    }

					@Override
					public void onNothingSelected(AdapterView<?> parent) {				
					}
                });
 
        final EditText editTextFrameRate = (EditText)findViewById(R.id.frame_rate_edit);
        // A non-zero stored rate is written into the field. A zero one is instead replaced by
        // parsing the field's text, which throws NumberFormatException if that text is not an
        // integer.
        if (sFrameRate != 0) {
        	editTextFrameRate.setText(Integer.toString(sFrameRate)); 
        } else {
        	sFrameRate = Integer.parseInt(editTextFrameRate.getText().toString());	
        }
        
        final EditText editTextBitRate = (EditText)findViewById(R.id.bit_rate_edit);
        // Same rule as for the frame rate: a non-zero stored value fills the field, and a zero one
        // is read from it.
        if (sBitRate != 0) {
        	editTextBitRate.setText(Integer.toString(sBitRate));        	
        }else {
        	sBitRate = Integer.parseInt(editTextBitRate.getText().toString());	
        }
               
        Button btn1 = (Button) findViewById(R.id.dialog_settings_btn1);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Get frame rate & bit rate info
            	int frameRate;
            	int bitRate;
            	try {
            	    frameRate = Integer.parseInt(editTextFrameRate.getText().toString());
            	    // Both fields are parsed before RESULT_OK is set. Invalid text is caught here, so
            	    // the dialog neither closes nor reports OK.
            	    bitRate = Integer.parseInt(editTextBitRate.getText().toString());
            	} catch (NumberFormatException e) {
            	    return;
            	}
            	// The static values change only after both fields have parsed, so a failed parse
            	// leaves both unchanged.
            	sFrameRate = frameRate;
            	sBitRate = bitRate;
                // CameraActivity answers RESULT_OK by restarting an ongoing recording or by
                // showing an update toast.
                setResult( Activity.RESULT_OK );
                finish();
            }
        });

        Button btn2 = (Button) findViewById(R.id.dialog_settings_btn2);
        btn2.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED, so CameraActivity
                // ignores it.
                finish();
            }
        });

        // Keep the soft keyboard hidden when the dialog opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
