package com.zentefen.gui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class NewUserStartTest extends AppTest {

	@Test
	public void aNewUserIsAskedForAConnectionCode() {
		launch();
		assertEquals(View.VISIBLE, codeField(next(ConnectActivity.class)).getVisibility());
	}
}
