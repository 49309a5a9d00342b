/*
 * Base for tests on an xlarge screen, where tablet() casts what connect returns to TabletActivity.
 * Its helpers find a row by walking up the parents of a matching text view. openCourse taps a
 * course and waits for the dialog container to fill. tapRecording clicks a row's
 * SessionUnitImageView1. settle idles the main looper for five seconds so later reads see the
 * finished state.
 */
package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Config;

import java.util.List;

/** A tablet-sized screen: the app's main screen is TabletActivity. */
@Config(qualifiers = "xlarge")
public abstract class TabletAppTest extends AppTest {

	static TabletActivity tablet(String code) {
		return (TabletActivity) connect(code);
	}

	static void openCourse(TabletActivity tablet, String name) {
		waitUntil("the course " + name, () -> texts(tablet, R.id.my_courses).contains(name));
		View row = withText(tablet.findViewById(R.id.my_courses), name);
		// The matched text view sits inside the row, so parents are walked up until the
		// course_item view, which takes the click.
		while (row.getId() != R.id.course_item) {
			row = (View) row.getParent();
		}
		row.performClick();
		View dialog = tablet.findViewById(R.id.fragment_dialog_container);
		waitUntil("the course dialog", () -> texts(dialog).contains(name) && texts(dialog).size() > 4);
		settle();
	}

	static void tapRecording(View list, String title) {
		View row = withText(list, title);
		while (row.findViewById(R.id.SessionUnitImageView1) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.SessionUnitImageView1).performClick();
	}

	/** Lets animations run to their end. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
	}

	static List<String> texts(TabletActivity tablet, int id) {
		return texts(tablet.findViewById(id));
	}
}
