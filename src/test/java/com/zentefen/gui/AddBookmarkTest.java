package com.zentefen.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;

public class AddBookmarkTest extends PlayerUser {

	@Test
	public void aStudentBookmarksAnImportantMoment() throws Exception {
		VideoPlayerActivity player = open(connect("STU123"), BIO101, "Lecture 1: The Cell Membrane",
				VideoPlayerActivity.class, MEDIA + LECTURE_1 + "/video.mp4", 2940_000);
		waitUntil("playing", player::isPlaying);
		// the user first sees the bookmarks the player loaded (from the server, then from its saved copy)
		tab(player, 1);
		ListView loaded = (ListView) found(player.findViewById(R.id.bookmarkList));
		waitUntil("the bookmarks loaded", () -> rowWithText(loaded, "Exam material starts here") != null);
		waitFor(1000);
		tab(player, 0);
		tapText(player.findViewById(R.id.realTabContent), "Phospholipid bilayer");
		at(player, "at the chapter", 312_000);
		FrameLayout marks = (FrameLayout) player.findViewById(R.id.mediacontroller_progress_frame);
		int marksBefore = marks.getChildCount();

		player.findViewById(R.id.addBookmarkButton).performClick();
		BookmarkAddActivity add = next(BookmarkAddActivity.class);
		add.findViewById(R.id.importantButton).performClick();
		type((EditText) add.findViewById(R.id.add_bookmark_edit_text), "Bilayer diagram for the exam");
		add.findViewById(R.id.done_button).performClick();
		assertTrue(add.isFinishing());
		// Robolectric does not deliver an activity's result by itself, so the player receives it
		// here.
		shadowOf(player).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		waitUntil("the bookmark kept by the server", () -> {
			try {
				String kept = ask("api/recording/" + LECTURE_1 + "/bookmarks");
				// The offset must fall between 310000 and 319999 milliseconds, which takes in the
				// 312000 chapter position.
				return kept.matches(".*\"bookmarkType\":\"Important\"[^}]*\"text\":\"Bilayer diagram for the exam\""
						+ "[^}]*\"timelineOffset\":31\\d{4}.*");
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so a failed request becomes an
				// assertion failure.
				throw new AssertionError(e);
			}
		});
		tab(player, 1);
		ListView list = (ListView) found(player.findViewById(R.id.bookmarkList));
		waitUntil("the bookmark in the Bookmarks tab", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built fresh from the adapter, so entries scrolled out of view are
				// checked too.
				if (textView(list.getAdapter().getView(i, null, list), "Bilayer diagram for the exam") != null) {
					return true;
				}
			}
			return false;
		});
		assertTrue(marks.getChildCount() > marksBefore);
	}
}
