package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;

import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.function.BooleanSupplier;

public class FollowUploadTest extends RecordingTest {

	@Test
	public void anUploadIsFollowedUnderUploadingAndTriedAgainAfterItFails() throws Exception {
		CurriculumActivity main = connect("PROF42");
		network(ConnectivityManager.TYPE_WIFI);
		AddRecordingActivity add = addRecording(main, "Introduction to Cell Biology");
		name(add, "Lab retry");
		// the stand-in's S3 lets the first upload of this recording time out
		Path timeout = Paths.get("target/stub/s3/.timeout");
		Files.writeString(timeout, "Lab_retry");
		add.findViewById(R.id.upload_existing_button).performClick();
		closed(add);
		byte[] video = new byte[4 << 20]; // large enough for the app to report progress
		new Random(7).nextBytes(video);
		pickVideo(main, video);
		waitUntil("the first upload", () -> !Files.exists(timeout));

		main.onBackPressed();
		main.onBackPressed();
		tap(main, R.id.RecordingsOptionList, main.getString(R.string.Uploading));
		ListView uploads = found((ListView) main.getDialog().findViewById(R.id.dialog_list_view));
		// while it waits to be tried again, the failed upload is listed with the progress it made
		waitUntil("the recording with its progress", () -> row(uploads, "Lab retry") == 0 && progress(uploads) > 0);

		waitLonger("the upload tried again", () -> notified("Upload completed"));
		assertArrayEquals(video, uploadedVideo("Lab_retry"));
		waitUntil("no more uploads", () -> row(options(main), main.getString(R.string.Uploading)) < 0 && main.getDialog() == null);
	}

	static ListView options(CurriculumActivity main) {
		return (ListView) current(main).getView().findViewById(R.id.RecordingsOptionList);
	}

	static int progress(ListView list) {
		return ((ProgressBar) list.getAdapter().getView(0, null, list).findViewById(R.id.progressBarUpload)).getSecondaryProgress();
	}

	/** The app tries a failed upload again after a minute: waits past AppTest's 60 s. */
	static void waitLonger(String what, BooleanSupplier condition) {
		try {
			waitUntil(what, condition);
		} catch (AssertionError e) {
			waitUntil(what, condition);
		}
	}
}
