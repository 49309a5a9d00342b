package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.model.MainManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A user of the player: reaches a recording as on the phone, with the device playing the media. */
public abstract class PlayerUser extends AppTest {

	static {
		// A spinner tells its listener of a change of its selection, as on a device, not of every setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	static final String MEDIA = "https://app.lecturecap.example/media/";
	static final String BIO101 = "Introduction to Cell Biology";
	static final String LECTURE_1 = "9fbe3a5d-2458-4fdd-ab10-f29cb9d2b3cd";

	/** The player of the last recording opened, to stop it as Android does when the user leaves. */
	static ActivityController<? extends BasePlayerActivity> sPlayer;

	/**
	 * Recordings → My Courses → the course → a tap on the recording's thumbnail; the device can decode
	 * the media at the URL (of the given duration) and makes the player's surface.
	 */
	static <T extends BasePlayerActivity> T open(CurriculumActivity main, String course, String recording,
			Class<T> type, String url, int durationMs) {
		tapRow(main, R.id.RecordingsOptionList, main.getString(R.string.My_Courses));
		tapRow(main, R.id.coursesListView, course);
		return play(thumbnail(main, recording)::performClick, type, url, durationMs);
	}

	/** The thumbnail of the recording in the course's list on screen, scrolled to. */
	static View thumbnail(CurriculumActivity main, String recording) {
		RecyclerView[] recordings = new RecyclerView[1];
		View[] row = new View[1];
		int[] scrolled = { 0 };
		waitUntil("the row of " + recording, () -> {
			recordings[0] = (RecyclerView) main.findViewById(R.id.TheRecordingsList);
			if (recordings[0] == null) {
				return false;
			}
			row[0] = rowWithText(recordings[0], recording);
			if (row[0] == null && recordings[0].getAdapter().getItemCount() > 0) {
				recordings[0].scrollToPosition(scrolled[0]++ % recordings[0].getAdapter().getItemCount());
			}
			return row[0] != null;
		});
		return found((View) row[0].findViewById(R.id.SessionUnitImageView1));
	}

	/** The user taps the view that starts the player; the device plays what the player asks for. */
	static <T extends BasePlayerActivity> T play(Runnable tap, Class<T> type, String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "?ProgressiveDownload=true"),
				new ShadowMediaPlayer.MediaInfo(durationMs, 1000));
		tap.run();
		T player = bringUp(type);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
		if (surface != null) {
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(surface.getHolder());
			}
			// while preparing, the decoder tells the size of the video
			waitUntil("the video preparing", () -> shadowOf(player.mMediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
			MediaPlayer.OnVideoSizeChangedListener sizes = ReflectionHelpers.getField(player.mMediaPlayer,
					"mOnVideoSizeChangedListener");
			sizes.onVideoSizeChanged(player.mMediaPlayer, 1280, 720);
		}
		return player;
	}

	/** As next(type), keeping the activity's controller so that the user can leave it. */
	@SuppressWarnings("unchecked")
	static <T extends BasePlayerActivity> T bringUp(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
		sPlayer = controller;
		return controller.get();
	}

	/** The user leaves the player: Android pauses, stops and destroys it. */
	static void leave() {
		sPlayer.get().finish();
		sPlayer.pause().stop().destroy();
	}

	/** Taps the row of a list that shows the text, once the list shows it. */
	static void tapRow(Activity screen, int listId, String text) {
		int[] position = { -1 };
		ListView[] list = new ListView[1];
		waitUntil("a row " + text, () -> {
			list[0] = (ListView) screen.findViewById(listId);
			if (list[0] == null) {
				return false;
			}
			for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
				View v = list[0].getAdapter().getView(i, null, list[0]);
				if (v != null && textView(v, text) != null) {
					position[0] = i;
					return true;
				}
			}
			return false;
		});
		list[0].performItemClick(null, position[0], list[0].getItemIdAtPosition(position[0]));
	}

	/** Taps what shows the text: the nearest clickable view around it. */
	static void tapText(View root, String text) {
		View v = found(textView(root, text));
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The row (a child of the list) that shows the text. */
	static View rowWithText(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textView(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The visible TextView in the view's tree that shows the text (at its end: a bookmark row starts with its time). */
	static TextView textView(View view, String text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().toString().endsWith(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = textView(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the player's tab (0 chapters, 1 bookmarks) as its TabWidget would (Robolectric's TabHost shows none). */
	static void tab(BasePlayerActivity player, int index) {
		View host = player.findViewById(R.id.tabHost);
		((android.widget.TabHost) (host != null ? host : player.findViewById(R.id.tabHostSlide))).setCurrentTab(index);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps an item of the bottom navigation. */
	static void navigate(CurriculumActivity main, int item) {
		BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.navigation);
		found((View) navigation.findViewById(item)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Lets the app and the device run for a while. */
	static void waitFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitUntil(ms + " ms", () -> System.currentTimeMillis() >= end);
	}

	/** Waits until the player is about at the time (within 5 s after it). */
	static void at(BasePlayerActivity player, String what, int ms) {
		waitUntil(what + " at " + ms + " ms (is at " + player.getCurrentPosition() + ")",
				() -> player.getCurrentPosition() >= ms && player.getCurrentPosition() < ms + 5000);
	}

	/** What the stand-in server answers to a GET of the user (the way the app asks it). */
	static String ask(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("https://app.lecturecap.example/" + path).openConnection();
		c.setRequestProperty("Cookie", MainManager.getInstance().getAccount().getAuthToken());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
