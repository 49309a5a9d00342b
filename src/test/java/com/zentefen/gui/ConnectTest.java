package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.data.Account;
import com.zentefen.model.MainManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

/** A new user connects with a connection code. */
public class ConnectTest extends AppTest {

	static final String ALICE = "31e5e174-bb95-4274-81e1-87fdc9b647f5";

	@Test
	public void aStudentConnectsWithACodeAndSeesHerCourses() {
		CurriculumActivity main = connect("STU123");
		showsCourses(main, "Introduction to Cell Biology", "Modern European History", "Calculus I (Spring 2024)");
		Account saved = new Account(RuntimeEnvironment.getApplication());
		assertTrue(saved.load());
		assertEquals(ALICE, saved.getUserID());
	}

	/** The connect pager of a new user who has granted the phone-state permission it asks for. */
	static ConnectActivity connectPage() {
		launch();
		ConnectActivity connect = next(ConnectActivity.class);
		PermissionsRequest request = shadowOf(connect).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		return connect;
	}

	/** The user taps "My Courses" on the main screen and sees these courses listed. */
	static void showsCourses(CurriculumActivity main, String... titles) {
		waitUntil("the courses", () -> MainManager.getInstance().getSessionManager().getCoursesList().size() == titles.length);
		ListView options = found((ListView) main.findViewById(R.id.RecordingsOptionList));
		options.performItemClick(options.getChildAt(0), 0, 0);
		for (String title : titles) {
			waitUntil(title + " in My Courses", () -> texts(main.getWindow().getDecorView()).contains(title));
		}
	}

	/** The texts shown in a window, list rows included. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				collect(((ViewGroup) v).getChildAt(k), out);
			}
		}
	}
}
