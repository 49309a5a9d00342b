/*
 * Connects with STU123 and checks the tablet dashboard: the courses, the four My Lists entries in
 * order, and that Lab Safety Briefing comes before The Industrial Revolution in Recently Added. It
 * also checks that the Lab Safety Briefing title is not clipped.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class TabletDashboardTest extends TabletAppTest {

	@Test
	public void theDashboardShowsCoursesListsAndRecentRecordings() {
		TabletActivity tablet = tablet("STU123");
		waitUntil("the courses", () -> texts(tablet, R.id.my_courses).contains("Introduction to Cell Biology"));
		assertTrue(texts(tablet, R.id.my_courses).containsAll(List.of("Modern European History", "Calculus I (Spring 2024)")));
		assertEquals(List.of("My Lists", "Watch Later", "History", "Downloaded"), texts(tablet, R.id.my_lists));
		List<String> recent = texts(tablet, R.id.recently_added);
		assertTrue(recent.indexOf("Lab Safety Briefing") < recent.indexOf("The Industrial Revolution"));
		// held upright, as here, the half-width card still shows the whole title
		TextView title = (TextView) withText(tablet.findViewById(R.id.recently_added), "Lab Safety Briefing");
		Rect shown = new Rect();
		// getGlobalVisibleRect fills shown with the visible part of the view, so equal widths mean
		// no part of the title is cut off.
		assertTrue(title.getGlobalVisibleRect(shown) && shown.width() == title.getWidth());
	}
}
