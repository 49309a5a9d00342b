package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class UploadExistingTest extends RecordingTest {

	@Test
	public void anInstructorUploadsAVideoFromTheDevice() throws Exception {
		CurriculumActivity main = connect("PROF42");
		network(ConnectivityManager.TYPE_WIFI);
		AddRecordingActivity add = addRecording(main, "Introduction to Cell Biology");
		name(add, "Field trip");
		add.findViewById(R.id.upload_existing_button).performClick();
		closed(add);

		assertEquals(Intent.ACTION_GET_CONTENT, pickVideo(main).getAction());
		waitUntil("the upload", () -> notified("Upload completed"));
		assertArrayEquals(VIDEO, uploadedVideo("Field_trip"));
	}

	/** The user picks a video on the device in the picker the app opened; returns the picker's intent. */
	static Intent pickVideo(Activity host) throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "field-trip.mp4");
		Files.write(video.toPath(), VIDEO);
		Intent picker = org.robolectric.Shadows.shadowOf(host).peekNextStartedActivityForResult().intent;
		answer(host, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		return picker;
	}
}
