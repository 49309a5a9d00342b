/*
 * Downloads a recording from the recently added list and checks every effect. A progress bar shows
 * during the download, and the local copy appears in the media directory. The server then lists
 * the recording as the most popular one, and it shows under Downloaded. From there it plays from
 * the local copy, and deleting it removes both the file and the row.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentefen.utilities.Globals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

public class DownloadTest extends PhoneRecordings {

	/**
	 * The copy's file name is taken from this URL's hashCode, so the string must match the URL the
	 * app downloads from.
	 */
	private static final String LAB_SAFETY = "https://app.lecturecap.example/media/d7600463-ff93-4f59-a888-00205b939ef4/video.mp4";

	@Test
	public void aDownloadedRecordingIsListedUnderDownloadedAndItsCopyDeleted() throws Exception {
		CurriculumActivity main = connect("STU123");
		RecyclerView recent = recentlyAdded(main);
		View row = row(recent, 1);
		assertEquals("Lab Safety Briefing", text(row, R.id.RecordingTitleTextView1));
		row.findViewById(R.id.DownloadOption1).performClick();
		assertEquals("Downloading the recording…", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ProgressBarDownload1).getVisibility());
		// String.hashCode can be negative, so the file name may start with a minus sign.
		File copy = new File(Globals.getDir(Globals.DIR_MEDIA), LAB_SAFETY.hashCode() + ".mp4");
		// The row is fetched again on each poll. The download option becoming visible once more
		// marks the end of the download.
		waitUntil("the download", () -> row(recent, 1).findViewById(R.id.DownloadOption1).getVisibility() == View.VISIBLE);
		assertTrue(copy.length() > 0);
		// the server counts the download: the recording is now a popular one
		JSONObject stats = new JSONObject(request("GET", API + "recording/statistics?maximumRows=20&requestedLists=4", token("STU123"), null));
		assertEquals("d7600463-ff93-4f59-a888-00205b939ef4", stats.getJSONArray("PopularRecordings").getJSONObject(0).getString("RecordingGuid"));

		row(recent, 0); // back up to the menu
		RecyclerView list = open(main, "Downloaded", DownloadedFragment.class);
		assertEquals(Collections.singletonList("Lab Safety Briefing"), titles(list));
		// Index 1 skips the list's header row.
		row(list, 1).findViewById(R.id.SessionUnitImageView1).performClick();
		// The buffer extra set to true is what marks playback from the local copy.
		assertTrue("plays from the local copy", started(VideoPlayerActivity.class).getBooleanExtra("buffer", false));
		row(list, 1).findViewById(R.id.DownloadOption1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 of the download option's menu is the choice that deletes the copy.
		shadowOf(dialog).clickOnItem(0);
		// Both the file and the list row must go for the wait to end.
		waitUntil("the copy deleted", () -> !copy.exists() && titles(list).isEmpty());
	}
}
