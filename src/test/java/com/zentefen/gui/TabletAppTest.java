package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A tablet-sized screen: the app's main screen is TabletActivity. */
@Config(qualifiers = "xlarge")
public abstract class TabletAppTest extends AppTest {

	static TabletActivity tablet(String code) {
		launch();
		ConnectActivity connect = next(ConnectActivity.class);
		PermissionsRequest request = shadowOf(connect).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		type(codeField(connect), code);
		Intent intent = startedActivity(TabletActivity.class);
		// On a device the new window is laid out before the main thread handles anything queued
		// meanwhile (the traversal's sync barrier); Robolectric's visible() runs the queue first.
		ActivityController<TabletActivity> controller = Robolectric.buildActivity(TabletActivity.class, intent)
				.create().start().postCreate(null).resume().postResume();
		TabletActivity tablet = controller.get();
		View decor = tablet.getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).runPaused(() -> {
			ReflectionHelpers.setField(tablet, "mDecor", decor);
			ReflectionHelpers.callInstanceMethod(tablet, "makeVisible");
			android.util.DisplayMetrics screen = tablet.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
		});
		return controller.visible().get();
	}

	static Intent startedActivity(Class<?> type) {
		Intent[] started = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	static void openCourse(TabletActivity tablet, String name) {
		waitUntil("the course " + name, () -> texts(tablet, R.id.my_courses).contains(name));
		View row = withText(tablet.findViewById(R.id.my_courses), name);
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

	/** The texts the user sees in the view, in order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static View withText(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
