/*
 * Checks that the recently added list in the recordings menu shows recordings of every course in
 * one newest-first order.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

public class RecentlyAddedTest extends PhoneRecordings {

	@Test
	public void theRecordingsMenuListsTheNewestRecordingsOfAllCoursesFirst() {
		CurriculumActivity main = connect("STU123");
		RecyclerView list = recentlyAdded(main);
		// Titles from different courses interleave, and a recording still processing is listed
		// with that status in its shown title.
		assertEquals(Arrays.asList("Lab Safety Briefing", "The Industrial Revolution", "Lecture 2: Mitochondria and Energy",
				"The Congress of Vienna", "Lecture 1: The Cell Membrane", "Review Session (processing)", "Derivatives", "Limits and Continuity"), titles(list));
	}
}
