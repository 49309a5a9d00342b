/*
 * Walks a course search from the result list to a course screen: two course hits show first, See
 * All adds the third and shows See Less, and tapping a course opens its recordings.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

public class SearchCoursesTest extends PhoneSearch {

	/** "1" is in all three of Alice's course IDs: two are listed, See All shows the third, and tapping it opens it with its recordings. */
	@Test
	public void seeAllShowsMoreCoursesAndACourseHitOpensTheCourse() {
		CurriculumActivity main = connect("STU123");
		search(main, "1");
		View results = shown(main, SearchResultFragment.class).getView();
		// Results arrive after the search starts, so both titles are waited for before checking
		// that the third is still hidden.
		waitUntil("two courses", () -> withText(results, "Calculus I (Spring 2024)") != null
				&& withText(results, "Introduction to Cell Biology") != null);
		assertNull(withText(results, "Modern European History"));
		tap(withText(results, main.getString(R.string.Courses))); // the headline row opens nothing

		withText(results, main.getString(R.string.See_All)).performClick();
		waitUntil("the third course", () -> withText(results, "Modern European History") != null);
		assertNotNull(withText(results, main.getString(R.string.See_Less)));

		tap(withText(results, "Modern European History"));
		View course = shown(main, CourseFragment.class).getView();
		assertNotNull(withText(course, "2 recordings"));
		waitUntil("the newer recording", () -> withText(course, "The Industrial Revolution") != null);
		RecyclerView list = (RecyclerView) course.findViewById(R.id.TheRecordingsList);
		// Rows far down get no views until scrolled to; scrolling to the last item lets the older
		// recording's row be found.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		waitUntil("the older recording", () -> withText(course, "The Congress of Vienna") != null);
	}
}
