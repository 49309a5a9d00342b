/*
 * Plays a video lecture as a student: checks that captions are on in settings, opens the
 * recording, waits for the first caption, then moves through chapters, skips back, changes speed,
 * pauses and leaves, and finally waits for the server's statistics to list the recording as
 * viewed.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentefen.gui2.CustomSpinner;

import org.junit.Test;

import java.util.Arrays;

public class PlayRecordingTest extends PlayerUser {

	@Test
	public void aStudentPlaysAVideoRecordingWithItsChaptersControlsAndCaptions() throws Exception {
		CurriculumActivity main = connect("STU123");
		navigate(main, R.id.action_settings);
		assertTrue("closed captions on", ((CompoundButton) main.findViewById(R.id.close_caption_switch)).isChecked());
		navigate(main, R.id.action_recordings);
		// 2940_000 ms is a 49-minute video registered with the device's media player.
		VideoPlayerActivity player = open(main, BIO101, "Lecture 1: The Cell Membrane", VideoPlayerActivity.class,
				MEDIA + LECTURE_1 + "/video.mp4", 2940_000);
		waitUntil("playing", player::isPlaying);
		TextView caption = (TextView) player.findViewById(R.id.closed_caption_textView);
		waitUntil("the first caption", () -> caption.getVisibility() == View.VISIBLE
				&& caption.getText().toString().equals("Good morning everyone, and welcome to cell biology."));

		tapText(player.findViewById(R.id.realTabContent), "Phospholipid bilayer");
		// at() accepts up to 5 s past the target, as playback keeps running.
		at(player, "after the chapter's tap", 312_000);
		player.findViewById(R.id.next).performClick();
		at(player, "at the next chapter", 1_104_000);
		player.findViewById(R.id.prev).performClick();
		at(player, "back at the previous chapter", 312_000);
		player.findViewById(R.id.back30sec).performClick();
		// 312 000 − 30 000 = 282 000 ms.
		at(player, "30 s back", 282_000);

		CustomSpinner speeds = (CustomSpinner) player.findViewById(R.id.spinner_speeds);
		speeds.performClick();
		assertTrue(speeds.hasBeenOpened());
		// The position of "1.5" in the speed list; with real spinner selection this reaches the
		// player's listener.
		speeds.setSelection(Arrays.asList(player.getResources().getStringArray(R.array.speed_values)).indexOf("1.5"));
		waitUntil("1.5 times as fast", () -> player.mPlaybackParams.getSpeed() == 1.5f);

		player.findViewById(R.id.pause).performClick();
		assertFalse(player.isPlaying());
		// The ask-a-question button becoming enabled is taken as the sign that the viewing was
		// logged.
		waitUntil("the viewing logged", () -> player.findViewById(R.id.ask_a_question).isEnabled());
		leave();
		waitUntil("the viewing kept", () -> {
			try {
				// The recording's id must sit inside the ViewedRecordings array, before its
				// closing bracket.
				return ask("api/recording/statistics").matches(".*ViewedRecordings.:\\[[^\\]]*" + LECTURE_1 + ".*");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
