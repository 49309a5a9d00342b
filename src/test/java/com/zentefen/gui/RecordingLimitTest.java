/*
 * Checks that an institution recording time limit of zero stops the record button: the name field
 * shows an error and no activity starts.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;

import com.zentefen.model.MainManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecordingLimitTest extends RecordingTest {

	/** Prof. Weiss's institution settings give her a recording time limit of 0. */
	@Test
	public void aRecordingTimeLimitOfZeroBlocksRecording() {
		AddRecordingActivity add = addRecording(connect("PROF77"), "Introduction to Cell Biology");
		// The limit is null until the institution's settings arrive; pressing record earlier would
		// not exercise the zero limit.
		waitUntil("the institution's settings", () -> MainManager.getInstance().getAdvancedSettingsManager().getLimitRecordingTime() != null);
		add.findViewById(R.id.record_button).performClick();
		TextInputLayout layout = found((TextInputLayout) add.findViewById(R.id.recording_name_layout));
		assertTrue(String.valueOf(layout.getError()).startsWith("Your institution no longer supports"));
		// No started activity means the camera screen never opened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
