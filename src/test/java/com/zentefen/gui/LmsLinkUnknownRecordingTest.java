package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** An LMS link names a recording its course does not have. */
public class LmsLinkUnknownRecordingTest extends AppTest {

	@Test
	public void aRecordingTheCourseLacksCannotBeLocated() throws Exception {
		SplashActivity splash = LmsLinkTest.open("321c94f9-d3b4-429d-b879-0c9b2ba99347"); // of HIS210, not BIO101
		String cannotLocate = splash.getString(R.string.cannot_locate_recording);
		waitUntil("the cannot-locate-recording dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && cannotLocate.contentEquals(shadowOf(dialog).getTitle());
		});
	}
}
