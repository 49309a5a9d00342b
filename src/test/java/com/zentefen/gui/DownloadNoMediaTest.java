/*
 * Tapping download on a recording that is still processing must raise the no_session alert instead
 * of starting a download.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadNoMediaTest extends PhoneRecordings {

	@Test
	public void downloadingARecordingWithoutMediaShowsError19() {
		CurriculumActivity main = connect("STU123");
		RecyclerView recent = recentlyAdded(main);
		// Row 6 of the recently added list is expected to be the recording still processing; the
		// title check guards that index.
		View row = row(recent, 6);
		assertEquals("Review Session (processing)", text(row, R.id.RecordingTitleTextView1));
		row.findViewById(R.id.DownloadOption1).performClick();
		// The alert appears asynchronously, so the test waits until one is showing before reading
		// its title.
		waitUntil("error 19", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.no_session), shadowOf(error).getTitle().toString());
	}
}
