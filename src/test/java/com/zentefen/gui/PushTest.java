/*
 * Drives the push-notification path end to end: it lets the app's push registration service run,
 * checks the device's line in the server's devices file, publishes a recording through the same
 * HTTP calls an upload makes, then delivers a push broadcast and follows both actions of the
 * notification that results. The helpers publish, call and find work as a chain: each response is
 * searched with a regex for the value the next request needs, such as the cookie or the upload
 * keys. Notifications are looked up by the hashCode of a guid, so the checks hold only if the app
 * posts under that id.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.zentefen.communication.push_notification.MessageReceivingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushTest extends AppTest {

	/**
	 * The course id goes into the published recording; the user id must appear on the device's
	 * registration line.
	 */
	private static final String BIO101 = "15b73d97-c583-4e19-8b5e-5e572bc614f5";
	private static final String ALICE = "31e5e174-bb95-4274-81e1-87fdc9b647f5";

	@Test
	public void aNewRecordingPushShowsANotificationToWatchNowOrLater() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CurriculumActivity main = connect("STU123");

		// the host starts the push registration service the app asked for
		Intent service;
		// Started services come back in the order the app asked for them; this drains them until
		// the push service's start turns up, and fails once they run out without it.
		do {
			service = shadowOf(app).getNextStartedService();
			assertNotNull("MessageReceivingService started", service);
		} while (!MessageReceivingService.class.getName().equals(service.getComponent().getClassName()));
		// The test creates the service and delivers the start command itself, which sets the
		// registration going.
		Robolectric.buildService(MessageReceivingService.class, service).create().startCommand(0, 1);
		// matches() covers the whole file, so exactly one line must be there: a token of the
		// expected shape, a space, the user id and a newline.
		waitUntil("the device registered at the server", () -> devices().matches("\\w+:APA91b\\S+ " + ALICE + "\n"));

		// the live webcast of BIO101 is announced with the courses
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("A webcast is live now", title(notification(notifications, "551e0660-b16b-484d-8549-7a4a0958eb98")));

		// Dr. Klein publishes a recording, and the push service tells the app
		String guid = publish("PROF42", BIO101, "Lecture 3: Cell Division");
		// Setting the package keeps this broadcast to receivers inside the app; the extras carry
		// only a title and a message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName())
				.putExtra("title", "New recording").putExtra("message", "Lecture 3: Cell Division is available");
		app.sendBroadcast(push);
		// The notification is not there right after the broadcast, so it is waited for, then
		// fetched again because the condition keeps no reference to it.
		waitUntil("the new-recording notification", () -> notification(notifications, guid) != null);
		Notification shown = notification(notifications, guid);
		assertEquals("Course: Introduction to Cell Biology", title(shown));
		// Index 0 watches now and index 1 saves for later; the steps below send the actions by
		// these indexes.
		assertEquals("WATCH NOW", shown.actions[0].title.toString());
		assertEquals("WATCH LATER", shown.actions[1].title.toString());

		// Watch later goes first, while the notification still exists; sending it must also remove
		// the notification.
		send(shown.actions[1].actionIntent);
		waitUntil("the notification gone", () -> notification(notifications, guid) == null);
		// performItemClick needs the row view, its position and its adapter id, all taken from the
		// same row of the options list.
		ListView options = main.findViewById(R.id.RecordingsOptionList);
		View watchLater = withText(options, main.getString(R.string.Watch_Later));
		int row = options.getPositionForView(watchLater);
		options.performItemClick(watchLater, row, options.getItemIdAtPosition(row));
		// Only a WatchLaterFragment whose view exists can be searched, so the condition stays
		// false until one is attached and shows the title.
		waitUntil("the recording in the Watch Later list", () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (f instanceof WatchLaterFragment && f.getView() != null) {
					return withText(f.getView(), "Lecture 3: Cell Division") != null;
				}
			}
			return false;
		});

		// The pending intent still works after the notification is gone and must open the player
		// for the published guid.
		send(shown.actions[0].actionIntent);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(guid, player.getStringExtra("sessionGuid"));
	}

	/**
	 * Returns null when nothing is posted under guid.hashCode(), which the waits for the
	 * notification appearing and disappearing rely on.
	 */
	private static Notification notification(NotificationManager notifications, String guid) {
		return shadowOf(notifications).getNotification(guid.hashCode());
	}

	private static String title(Notification n) {
		// A notification with no title makes toString() throw NullPointerException, failing the
		// test.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/**
	 * Idling the main looper runs whatever the pending intent posted there before the test checks
	 * the outcome.
	 */
	private static void send(PendingIntent intent) throws PendingIntent.CanceledException {
		intent.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}


	/** What the stand-in server kept of registered devices: "token userId" lines. */
	private static String devices() {
		try {
			// Read fresh on each call; a missing file gives an empty string, so the registration
			// condition is simply false until the file is written.
			return new String(Files.readAllBytes(Paths.get("target/stub/devices.txt")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * An instructor publishes a recording the way the upload does: create it, get the upload keys,
	 * put the media into the bucket and report it uploaded. Returns its guid.
	 */
	private static String publish(String code, String course, String title) throws IOException {
		// The answer's first "?x=word" part becomes the cookie, e.g. "...?x=ab12&y" gives
		// "x=ab12", and is sent with every later JSON call.
		String resolved = call("POST", "https://central.lecturecap.example/ResolverService/Service.svc", null,
				"<ResolveByCode xmlns=\"http://tempuri.org/\"><code>" + code + "</code></ResolveByCode>");
		String cookie = find(resolved, "\\?(x=\\w+)");
		String api = "https://app.lecturecap.example/api/";
		// The recording id is made here and returned, for the notification and player checks.
		String guid = UUID.randomUUID().toString();
		// Code, course and title go into the bodies as they are, so they must hold nothing that
		// XML or JSON would need escaped.
		call("POST", api + "recording/create", cookie, "{\"recordingId\":\"" + guid + "\",\"courseId\":\"" + course
				+ "\",\"title\":\"" + title + "\",\"duration\":60000}");
		String keys = call("POST", api + "UploadRecordings/credentials", cookie, "{\"recordingId\":\"" + guid + "\"}");
		// video.mp4 is appended straight to the returned blobName; the same key is used for the
		// PUT and reported as uploaded.
		String key = find(keys, "\"blobName\":\"([^\"]+)\"") + "video.mp4";
		HttpURLConnection put = (HttpURLConnection) new URL("https://s3.amazonaws.com/lecturecap-uploads/" + key).openConnection();
		put.setRequestMethod("PUT");
		put.setRequestProperty("Authorization", "AWS " + find(keys, "\"accessKey\":\"([^\"]+)\"") + ":unsigned");
		put.setRequestProperty("x-amz-security-token", find(keys, "\"sessionToken\":\"([^\"]+)\""));
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			// The body is 1024 zero bytes; only the response code is checked.
			out.write(new byte[1024]);
		}
		assertEquals(200, put.getResponseCode());
		call("POST", api + "UploadRecordings/uploaded", cookie, "{\"recordingId\":\"" + guid
				+ "\",\"archive\":{\"containerName\":\"lecturecap-uploads\",\"blobName\":\"" + key + "\"}}");
		return guid;
	}

	private static String call(String method, String url, String cookie, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// Only the resolve call passes a null cookie and sends XML; the other calls here send JSON
		// with the cookie.
		c.setRequestProperty("Content-Type", cookie == null ? "text/xml; charset=utf-8" : "application/json");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status but 200 fails with the url as the message, before the body is read.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails showing the pattern and the whole text when nothing matches; otherwise returns
		// group 1 of the first match, e.g. "accessKey":"AK1" yields AK1.
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}
}
