/*
 * Adds the third row of Recently Added to Watch Later with its clock button and checks the toast
 * and the count 1 beside Watch Later in the menu. Watch Later must then show that one title under
 * a 1 recording header. Removing it again must leave 0 recordings and no titles.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class WatchLaterTest extends PhoneRecordings {

	@Test
	public void theClockButtonAddsARecordingToWatchLaterAndAgainRemovesIt() {
		CurriculumActivity main = connect("STU123");
		RecyclerView recent = recentlyAdded(main);
		ListView menu = recordingsMenu(main);
		row(recent, 2).findViewById(R.id.ScheduleUnit1).performClick();
		assertEquals("Added to Watch Later", ShadowToast.getTextOfLatestToast());
		row(recent, 0); // back up to the menu
		waitUntil("the count on Watch Later", () -> texts(menu).containsAll(Arrays.asList("Watch Later", "1")));

		RecyclerView list = open(main, "Watch Later", WatchLaterFragment.class);
		// Row 0 of the list is the header that carries the count, so recordings start at row 1.
		assertTrue(texts(row(list, 0)).contains("1 recording"));
		assertEquals(Collections.singletonList("The Industrial Revolution"), titles(list));
		row(list, 1).findViewById(R.id.ScheduleUnit1).performClick();
		assertEquals("Removed from Watch Later", ShadowToast.getTextOfLatestToast());
		waitUntil("an empty Watch Later", () -> texts(row(list, 0)).contains("0 recordings") && titles(list).isEmpty());
	}
}
