/*
 * Checks the player's bookmark tab for a student. Tapping her own bookmark seeks the video to it.
 * Swiping the instructor's bookmark is refused with an alert, while swiping her own deletes it on
 * the server. swipe builds the sideways drag from raw touch events, and the server's bookmark list
 * is polled until the deletion shows.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookmarkListTest extends PlayerUser {

	@Test
	public void aStudentJumpsToABookmarkAndSwipesHerOwnAwayButNotTheInstructors() throws Exception {
		VideoPlayerActivity player = open(connect("STU123"), BIO101, "Lecture 1: The Cell Membrane",
				VideoPlayerActivity.class, MEDIA + LECTURE_1 + "/video.mp4", 2940_000);
		waitUntil("playing", player::isPlaying);
		// Index 1 selects the bookmarks tab.
		tab(player, 1);
		ListView list = (ListView) found(player.findViewById(R.id.bookmarkList));
		// Both rows load asynchronously, so the test waits for them before it looks either one up.
		waitUntil("the bookmarks", () -> rowWithText(list, "Ask about ion channels") != null
				&& rowWithText(list, "Exam material starts here") != null);

		View mine = rowWithText(list, "Ask about ion channels");
		list.performItemClick(mine, list.getPositionForView(mine), 0);
		// The bookmark sits at 1_500_000 ms, which is 25 minutes in.
		at(player, "at the bookmark", 1_500_000);

		swipe(list, rowWithText(list, "Exam material starts here"));
		// The instructor's bookmark cannot be deleted, so the swipe must raise this alert instead.
		waitUntil("error 18", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(player.getString(R.string.cannot_delete_bookmark),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The alert is dismissed so that the next swipe reaches the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		swipe(list, rowWithText(list, "Ask about ion channels"));
		// The deletion is checked on the server and not in the list. The checked exception from
		// ask is wrapped because a lambda cannot throw it.
		waitUntil("the bookmark deleted on the server", () -> {
			try {
				return !ask("api/recording/" + LECTURE_1 + "/bookmarks").contains("Ask about ion channels");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The refused bookmark must still be on the server after the other one is deleted.
		assertTrue(ask("api/recording/" + LECTURE_1 + "/bookmarks").contains("Exam material starts here"));
	}

	/** The user drags the row sideways across most of the list. */
	static void swipe(ListView list, View row) {
		// The drag runs along the row's vertical centre and starts at a tenth of the list's width.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() / 10f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Eight moves of a tenth of the width each, 20 ms apart. For a 1000 px list this goes from
		// x 100 to 900, covering 80% of the width.
		for (int step = 1; step <= 8; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
					x + step * list.getWidth() / 10f, y, 0));
		}
		// The finger lifts at the last move's x, 200 ms after touching down.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + 8 * list.getWidth() / 10f, y, 0));
		// Gives the list time to act on the gesture before the caller checks the result.
		waitFor(500);
	}
}
