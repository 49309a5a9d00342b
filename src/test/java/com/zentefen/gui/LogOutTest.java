/*
 * Logs a connected student out through Settings and checks everything logging out should clear.
 * The device's push registration disappears from the server's device file, the cached courses file
 * is deleted and no account can be loaded. The app returns to the connect screen, and it goes
 * there again on the next launch. The push service is created by hand because Robolectric only
 * records a service start and does not run the service.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zentefen.communication.push_notification.MessageReceivingService;
import com.zentefen.data.Account;
import com.zentefen.utilities.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A connected user logs out in Settings. */
public class LogOutTest extends AppTest {

	@Test
	public void loggingOutForgetsTheAccountAndAsksForACodeAgain() {
		CurriculumActivity main = connect("STU123");
		// The service is created from the intent the app started it with; its registration for
		// Alice is what the next wait looks for.
		Robolectric.buildService(MessageReceivingService.class, found(SecondStartTest.startedService(MessageReceivingService.class))).create();
		waitUntil("the device registered for Alice", () -> devices().contains(ConnectTest.ALICE));
		// This file must exist before logging out, so that its later deletion proves something.
		File cachedCourses = new File(Globals.getDir(0), "courses_and_sessions.dat");
		waitUntil("the courses cached", cachedCourses::exists);

		main.findViewById(R.id.action_settings).performClick();
		// Settings load after the click, so the test waits for the logout row before tapping it.
		waitUntil("the settings", () -> main.findViewById(R.id.logout_layout) != null);
		main.findViewById(R.id.logout_layout).performClick();
		// Logging out asks for confirmation first, and the positive button confirms.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		next(ConnectActivity.class);
		waitUntil("the device unregistered", () -> !devices().contains(ConnectTest.ALICE));
		waitUntil("the cached courses deleted", () -> !cachedCourses.exists());
		assertFalse(new Account(RuntimeEnvironment.getApplication()).load());
		// A fresh launch must also land on the connect screen, because nothing of the account is
		// left.
		launch();
		next(ConnectActivity.class);
	}

	/** The push registrations the stand-in server keeps (token and user id per line). */
	private static String devices() {
		try {
			// The whole file is read on every poll.
			return Files.readString(Paths.get("target", "stub", "devices.txt"));
		} catch (IOException e) {
			// The checked exception is rethrown unchecked because the waitUntil lambdas that call
			// this cannot throw checked ones.
			throw new UncheckedIOException(e);
		}
	}
}
