/*
 * Connects once, then makes the server report protocol 4 and launches the app again; the main
 * screen must then show the update-version dialog.
 */
package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The server has moved to a protocol this version of the app does not speak. */
public class ProtocolVersionTest extends AppTest {

	@Test
	public void aServerOfProtocolFourAsksForAnUpdate() throws IOException {
		connect("STU123");
		// Written after connect so the first connection still succeeds; only the relaunch sees
		// version 4.
		Files.writeString(Paths.get("target", "stub", "protocol-version.txt"), "4");
		launch();
		CurriculumActivity main = next(CurriculumActivity.class);
		String update = main.getString(R.string.update_version);
		waitUntil("the update-version dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && update.contentEquals(shadowOf(dialog).getTitle());
		});
	}
}
