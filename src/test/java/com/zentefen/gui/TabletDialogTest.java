/*
 * Opens a course on the tablet and checks the dialog's texts, that blurred_image is opaque and
 * that dashboard_layout is transparent while the dialog shows. Tapping a lecture must start
 * VideoPlayerActivity with its sessionGuid. Popping the fragment back stack must empty the dialog
 * and, after settle, swap both alphas back.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.List;

public class TabletDialogTest extends TabletAppTest {

	@Test
	public void aCourseOpensInADialogOverTheBlurredDashboardAndItsRecordingPlays() {
		TabletActivity tablet = tablet("STU123");
		openCourse(tablet, "Introduction to Cell Biology");
		View dialog = tablet.findViewById(R.id.fragment_dialog_container);
		assertTrue(texts(dialog).containsAll(List.of("Introduction to Cell Biology", "3 recordings", "Lecture 1: The Cell Membrane")));
		assertEquals(1f, tablet.findViewById(R.id.blurred_image).getAlpha(), 0.01f);
		assertEquals(0f, tablet.findViewById(R.id.dashboard_layout).getAlpha(), 0.01f);

		tapRecording(dialog, "Lecture 1: The Cell Membrane");
		Intent play = started(VideoPlayerActivity.class);
		assertEquals("9fbe3a5d-2458-4fdd-ab10-f29cb9d2b3cd", play.getStringExtra("sessionGuid"));

		// Robolectric's Activity.onBackPressed finishes the activity; Android's pops the platform
		// fragment back stack, which is all that back does for a course dialog.
		tablet.getFragmentManager().popBackStackImmediate();
		assertTrue(texts(dialog).isEmpty());
		settle();
		// The alphas are checked only after settle has idled the looper, so any fade has run to
		// its end.
		assertEquals(0f, tablet.findViewById(R.id.blurred_image).getAlpha(), 0.01f);
		assertEquals(1f, tablet.findViewById(R.id.dashboard_layout).getAlpha(), 0.01f);
	}
}
