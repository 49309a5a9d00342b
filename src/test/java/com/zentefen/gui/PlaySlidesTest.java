/*
 * Opens a slides recording, checks it plays its audio and jumps to a chapter, then leaves and taps
 * a recording still processing, which must show the no-session error dialog.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlaySlidesTest extends PlayerUser {

	@Test
	public void aSlidesRecordingPlaysItsAudioAndOneWithoutMediaShowsError19() {
		CurriculumActivity main = connect("STU123");
		SlidesPlayerActivity player = open(main, "Calculus I (Spring 2024)", "Derivatives", SlidesPlayerActivity.class,
				MEDIA + "c445d01b-7d67-4dfc-b208-a2ac15b6e13c/audio.mp3", 2820_000);
		waitUntil("playing", player::isPlaying);
		tapText(player.findViewById(R.id.realTabContentSlide), "Rules of differentiation");
		at(player, "at the chapter", 1_000_000);
		leave();

		thumbnail(main, "Review Session (processing)").performClick();
		waitUntil("error 19", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.no_session), shadowOf(error).getTitle().toString());
		// Dismisses the dialog so the test ends with nothing showing.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
