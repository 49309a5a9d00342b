/*
 * Opens a course's recordings, has another user upload a new one to that course, then pulls the
 * list down and expects the new recording first and the header to count four.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;

public class PullToRefreshTest extends PhoneRecordings {

	@Test
	public void aSwipeShowsARecordingTheServerGainedMeanwhile() throws Exception {
		CurriculumActivity main = connect("STU123");
		tapRow(recordingsMenu(main), "My Courses");
		ListView courses = (ListView) screen(main, MyCoursesFragment.class).findViewById(R.id.coursesListView);
		tapRow(courses, "Introduction to Cell Biology");
		RecyclerView list = (RecyclerView) screen(main, CourseFragment.class).findViewById(R.id.TheRecordingsList);
		// Position 1 is the first recording; position 0 is the header.
		assertEquals("Lab Safety Briefing", text(row(list, 1), R.id.RecordingTitleTextView1));

		instructorUploads("15b73d97-c583-4e19-8b5e-5e572bc614f5", "Lecture 3: Photosynthesis");
		// Scrolls to the top, where a pull-down starts a refresh.
		row(list, 0);
		pullDown(shown(main).getView().findViewById(R.id.recordingsListView));
		waitUntil("the new recording", () -> "Lecture 3: Photosynthesis".equals(text(row(list, 1), R.id.RecordingTitleTextView1)));
		// The header row shows the updated total after the refresh.
		assertTrue(texts(row(list, 0)).contains("4 recordings"));
	}
}
