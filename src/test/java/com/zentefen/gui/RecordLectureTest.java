/*
 * Follows an instructor recording a lecture: the add-recording screen opens the camera screen, the
 * camera's result goes back to the main screen, and the bytes stored in the server's bundle are
 * compared with what the recorder wrote.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.zentefen.gui2.CameraActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

public class RecordLectureTest extends RecordingTest {

	@Test
	public void anInstructorRecordsALectureAndItIsUploaded() throws Exception {
		CurriculumActivity main = connect("PROF42");
		network(ConnectivityManager.TYPE_WIFI);
		AddRecordingActivity add = addRecording(main, "Introduction to Cell Biology");
		name(add, "Osmosis lab");
		add.findViewById(R.id.record_button).performClick();
		// The screen finished itself; closed runs its pause, stop and destroy as the host would,
		// before the camera screen is taken.
		closed(add);

		CameraActivity camera = camera();
		camera.findViewById(R.id.media_record_button).performClick();
		camera.findViewById(R.id.stop_button).performClick();
		// the device's recorder has written the file the app scans
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		// The camera screen broadcast a media scan for its output path; writing VIDEO there gives
		// the upload real bytes to send.
		Files.write(Paths.get(scan.getData().getPath()), VIDEO);
		camera.findViewById(R.id.upload_button).performClick();
		closed(camera);
		// The main screen started the camera for a result, so the camera's code and data are
		// handed back to it.
		answer(main, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		waitUntil("the upload", () -> notified("Upload completed"));
		// The bundle is found by a file name containing Osmosis, part of the name typed above.
		assertArrayEquals(VIDEO, uploadedVideo("Osmosis"));
	}
}
