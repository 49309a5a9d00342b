/*
 * Starts an upload on mobile data and checks that it is held back: the Wi-Fi-not-available title
 * shows and the upload folder does not exist. The network then becomes Wi-Fi and the connectivity
 * broadcast is sent, after which the upload completes with the same bytes.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.net.ConnectivityManager;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class UploadWifiOnlyTest extends RecordingTest {

	/** Uploads wait for Wi-Fi (the setting is on unless the user turns it off), and go once it connects. */
	@Test
	public void onMobileDataAnUploadWaitsForWifi() throws Exception {
		CurriculumActivity main = connect("PROF42");
		network(ConnectivityManager.TYPE_MOBILE);
		AddRecordingActivity add = addRecording(main, "Introduction to Cell Biology");
		name(add, "Field trip");
		add.findViewById(R.id.upload_existing_button).performClick();
		closed(add);
		pickVideo(main, VIDEO);

		waitUntil("the error", () -> main.getString(R.string.WiFi_connection_not_available).equals(dialogTitle()));
		// The folder not existing shows that no bytes went out while on mobile data.
		assertFalse(Files.exists(Paths.get("target/stub/s3/lecturecap-uploads")));

		network(ConnectivityManager.TYPE_WIFI);
		ConnectivityTest.network(true);
		waitUntil("the upload", () -> notified("Upload completed"));
		assertArrayEquals(VIDEO, uploadedVideo("Field_trip"));
	}
}
