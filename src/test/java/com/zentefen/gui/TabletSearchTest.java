/*
 * Runs two searches as STU123 through the same dialog. The first query, europe, starts from the
 * toolbar's search action; the test waits for 2 results, scrolls to the last hit, taps it, and
 * checks the player's sessionGuid and start time. The second query, cell, is typed into the field
 * on the results page itself; its course hit is then tapped and must open that course's
 * recordings.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.List;

public class TabletSearchTest extends TabletAppTest {

	/** Alice searches "europe" from the toolbar: the later hit in a lecture plays from its time; "cell" typed into the results' own field shows its course and lectures, and the course hit opens the course. */
	@Test
	public void aStudentSearchesFromTheToolbarPlaysAHitSearchesAgainFromTheResultsAndOpensTheCourseHit() {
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
		// The last hit may lie below the visible rows; scrolling to the last position lets its row
		// be bound before withText looks for it.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		waitUntil("the hits", () -> withText(dialog, "The Concert of Europe") != null);
		tapRecording(dialog, "The Concert of Europe");
		Intent play = started(VideoPlayerActivity.class);
		assertEquals("321c94f9-d3b4-429d-b879-0c9b2ba99347", play.getStringExtra("sessionGuid"));
		// startTimeMsec 2400000 is 2,400 seconds, or 40 minutes into the recording: the time of
		// the matched hit, not the start.
		assertEquals(2400000, play.getIntExtra("startTimeMsec", -1));

		EditText again = dialog.findViewById(R.id.search_edit_text);
		// Cleared first so the query is cell alone, which the later check on the field's text
		// expects.
		again.setText("");
		type(again, "cell");
		enter(again);
		waitUntil("the second results", () -> texts(dialog).contains("Introduction to Cell Biology"));
		settle();
		assertEquals("cell", ((EditText) dialog.findViewById(R.id.search_edit_text)).getText().toString());
		assertFalse(texts(dialog).contains("Modern European History"));
		RecyclerView hits = dialog.findViewById(R.id.TheRecordingsList);
		hits.scrollToPosition(hits.getAdapter().getItemCount() - 1);
		waitUntil("the second hits", () -> withText(dialog, "Lecture 1: The Cell Membrane") != null);
		hits.scrollToPosition(0);
		waitUntil("the course hit", () -> withText(dialog, "Introduction to Cell Biology") != null);
		tap(withText(dialog, "Introduction to Cell Biology"));
		waitUntil("the course dialog", () -> texts(dialog).contains("Lab Safety Briefing"));
		assertTrue(texts(dialog).containsAll(List.of("Introduction to Cell Biology", "Lecture 2: Mitochondria and Energy")));
	}
}
