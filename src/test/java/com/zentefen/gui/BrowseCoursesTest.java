/*
 * Walks from My Courses into one course. The test checks the course list with its recording
 * counts, then the course's header row and its recordings newest first. It also checks that a
 * row's thumbnail arrives as a bitmap 160 px wide. Finally it waits for the advanced settings that
 * the app loads alongside.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentefen.model.MainManager;

import org.junit.Test;

import java.util.Arrays;

public class BrowseCoursesTest extends PhoneRecordings {

	@Test
	public void myCoursesListsTheCoursesAndACourseItsRecordings() {
		CurriculumActivity main = connect("STU123");
		tapRow(recordingsMenu(main), "My Courses");
		ListView courses = (ListView) screen(main, MyCoursesFragment.class).findViewById(R.id.coursesListView);
		// The rows fill in asynchronously, so the test waits for one title before asserting the
		// whole list.
		waitUntil("the courses", () -> texts(courses).contains("Modern European History"));
		assertTrue(texts(courses).containsAll(Arrays.asList("Introduction to Cell Biology", "3 recordings",
				"Modern European History", "2 recordings", "Calculus I (Spring 2024)")));

		tapRow(courses, "Introduction to Cell Biology");
		RecyclerView list = (RecyclerView) screen(main, CourseFragment.class).findViewById(R.id.TheRecordingsList);
		assertEquals("Introduction to Cell Biology", main.getSupportActionBar().getTitle());
		// Row 0 of the recordings list is the course header with its count; the recordings start
		// at row 1.
		assertTrue(texts(row(list, 0)).contains("3 recordings"));
		View newest = row(list, 1);
		assertTrue(texts(newest).containsAll(Arrays.asList("Lab Safety Briefing", "10:00", "Recorded by Dr. Robert Klein on 9/12/24")));
		ImageView thumbnail = (ImageView) newest.findViewById(R.id.SessionUnitImageView1);
		// The thumbnail is fetched after the row is shown, so the test waits until it becomes a
		// BitmapDrawable before reading its width.
		waitUntil("the key frame from the server", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
		assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
		// The three titles run newest to oldest and match the header's count of 3.
		assertEquals(Arrays.asList("Lab Safety Briefing", "Lecture 2: Mitochondria and Energy", "Lecture 1: The Cell Membrane"), titles(list));
		// The setting's value is compared as the string "120".
		waitUntil("the advanced settings", () -> "120".equals(MainManager.getInstance().getAdvancedSettingsManager().getLimitRecordingTime()));
	}
}
