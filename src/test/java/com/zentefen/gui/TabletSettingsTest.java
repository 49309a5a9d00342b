/*
 * With the GSM telephony feature on, opens Settings from the tablet toolbar and checks the header
 * texts. SettingsTest.switchesAreSaved then checks the switches inside the dialog. Logging out
 * through the confirmation dialog must start ConnectActivity and finish the tablet activity.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class TabletSettingsTest extends TabletAppTest {

	@Test
	public void settingsFromTheToolbarKeepTheSwitchesAndLogOut() {
		// a tablet with a SIM card: the "upload over Wi-Fi only" row is shown
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		TabletActivity tablet = tablet("STU123");
		tablet.findViewById(R.id.action_settings).performClick();
		View dialog = tablet.findViewById(R.id.fragment_dialog_container);
		waitUntil("the settings", () -> dialog.findViewById(R.id.wifi_switch) != null);
		// The header texts are read only after settle, once the dialog's opening has run its
		// course.
		settle();
		assertTrue(texts(dialog).containsAll(List.of("Settings", "Username:Alice Moreno", "Institution:Lakeside University")));

		SettingsTest.switchesAreSaved(dialog);

		dialog.findViewById(R.id.logout_layout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(ConnectActivity.class);
		assertTrue(tablet.isFinishing());
	}
}
