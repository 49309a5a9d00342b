/*
 * Connects a student with a code and checks two things: the courses appear under My Courses, and
 * the account is saved with her user id. showsCourses first waits for the app to load exactly as
 * many courses as the titles given. It then opens the first main-screen option and waits for each
 * title to appear anywhere in the window.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zentefen.data.Account;
import com.zentefen.model.MainManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A new user connects with a connection code. */
public class ConnectTest extends AppTest {

	/**
	 * The user id the app should save for the user who connects with STU123; other tests reuse it
	 * as Alice's id.
	 */
	static final String ALICE = "31e5e174-bb95-4274-81e1-87fdc9b647f5";

	@Test
	public void aStudentConnectsWithACodeAndSeesHerCourses() {
		CurriculumActivity main = connect("STU123");
		showsCourses(main, "Introduction to Cell Biology", "Modern European History", "Calculus I (Spring 2024)");
		Account saved = new Account(RuntimeEnvironment.getApplication());
		// load returns false when no account is stored, so true here shows that connecting saved
		// it.
		assertTrue(saved.load());
		assertEquals(ALICE, saved.getUserID());
	}

	/** The user taps "My Courses" on the main screen and sees these courses listed. */
	static void showsCourses(CurriculumActivity main, String... titles) {
		// The count must equal titles.length exactly, so passing fewer titles than the user has
		// courses makes this wait fail.
		waitUntil("the courses", () -> MainManager.getInstance().getSessionManager().getCoursesList().size() == titles.length);
		ListView options = found((ListView) main.findViewById(R.id.RecordingsOptionList));
		// Clicks option 0, which the method's comment names My Courses.
		options.performItemClick(options.getChildAt(0), 0, 0);
		for (String title : titles) {
			// Each title is searched for in all text under the window's decor view, not in one
			// particular list.
			waitUntil(title + " in My Courses", () -> texts(main.getWindow().getDecorView()).contains(title));
		}
	}
}
