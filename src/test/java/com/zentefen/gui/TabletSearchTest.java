package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

public class TabletSearchTest extends TabletAppTest {

	/** Alice searches "europe" from the toolbar: the later hit in a lecture plays from its time, the course hit opens the course. */
	@Test
	public void aStudentSearchesFromTheToolbarPlaysAHitAndOpensTheCourseHit() {
		TabletActivity tablet = tablet("STU123");
		waitUntil("the courses", () -> texts(tablet, R.id.my_courses).contains("Modern European History"));
		tablet.findViewById(R.id.action_search).performClick();
		View dialog = tablet.findViewById(R.id.fragment_dialog_container);
		waitUntil("the search field", () -> dialog.findViewById(R.id.search_edit_text) != null);
		EditText field = dialog.findViewById(R.id.search_edit_text);
		type(field, "europe");
		enter(field);
		waitUntil("the results", () -> texts(dialog).contains("2 results"));
		settle();
		assertTrue(texts(dialog).containsAll(List.of("Search results", "Modern European History")));

		RecyclerView list = dialog.findViewById(R.id.TheRecordingsList);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		waitUntil("the hits", () -> withText(dialog, "The Concert of Europe") != null);
		tapRecording(dialog, "The Concert of Europe");
		Intent play = started(VideoPlayerActivity.class);
		assertEquals("321c94f9-d3b4-429d-b879-0c9b2ba99347", play.getStringExtra("sessionGuid"));
		assertEquals(2400000, play.getIntExtra("startTimeMsec", -1));

		list.scrollToPosition(0);
		waitUntil("the course hit", () -> withText(dialog, "Modern European History") != null);
		View row = withText(dialog, "Modern European History");
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView courses = (ListView) row.getParent();
		int position = courses.getPositionForView(row);
		courses.performItemClick(row, position, courses.getItemIdAtPosition(position));
		waitUntil("the course dialog", () -> texts(dialog).contains("The Industrial Revolution"));
		assertTrue(texts(dialog).containsAll(List.of("Modern European History", "2 recordings", "The Congress of Vienna")));
	}
}
