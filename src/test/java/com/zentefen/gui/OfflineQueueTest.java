/*
 * Drives one student session end to end. A recording is opened from the recently added list and
 * played for over a second, then, with the network off, a bookmark is added through the
 * add-bookmark screen while the player is paused and stopped. Neither the bookmark nor the
 * playback log may reach the server until the network returns, and then both must. The second half
 * writes a cut line into the saved log file and checks that later reconnects drop it and send the
 * log saved after it. playbacks, bookmarks and call read what the server kept, failing the test on
 * any IO error.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.zentefen.data.Chapter;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A bookmark added and a playback logged in the player while offline reach the server once the network is back. */
@Config(qualifiers = "w360dp-h1600dp")
public class OfflineQueueTest extends AppTest {

	static {
		// a spinner calls its listener when its selection changes, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Test
	public void aBookmarkAndAPlaybackLogQueuedOfflineAreSentWhenTheNetworkIsBack() throws IOException {
		CurriculumActivity main = connect("STU123");
		View screen = main.getWindow().getDecorView();
		waitUntil("the recently added recordings", () -> ConnectivityTest.row(screen, "The Industrial Revolution") != null);
		ConnectivityTest.row(screen, "The Industrial Revolution").findViewById(R.id.SessionUnitImageView1).performClick();
		// Tapping the thumbnail only records the start; the player activity is built by hand
		// below.
		waitUntil("the player's start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Peeked, not taken, so the intent's url and sessionGuid can be read before the activity
		// is built from it.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// The player opens the URL with "?ProgressiveDownload=true" appended, so the media must be
		// registered under that exact source: 60 000 ms long, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("url") + "?ProgressiveDownload=true"), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		ActivityController<VideoPlayerActivity> shown = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		VideoPlayerActivity player = shown.get();
		String guid = play.getStringExtra("sessionGuid");
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
		// The fake surface holder calls no callbacks on its own; without surfaceCreated the player
		// never starts its media.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		waitUntil("the video prepared", () -> player.mMediaPlayer.isMediaPlayerExist());
		player.onVideoSizeChanged(player.mMediaPlayer, 1280, 720); // the decoder tells the video's size
		long started = System.currentTimeMillis();
		// Real time, so that the player has playback to log when it is stopped.
		waitUntil("a second in the player", () -> System.currentTimeMillis() - started > 1000);
		assertTrue("still playing", player.isPlaying());

		ConnectivityTest.network(false);
		player.findViewById(R.id.addBookmarkButton).performClick();
		// Kept before next() takes the intent, because receiveResult must be given the same
		// request the player started.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		shown.pause().stop(); // covered by the add-bookmark screen: the player logs the playback so far
		BookmarkAddActivity add = next(BookmarkAddActivity.class);
		type((EditText) add.findViewById(R.id.add_bookmark_edit_text), "Steam engine here");
		add.findViewById(R.id.done_button).performClick();
		// Hands the add screen's result back to the player, which then handles the new bookmark
		// while offline.
		shadowOf(player).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		assertFalse(bookmarks("STU123", guid).contains("Steam engine here"));
		// Offline, the stub's playback file must still be empty; playbacks() would fail if it were
		// missing.
		assertEquals("", playbacks());

		ConnectivityTest.network(true);
		waitUntil("the bookmark on the server", () -> bookmarks("STU123", guid).contains("\"text\":\"Steam engine here\""));
		// matches() covers the whole text, so exactly one line: digits, a user, this recording,
		// two whole numbers of seconds and true.
		waitUntil("the playback log on the server", () -> playbacks().matches("\\d+ \\S+ " + guid + " \\d+ \\d+ true\n"));

		// a saved line that is not JSON, as an interrupted write leaves, goes at the next reconnect,
		// and the log saved after it is sent at the one after that
		File saved = new File(Globals.getDir(Globals.DIR_ZENTEFEN), "logFile.txt");
		// Overwrites the log file with a single unterminated JSON line.
		Files.write(saved.toPath(), "{\"sessionGuid\":\"\n".getBytes(StandardCharsets.UTF_8));
		MainManager.getInstance().getLogManager().saveLog(guid, "", 5, 0, new ArrayList<Chapter>(), true, 60_000);
		// The size with the cut line and the new log both in the file; it must shrink once the cut
		// line goes.
		long both = saved.length();
		// The network is already on; calling again gives the app another reconnect.
		ConnectivityTest.network(true);
		waitUntil("the cut line dropped", () -> saved.length() < both);
		ConnectivityTest.network(true);
		// Now two report lines for this recording: the earlier one and the log saved after the cut
		// line.
		waitUntil("the log after it on the server", () -> playbacks().matches("(\\d+ \\S+ " + guid + " \\d+ \\d+ true\n){2}"));
	}

	/** The playback reports the server kept: "playbackId user recording playSeconds pauseSeconds ended" lines. */
	private static String playbacks() {
		// Read as a file rather than over HTTP; IOException becomes AssertionError so this can be
		// used inside the waitUntil conditions.
		try {
			return new String(Files.readAllBytes(Paths.get("target/stub/playbacks.txt")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The recording's bookmarks as the server gives them to the user with this code. */
	private static String bookmarks(String code, String guid) {
		try {
			String resolved = call("https://central.lecturecap.example/ResolverService/Service.svc", null,
					"<ResolveByCode xmlns=\"http://tempuri.org/\"><code>" + code + "</code></ResolveByCode>");
			// Takes the "x=..." pair after the first "?" in the resolver's answer; the whole pair,
			// name included, becomes the cookie.
			Matcher token = Pattern.compile("\\?(x=\\w+)").matcher(resolved);
			token.find();
			return call("https://app.lecturecap.example/api/recording/" + guid + "/bookmarks", token.group(1), null);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A GET when body is null, otherwise a POST of XML; getInputStream throws on an error status,
	 * so a failed call surfaces as IOException.
	 */
	private static String call(String url, String cookie, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
