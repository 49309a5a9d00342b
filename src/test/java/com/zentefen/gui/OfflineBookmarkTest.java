package com.zentefen.gui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A bookmark added in the player while offline reaches the server once the network is back. */
@Config(qualifiers = "w360dp-h1600dp")
public class OfflineBookmarkTest extends AppTest {

	static {
		// a spinner calls its listener when its selection changes, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Test
	public void aBookmarkAddedOfflineIsSentWhenTheNetworkIsBack() throws IOException {
		CurriculumActivity main = connect("STU123");
		View screen = main.getWindow().getDecorView();
		waitUntil("the recently added recordings", () -> ConnectivityTest.row(screen, "Lab Safety Briefing") != null);
		ConnectivityTest.row(screen, "Lab Safety Briefing").findViewById(R.id.SessionUnitImageView1).performClick();
		waitUntil("the player's start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("url") + "?ProgressiveDownload=true"), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		VideoPlayerActivity player = next(VideoPlayerActivity.class);
		String guid = play.getStringExtra("sessionGuid");
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		waitUntil("the video prepared", () -> player.mMediaPlayer.isMediaPlayerExist());

		ConnectivityTest.network(false);
		player.findViewById(R.id.addBookmarkButton).performClick();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		BookmarkAddActivity add = next(BookmarkAddActivity.class);
		type((EditText) add.findViewById(R.id.add_bookmark_edit_text), "Check the eyewash station");
		add.findViewById(R.id.done_button).performClick();
		shadowOf(player).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		assertFalse(bookmarks("STU123", guid).contains("Check the eyewash station"));

		ConnectivityTest.network(true);
		waitUntil("the bookmark on the server", () -> bookmarks("STU123", guid).contains("\"text\":\"Check the eyewash station\""));
	}

	/** The recording's bookmarks as the server gives them to the user with this code. */
	private static String bookmarks(String code, String guid) {
		try {
			String resolved = call("https://central.lecturecap.example/ResolverService/Service.svc", null,
					"<ResolveByCode xmlns=\"http://tempuri.org/\"><code>" + code + "</code></ResolveByCode>");
			Matcher token = Pattern.compile("\\?(x=\\w+)").matcher(resolved);
			token.find();
			return call("https://app.lecturecap.example/api/recording/" + guid + "/bookmarks", token.group(1), null);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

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
