/*
 * Plays a recording long enough for the viewing to be logged, then leaves the player and backs out
 * to the main menu. There it opens History and checks that this one recording is listed under a
 * header that counts it in the singular. A pull-down refreshes the list so that the new entry is
 * fetched.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.Collections;

public class HistoryTest extends PlayerUser {

	@Test
	public void historyListsTheRecordingTheUserWatched() throws Exception {
		CurriculumActivity main = connect("STU123");
		VideoPlayerActivity player = open(main, BIO101, "Lab Safety Briefing", VideoPlayerActivity.class,
				MEDIA + "d7600463-ff93-4f59-a888-00205b939ef4/video.mp4", 600_000);
		waitUntil("playing", player::isPlaying);
		// The ask button becoming enabled is taken as the sign that the viewing was recorded.
		waitUntil("the viewing logged", () -> player.findViewById(R.id.ask_a_question).isEnabled());
		leave();

		// Two back presses are needed because the player was opened through My Courses and then a
		// course.
		main.onBackPressed(); // from the course
		main.onBackPressed(); // from My Courses
		RecyclerView list = PhoneRecordings.open(main, "History", HistoryFragment.class);
		// Pulling the list down makes the app reload the history instead of keeping what it showed
		// when opened.
		PhoneRecordings.pullDown(main.findViewById(R.id.recordingsListView));
		// The test waits for exactly one title before comparing, so a slow load fails here rather
		// than in the equality check.
		waitUntil("the history", () -> PhoneRecordings.titles(list).size() == 1);
		assertEquals(Collections.singletonList("Lab Safety Briefing"), PhoneRecordings.titles(list));
		// Row 0 is the header; with one entry it must say "1 recording", in the singular.
		assertTrue(texts(PhoneRecordings.row(list, 0)).contains("1 recording"));
	}
}
