/*
 * Opens the camera's settings dialog from a course's add-recording screen. Saving an emptied
 * frame-rate field must keep the dialog open, while a valid value closes it and updates the
 * camera. Reopening the dialog must show the saved value. The dialog's result is handed back to
 * the camera by hand, which makes the camera confirm the change in a toast.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zentefen.gui2.CameraActivity;
import com.zentefen.gui2.CameraSettingsDialogActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CameraSettingsTest extends RecordingTest {

	@Test
	public void theChosenRecordingOptionsAreKept() {
		AddRecordingActivity add = addRecording(connect("PROF42"), "Introduction to Cell Biology");
		add.findViewById(R.id.record_button).performClick();
		CameraActivity camera = camera();

		camera.findViewById(R.id.main_btn2).performClick();
		CameraSettingsDialogActivity settings = next(CameraSettingsDialogActivity.class);
		// The settings must show as a floating window over the camera and not as a full screen.
		assertTrue("a dialog over the camera", settings.getWindow().isFloating());
		EditText frameRate = found((EditText) settings.findViewById(R.id.frame_rate_edit));
		frameRate.setText("");
		settings.findViewById(R.id.dialog_settings_btn1).performClick();
		// An empty frame rate is refused and the dialog stays open.
		assertFalse("an emptied field keeps the dialog open", settings.isFinishing());
		frameRate.setText("30");
		settings.findViewById(R.id.dialog_settings_btn1).performClick();
		// The dialog's result code and intent are handed back to the camera; this is what should
		// trigger the confirmation toast.
		answer(camera, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("Recording options updated!", ShadowToast.getTextOfLatestToast());

		camera.findViewById(R.id.main_btn2).performClick();
		settings = next(CameraSettingsDialogActivity.class);
		// A newly opened dialog shows the 30 saved before, which proves the option was kept.
		assertEquals("30", ((EditText) settings.findViewById(R.id.frame_rate_edit)).getText().toString());
	}
}
