/*
 * Plays a slides recording and drives it through its status-bar media notification. Each call to
 * notification() delivers the player's latest start request to the notification service, built
 * once and kept in sService. It then takes the last transport action the service's controller
 * recorded and passes it to the service's media session as onPause or onPlay. The test checks the
 * notification's title and buttons, that Next moves the player a chapter on, and that Pause stops
 * it and turns the button's label to Play.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.zentefen.gui2.StatusBarPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class NotificationControlsTest extends PlayerUser {

	/**
	 * Built on the first call and reused afterwards, so later calls only deliver a new intent to
	 * the same service.
	 */
	private static ServiceController<StatusBarPlayerService> sService;

	@Test
	public void theMediaNotificationsNextAndPauseReachThePlayer() throws Exception {
		CurriculumActivity main = connect("STU123");
		SlidesPlayerActivity player = open(main, "Calculus I (Spring 2024)", "Derivatives", SlidesPlayerActivity.class,
				MEDIA + "c445d01b-7d67-4dfc-b208-a2ac15b6e13c/audio.mp3", 2820_000);
		waitUntil("playing", player::isPlaying);
		Notification shown = notification();
		assertEquals("Chapter - The tangent line problem", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Action 1 is the play/pause toggle, and its label shows the action it will perform.
		assertEquals("Pause", shown.actions[1].title.toString());

		// Action 2 is Next; the following chapter starts at 1_000_000 ms.
		shown.actions[2].actionIntent.send();
		at(player, "the next chapter", 1_000_000);
		shown.actions[1].actionIntent.send();
		waitUntil("paused", () -> !player.isPlaying());
		// A new notification is fetched because the label only changes once the service handles
		// the pause.
		assertEquals("Play", notification().actions[1].title.toString());
		assertFalse(player.isPlaying());
		leave();
	}

	/**
	 * The host starts the notification service with the player's last request and, as Android's media
	 * session service does, hands the service's session the call that its controller made.
	 */
	private static Notification notification() {
		Application app = RuntimeEnvironment.getApplication();
		Intent asked = null;
		// All started services are drained and the last intent for this service is kept, so older
		// requests and other services are discarded.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (StatusBarPlayerService.class.getName().equals(i.getComponent().getClassName())) {
				asked = i;
			}
		}
		sService = sService == null ? Robolectric.buildService(StatusBarPlayerService.class, asked).create()
				: sService.withIntent(asked);
		// startCommand passes 0 as flags and 1 as the start id.
		StatusBarPlayerService service = sService.startCommand(0, 1).get();
		MediaControllerCompat controller = ReflectionHelpers.getField(service, "mMediaController");
		// Reads the last action the service's own controller asked for, which is what the real
		// session service would pass on.
		long call = shadowOf(((MediaController) controller.getMediaController()).getTransportControls())
				.getLastPerformedAction();
		MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSession");
		// The session's binder stub is called directly as a system call would be, with caller
		// package "android" and ids 0; any action other than pause becomes onPlay.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.getMediaSession(), "mCbStub"),
				call == PlaybackState.ACTION_PAUSE ? "onPause" : "onPlay", ClassParameter.from(String.class, "android"),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
		// Idling the main looper lets the session callback and the notification update run before
		// the notification is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(service).getLastForegroundNotification();
	}
}
