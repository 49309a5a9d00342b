/*
 * Opens the app from an LMS launch link and follows the recording until it plays. A prepared
 * decoder is captured through Robolectric's media-player shadow, and the fake surface is created
 * by hand. When the viewer presses back, the splash screen gets the player's result and hands
 * control back to the LMS by viewing its callback URL. open builds that link from the course, the
 * recording, the user and a token computed as the server computes it.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The institution's LMS opens one recording in the app. */
public class LmsLinkTest extends AppTest {

	/**
	 * The course the link names, which the recording below belongs to.
	 */
	static final String BIO101 = "15b73d97-c583-4e19-8b5e-5e572bc614f5";
	static final String LECTURE_1 = "9fbe3a5d-2458-4fdd-ab10-f29cb9d2b3cd";
	/**
	 * The page the app must open when the viewer leaves the player.
	 */
	static final String CALLBACK = "https://lms.lakeside.example/courses/bio101";

	static {
		// A spinner tells its listener of a selection only when it changes, as on a device; the
		// player's speed spinner selects again from its listener.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Test
	public void aLinkPlaysItsRecordingAndLeavingReturnsToTheLms() throws Exception {
		String video = "https://app.lecturecap.example/media/" + LECTURE_1 + "/video.mp4";
		// The app asks the decoder for the video URL with ProgressiveDownload=true added, so the
		// media info is registered under that exact source.
		DataSource stream = DataSource.toDataSource(video + "?ProgressiveDownload=true");
		// MediaInfo gives a duration of 2940000 ms and a preparation delay of 0, so the video can
		// prepare without a wait.
		ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(2940000, 0));
		// A one-element array lets the create listener's lambda hand out the decoder the app
		// builds internally.
		MediaPlayer[] decoder = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> decoder[0] = mediaPlayer);
		SplashActivity splash = open(LECTURE_1);
		VideoPlayerActivity player = next(VideoPlayerActivity.class);
		// The player must lock itself to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		// The player's drawer list must hold three entries.
		assertEquals(3, ((ListView) player.findViewById(R.id.paam_drawer_list)).getAdapter().getCount());
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
		// Every callback the player registered on the fake surface holder is told the surface
		// exists, as a real surface would report once it is ready; the decoder is only checked for
		// PREPARED after this.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		waitUntil("the video prepared", () -> decoder[0] != null && shadowOf(decoder[0]).getState() == ShadowMediaPlayer.State.PREPARED);
		player.onVideoSizeChanged(decoder[0], 1280, 720); // as the decoder reports once it knows the video
		waitUntil("the recording playing", player::isPlaying);
		// This check shows the app played the progressive-download URL and not the bare one.
		assertEquals(stream, shadowOf(decoder[0]).getDataSource());

		// Only the key-up event is sent, which is enough for the player to finish.
		player.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		// The splash started the player for a result, so the player's result is fed back to it, as
		// Android would when the player finishes.
		ShadowActivity.IntentForResult played = shadowOf(splash).getNextStartedActivityForResult();
		shadowOf(splash).receiveResult(played.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		// The splash's answer is a new activity that views the LMS callback.
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, back.getAction());
		assertEquals(Uri.parse(CALLBACK), back.getData());
	}

	/** Sends the LMS link for Alice's recording of BIO101 to the app, as the LMS's browser would. */
	static SplashActivity open(String recording) throws Exception {
		// The link carries the token, course, recording, user, server and callback URL as query
		// parameters; the test names the recording and fixes the rest.
		Uri link = Uri.parse("https://lms.lakeside.example/lecturecap/launch").buildUpon()
				.appendQueryParameter("token", token(ConnectTest.ALICE))
				.appendQueryParameter("courseGUID", BIO101)
				.appendQueryParameter("recordingGUID", recording)
				.appendQueryParameter("userID", ConnectTest.ALICE)
				.appendQueryParameter("serverURL", "https://app.lecturecap.example/")
				.appendQueryParameter("callbackURL", CALLBACK).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, link)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		// setup runs the splash through create, start and resume with the link as its intent.
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** The sign-in token the stand-in server gives a user (stubs/server Api: first 32 hex digits of a SHA-256). */
	private static String token(String user) throws Exception {
		// Each of the 32 bytes of the SHA-256 digest becomes two lowercase hex digits; %02x turns
		// a negative byte into its unsigned value, so the string is always 64 characters.
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(("lecturecap-stub|" + user).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		// Only the first 32 characters are kept, that is the first 16 bytes of the digest.
		return hex.substring(0, 32);
	}
}
