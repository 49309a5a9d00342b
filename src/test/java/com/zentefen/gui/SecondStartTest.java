package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zentefen.gui2.ExitService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A user who has connected opens the app again. */
public class SecondStartTest extends AppTest {

	@Test
	public void theSavedAccountGoesStraightToTheMainScreen() {
		connect("STU123");
		launch();
		Intent exit = found(startedService(ExitService.class));
		Robolectric.buildService(ExitService.class, exit).create().startCommand(0, 1);
		CurriculumActivity main = next(CurriculumActivity.class);
		ConnectTest.showsCourses(main, "Introduction to Cell Biology", "Modern European History", "Calculus I (Spring 2024)");
	}

	/** The intent of the last start of a service of this class the app asked for. */
	static Intent startedService(Class<?> service) {
		Intent last = null;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				last = intent;
			}
		}
		return last;
	}
}
