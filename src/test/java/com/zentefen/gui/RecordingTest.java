package com.zentefen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.gui2.CameraActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** What the recording jobs' tests share: the way to a course's upload screen, the device's parts, what the server kept. */
public abstract class RecordingTest extends AppTest {

	/** The bytes the device's recorder would have written: 90 s of video, as its decoder reports. */
	static final byte[] VIDEO = "ftypisom - a lecture recorded on the device".getBytes();

	/** From the main screen: Recordings → My Courses → the course → its upload menu item. */
	static AddRecordingActivity addRecording(CurriculumActivity main, String course) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(90_000, 0));
		tap(main, R.id.RecordingsOptionList, main.getString(R.string.My_Courses));
		tap(main, R.id.coursesListView, course);
		waitUntil("the course screen", () -> current(main) instanceof CourseFragment);
		main.invalidateOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.onOptionsItemSelected(found(shadowOf(main).getOptionsMenu().findItem(R.id.menu_upload)));
		return next(AddRecordingActivity.class);
	}

	/** The recording's name as the user types it over the prefilled one. */
	static void name(AddRecordingActivity add, String name) {
		EditText field = found((EditText) add.findViewById(R.id.recording_name_edit));
		field.setText("");
		type(field, name);
	}

	/** The camera screen the app opens, with the device's camera surface in place. */
	static CameraActivity camera() {
		CameraActivity camera = next(CameraActivity.class);
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surface_camera);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
			c.surfaceChanged(surface.getHolder(), 0, 1280, 720);
		}
		return camera;
	}

	/** The latest dialog's title. */
	static String dialogTitle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The device's network: Wi-Fi or mobile data, connected. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	static Fragment current(CurriculumActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
	}

	/** Taps the row of the list (in the current fragment) that shows the text. */
	static void tap(CurriculumActivity main, int listId, String text) {
		ListView[] list = new ListView[1];
		waitUntil("a list showing " + text, () -> {
			Fragment f = current(main);
			list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(listId);
			return list[0] != null && row(list[0], text) >= 0;
		});
		int row = row(list[0], text);
		list[0].performItemClick(list[0].getAdapter().getView(row, null, list[0]), row, list[0].getAdapter().getItemId(row));
	}

	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The host ends an activity that finished itself, as Android does. */
	static void closed(Activity finished) {
		assertTrue(finished.isFinishing());
		android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(finished);
		host.callActivityOnStop(finished);
		host.callActivityOnDestroy(finished);
	}

	/** The user picks a video on the device in the picker the app opened; returns the picker's intent. */
	static Intent pickVideo(Activity host, byte[] bytes) throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "field-trip.mp4");
		Files.write(video.toPath(), bytes);
		Intent picker = shadowOf(host).peekNextStartedActivityForResult().intent;
		answer(host, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		return picker;
	}

	/** The host hands the result of the activity the app started for a result back to it. */
	static void answer(Activity host, int resultCode, Intent data) {
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).receiveResult(started.intent, resultCode, data);
	}

	static boolean notified(String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)
					|| String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The video inside the recording bundle the stand-in's S3 keeps for the title. */
	static byte[] uploadedVideo(String title) throws Exception {
		try (Stream<Path> s = Files.walk(Paths.get("target/stub/s3"))) {
			Path zip = s.filter(p -> p.getFileName().toString().contains(title)).findFirst().get();
			try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
				for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
					if (e.getName().startsWith("Class/Projector/Instructional")) {
						return z.readAllBytes();
					}
				}
			}
		}
		throw new AssertionError("no video in the uploaded bundle");
	}
}
