/*
 * Checks that an empty name brings up the enter-a-name dialog and that a name of only spaces
 * starts nothing either.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class RecordingNameTest extends RecordingTest {

	@Test
	public void aRecordingWithoutANameIsNotStarted() {
		AddRecordingActivity add = addRecording(connect("PROF42"), "Introduction to Cell Biology");
		name(add, "");
		add.findViewById(R.id.record_button).performClick();
		assertEquals(add.getString(R.string.Please_enter_recording_name), dialogTitle());

		name(add, "   ");
		add.findViewById(R.id.record_button).performClick();
		assertNull("a name of spaces starts no recording", shadowOf(add).getNextStartedActivity());
	}
}
