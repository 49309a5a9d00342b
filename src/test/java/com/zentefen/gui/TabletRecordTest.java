/*
 * With the instructor code PROF42, opens a course and picks the first item of the card's overflow
 * menu, which must start AddRecordingActivity.
 */
package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TabletRecordTest extends TabletAppTest {

	@Test
	public void theInstructorUploadsANewRecordingFromTheCourseDialog() {
		TabletActivity tablet = tablet("PROF42");
		openCourse(tablet, "Introduction to Cell Biology");
		tablet.findViewById(R.id.card_title_more_vert).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Item 0 of the AlertDialog's list is taken as the add-recording entry.
		shadowOf(items).performItemClick(0);
		started(AddRecordingActivity.class);
	}
}
