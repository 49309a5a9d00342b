/*
 * Makes three tries in order on one connect page. Enter on the empty field must leave it enabled.
 * XYZ999 must give the field the error background at some draw, then enable it again, with no
 * CurriculumActivity started. With no active network, STU123 must bring up a dialog holding
 * error_no_communication.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** An empty code, a code the server does not know, and a code typed without a network. */
public class WrongCodeTest extends AppTest {

	@Test
	public void anUnknownCodeShowsTheWrongCodeStateAndNoNetworkSaysSo() {
		ConnectActivity connect = connectPage();
		EditText field = codeField(connect);
		enter(field);
		// 100 ms of looper time lets any login that enter might start disable the field before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue("an empty code starts no login", field.isEnabled());
		boolean[] wrong = new boolean[1];
		// The error background may be shown only for a while, so every pre-draw records whether it
		// was set instead of one check afterwards.
		field.getViewTreeObserver().addOnPreDrawListener(() -> {
			wrong[0] |= shadowOf(field.getBackground()).getCreatedFromResId() == R.drawable.rounded_rect_connection_code_error;
			return true;
		});
		type(field, "XYZ999");
		waitUntil("the wrong-code state of the field", () -> wrong[0]);
		waitUntil("the field back for another try", field::isEnabled);
		assertFalse(connect.isFinishing());
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			assertNotEquals(new ComponentName(connect, CurriculumActivity.class), started.getComponent());
		}

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		field.setText("");
		type(field, "STU123");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertTrue(ConnectTest.texts(dialog.getWindow().getDecorView())
				.contains(connect.getString(R.string.error_no_communication)));
	}
}
