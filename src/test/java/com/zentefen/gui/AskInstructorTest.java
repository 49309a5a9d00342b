/*
 * Drives a student's question to the instructor from start to send. The student plays a lecture,
 * jumps to a chapter and opens the question form. The test then submits the form with each kind of
 * bad address; every rejection must raise an alert, which assertError waits for, checks by title
 * and dismisses so the next tap can raise a fresh one. Once the form is valid, it is sent, and the
 * mail written to target/stub/outbox.txt is read back. The mail is checked for its headers, the
 * copy, the playback position and the message.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AskInstructorTest extends PlayerUser {

	@Test
	public void aStudentAsksTheInstructorAboutTheMomentSheWatches() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The last argument is the video's length in milliseconds, 2940_000 or 49 minutes.
		VideoPlayerActivity player = open(connect("STU123"), BIO101, "Lecture 1: The Cell Membrane",
				VideoPlayerActivity.class, MEDIA + LECTURE_1 + "/video.mp4", 2940_000);
		waitUntil("playing", player::isPlaying);
		tapText(player.findViewById(R.id.realTabContent), "Phospholipid bilayer");
		// Tapping the chapter should seek near 312_000 ms, that is 5 min 12 s; the mail check
		// further down relies on this position.
		at(player, "at the chapter", 312_000);
		waitUntil("the ask button enabled", () -> player.findViewById(R.id.ask_a_question).isEnabled());
		player.findViewById(R.id.ask_a_question).performClick();
		AskQuestionActivity ask = next(AskQuestionActivity.class);
		View done = ask.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_done);
		EditText sender = (EditText) ask.findViewById(R.id.sender_address_edit);
		EditText receiver = (EditText) ask.findViewById(R.id.receiver_address_edit);

		// An empty sender raises both the alert and a field error on the sender's TextInputLayout,
		// so both are checked.
		sender.setText("");
		done.performClick();
		assertError(ask, R.string.invalid_sender_email_address);
		assertEquals(ask.getString(R.string.Your_email_is_require),
				((TextInputLayout) ask.findViewById(R.id.sender_address_layout)).getError().toString());
		type(sender, "alice.moreno");
		done.performClick();
		assertError(ask, R.string.invalid_sender_email_address);
		sender.setText("");
		type(sender, "alice.moreno@lakeside.example");
		done.performClick();
		// With a valid sender, the receiver is checked next, so the alert now names the receiver.
		assertError(ask, R.string.invalid_receiver_email_address);
		assertEquals(ask.getString(R.string.Instructors_email_is_require),
				((TextInputLayout) ask.findViewById(R.id.receiver_address_layout)).getError().toString());
		// An address with nothing after the @ is rejected just like an empty one.
		type(receiver, "robert.klein@");
		done.performClick();
		assertError(ask, R.string.invalid_receiver_email_address);

		receiver.setText("");
		type(receiver, "robert.klein@lakeside.example");
		type((EditText) ask.findViewById(R.id.personal_message_edit), "Why is the tail hydrophobic?");
		// Ticking the copy box is what should add the sender as the Cc line asserted below.
		ask.findViewById(R.id.send_me_a_copy_checkbox).performClick();
		done.performClick();
		// The form finishing is the only sign the test waits on that the question went out.
		waitUntil("the question sent", ask::isFinishing);
		String mail = new String(Files.readAllBytes(Paths.get("target/stub/outbox.txt")));
		// The From, To and Cc lines must appear in this exact order, each ending in a newline.
		assertTrue(mail, mail.contains("From: alice.moreno@lakeside.example (Alice Moreno)\nTo: robert.klein@lakeside.example\n"
				+ "Cc: alice.moreno@lakeside.example\n"));
		// 31\d{4} accepts any position from 310000 to 319999 ms, so the 312000 ms reached at the
		// chapter still matches after a few seconds of further play; (?s) lets .* run across the
		// mail's line breaks.
		assertTrue(mail, mail.matches("(?s).*X-Recording: " + LECTURE_1 + " .*X-Playback: \\d+ at 31\\d{4} ms.*"
				+ "Why is the tail hydrophobic\\?.*"));
		// The HTML body must carry the recording's name in a table row after the localized label.
		assertTrue(mail, mail.contains(ask.getString(R.string.Recording_Name) + ": &nbsp;</td><td></b>Lecture 1: The Cell Membrane</td>"));
	}

	/** The error the user is shown, which she then dismisses. */
	static void assertError(AskQuestionActivity ask, int message) {
		// Requiring isShowing matters because the latest dialog may still be the one dismissed
		// after the previous tap; only a newly shown alert passes.
		waitUntil("an error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ask.getString(message), shadowOf(dialog).getTitle().toString());
		// Dismissing with the positive button and then idling the main looper lets the dismissal
		// run before the caller taps Done again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
