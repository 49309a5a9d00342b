package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class ResumeUploadTest extends RecordingTest {

	@Test
	public void anUploadCutOffMidwayGoesOnFromThePartsAlreadySent() throws Exception {
		CurriculumActivity main = connect("PROF42");
		network(ConnectivityManager.TYPE_WIFI);
		AddRecordingActivity add = addRecording(main, "Introduction to Cell Biology");
		name(add, "Lab resume");
		// the stand-in's S3 lets one part of this recording's upload time out
		Files.writeString(Paths.get("target/stub/s3/.timeout"), "Lab_resume");
		add.findViewById(R.id.upload_existing_button).performClick();
		closed(add);
		byte[] video = new byte[17 << 20]; // above the SDK's 16 MB threshold: sent in parts
		new Random(7).nextBytes(video);
		pickVideo(main, video);

		FollowUploadTest.waitLonger("the upload tried again", () -> notified("Upload completed"));
		assertArrayEquals(video, uploadedVideo("Lab_resume"));
		// the retry went on with the same multipart upload: no part reached the stand-in twice
		List<String> parts = Files.readAllLines(Paths.get("target/stub/s3/.parts"));
		assertEquals(new HashSet<>(parts).size(), parts.size());
	}
}
