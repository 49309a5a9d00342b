package com.zentefen.gui;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

public class TabletListsTest extends TabletAppTest {

	/** Alice keeps a recording for later and finds it in Watch Later; Live Now lists the webcasts, and one plays. */
	@Test
	public void watchLaterShowsTheKeptRecordingAndAWebcastPlaysFromLiveNow() {
		TabletActivity tablet = tablet("STU123");
		// As on a device, the receiver the dashboard registers gets the sticky connectivity broadcast (Robolectric keeps none).
		ConnectivityTest.network(true);
		View recent = tablet.findViewById(R.id.recently_added);
		waitUntil("the recent recordings", () -> withText(recent, "Lab Safety Briefing") != null);
		View row = withText(recent, "Lab Safety Briefing");
		while (row.findViewById(R.id.ScheduleUnit1) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.ScheduleUnit1).performClick();
		PlayerUser.tapText(tablet.findViewById(R.id.my_lists), "Watch Later");
		View dialog = tablet.findViewById(R.id.fragment_dialog_container);
		waitUntil("Watch Later", () -> texts(dialog).containsAll(List.of("Watch Later", "1 recording", "Lab Safety Briefing")));
		tablet.getFragmentManager().popBackStackImmediate();
		settle();

		waitUntil("Live Now", () -> withText(tablet.findViewById(R.id.active_now), "Live Now") != null);
		PlayerUser.tapText(tablet.findViewById(R.id.active_now), "Live Now");
		waitUntil("the webcasts", () -> texts(dialog).containsAll(List.of("Live Now", "Live: BIO101 Office Hours")));
		ListView list = dialog.findViewById(R.id.coursesListView);
		View live = PlayerUser.rowWithText(list, "Live: BIO101 Office Hours");
		VideoPlayerActivity player = PlayerUser.play(() -> list.performItemClick(live, list.getPositionForView(live), 0),
				VideoPlayerActivity.class, PlayerUser.MEDIA + "551e0660-b16b-484d-8549-7a4a0958eb98/live.m3u8", 3600_000);
		waitUntil("the webcast playing", player::isPlaying);
	}
}
