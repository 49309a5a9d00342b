/*
 * An instructor on Wi-Fi names a new recording and chooses to upload an existing video. The test
 * checks that the picker intent is ACTION_GET_CONTENT, waits for the Upload completed notification
 * and compares the uploaded bytes with VIDEO.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

public class UploadExistingTest extends RecordingTest {

	@Test
	public void anInstructorUploadsAVideoFromTheDevice() throws Exception {
		CurriculumActivity main = connect("PROF42");
		network(ConnectivityManager.TYPE_WIFI);
		AddRecordingActivity add = addRecording(main, "Introduction to Cell Biology");
		name(add, "Field trip");
		add.findViewById(R.id.upload_existing_button).performClick();
		closed(add);

		assertEquals(Intent.ACTION_GET_CONTENT, pickVideo(main, VIDEO).getAction());
		waitUntil("the upload", () -> notified("Upload completed"));
		assertArrayEquals(VIDEO, uploadedVideo("Field_trip"));
	}
}
