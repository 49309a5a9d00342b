/*
 * Checks the settings screen opened from the main screen: account and app texts, both switches
 * saved to the stored account, About handing a view intent to the system, and Help opening the
 * in-app web view, which loads its address again when recreated.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zentefen.data.Account;
import com.zentefen.gui2.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

	@Test
	public void settingsShowTheAccountAndKeepTheSwitchesAndOpenAboutAndHelp() {
		// a phone with a SIM card: the "upload over Wi-Fi only" row is shown
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		CurriculumActivity main = connect("STU123");
		main.findViewById(R.id.action_settings).performClick();
		// The settings view appears after the click, so the username field is waited for before
		// any text is read.
		waitUntil("the settings screen", () -> main.findViewById(R.id.usernameTextView) != null);

		// Label and value are expected joined with no space between them.
		assertEquals("Username:Alice Moreno", text(main, R.id.usernameTextView));
		assertEquals("Institution:Lakeside University", text(main, R.id.institutionTextView));
		assertEquals("Version 1.0", text(main, R.id.version_text_view));
		assertEquals("Copyright © 2024. All rights reserved.", text(main, R.id.copyright_year_settings));

		// Passing the whole content view finds the switches wherever the settings screen placed
		// them.
		switchesAreSaved(main.findViewById(android.R.id.content));

		main.findViewById(R.id.about_text_view).performClick();
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://www.app-vendor.example", about.getDataString());
		main.findViewById(R.id.help_text_view).performClick();
		// Help carries its address as a url extra to the in-app web view, unlike About's view
		// intent.
		Intent help = next(WebViewActivity.class).getIntent();
		assertEquals("https://short.app-vendor.example/y/andrhelp", help.getStringExtra("url"));
		// turned sideways, the page is made again and loads the help address once more
		WebViewActivity turned = Robolectric.buildActivity(WebViewActivity.class, help).setup().recreate().get();
		// The recreated page must load the same address, so the screen reads it from the intent
		// each time it is made.
		assertEquals(help.getStringExtra("url"), shadowOf((WebView) turned.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private static String text(CurriculumActivity main, int id) {
		// Throws ClassCastException or NullPointerException if the id is not a TextView on the
		// screen.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The user turns both switches off; the account keeps that, as the app reads it on its next start. */
	static void switchesAreSaved(View screen) {
		SwitchButton wifi = screen.findViewById(R.id.wifi_switch);
		SwitchButton captions = screen.findViewById(R.id.close_caption_switch);
		// Both switches must start on, so each single click turns its setting off.
		assertTrue(wifi.isChecked() && captions.isChecked());
		wifi.performClick();
		captions.performClick();
		// A new Account reads what was stored, not the screen's state; load() must succeed before
		// the getters mean anything.
		Account stored = new Account(RuntimeEnvironment.getApplication());
		assertTrue(stored.load());
		assertFalse(stored.getRecordingWifiSetting());
		assertFalse(stored.getClosedCaptionSetting());
	}
}
