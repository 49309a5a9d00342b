/*
 * A student opens Live Now from the recordings menu and picks a webcast in the dialog's list, and
 * play must yield VideoPlayerActivity on its live.m3u8 address. The list dialog must then be
 * closed. The player must show the webcast-paused text and have its pause button disabled.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebcastTest extends PlayerUser {

	@Test
	public void aStudentWatchesALiveWebcastThatThenIsPaused() {
		CurriculumActivity main = connect("STU123");
		tapRow(main, R.id.RecordingsOptionList, main.getString(R.string.Live_Now));
		Dialog live = ShadowDialog.getLatestDialog();
		ListView list = (ListView) found(live.findViewById(R.id.dialog_list_view));
		// The list fills after the dialog opens, so the row is waited for before it is looked up
		// and clicked.
		waitUntil("the webcast in the list", () -> rowWithText(list, "Live: Review before the midterm") != null);
		View row = rowWithText(list, "Live: Review before the midterm");
		VideoPlayerActivity player = play(() -> list.performItemClick(row, list.getPositionForView(row), 0),
				VideoPlayerActivity.class, MEDIA + "7c2e9a41-5b3d-4f86-a0c7-e19d4b6f2a58/live.m3u8", 3600_000);
		assertFalse(live.isShowing());
		TextView paused = (TextView) player.findViewById(R.id.webcast_paused_text);
		waitUntil("the webcast shown paused", () -> paused.getVisibility() == View.VISIBLE);
		assertEquals(player.getString(R.string.webcast_paused), paused.getText().toString());
		assertFalse(player.findViewById(R.id.webcast_pause).isEnabled());
	}
}
