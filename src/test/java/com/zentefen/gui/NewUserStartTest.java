/*
 * Launches the app, expects the connect screen to open next, and checks that the title text of its
 * first page is shown and that its code field is visible.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

public class NewUserStartTest extends AppTest {

	@Test
	public void aNewUserIsAskedForAConnectionCode() {
		launch();
		ConnectActivity connect = next(ConnectActivity.class);
		assertNotNull("page 1 shown", withText(connect.getWindow().getDecorView(), connect.getString(R.string.connect_title_text1)));
		assertEquals(View.VISIBLE, codeField(connect).getVisibility());
	}
}
